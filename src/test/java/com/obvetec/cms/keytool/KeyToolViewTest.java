package com.obvetec.cms.keytool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvetec.cards.CardFactory;
import com.obvetec.cms.keytool.sc_sed.card.ScSedCardFactory;
import com.obvetec.cms.keytool.sc_sed.card.ScSedCompatCard;
import com.obvetec.util.Conversions;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.smartcardio.TerminalFactory;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.junit.jupiter.api.Test;

class KeyToolViewTest
{
	@Test
	void viewListsTheStandInReaderAndLeavesOutAFlaggedTab() throws Exception
	{
		String reader = TerminalFactory.getDefault().terminals().list().get(0).getName();
		System.setProperty(KeyToolApp.CERTIFICATE_TAB, KeyToolApp.CERTIFICATE_TAB);
		KeyToolApp app = Application.getInstance(KeyToolApp.class);
		KeyToolView[] view = new KeyToolView[1];
		try
		{
			SwingUtilities.invokeAndWait(() -> {
				view[0] = new KeyToolView(app, null);
				app.show(view[0]);
			});

			// The fresh stand-in card is not initialized: the dialog names the reader; Later.
			JDialog init = waitForDialog("Card Initialization");
			assertTrue(texts(init).contains(reader), texts(init).toString());
			press(init, "Later");

			long end = System.currentTimeMillis() + 10000;
			while (onEdt(() -> view[0].getText(12)).isEmpty() && System.currentTimeMillis() < end)
				Thread.sleep(100);
			assertEquals("Primary Card PIN", onEdt(() -> view[0].getText(12)));

			JComboBox<?> readers = (JComboBox<?>) find(view[0].USeriesPanel(), "readerComboBox");
			assertEquals(reader, onEdt(() -> readers.getSelectedItem()));
			JTabbedPane tabs = (JTabbedPane) find(view[0].USeriesPanel(), "tabbedPane");
			List<String> titles = onEdt(() -> {
				List<String> t = new ArrayList<String>();
				for (int i = 0; i < tabs.getTabCount(); i++)
					t.add(tabs.getTitleAt(i));
				return t;
			});
			assertEquals(List.of("Change admin key", "Change PIN", "Unblock PIN", "About"), titles);
		}
		finally
		{
			System.clearProperty(KeyToolApp.CERTIFICATE_TAB);
			if (view[0] != null)
			{
				app.getCardList().stopWatching();
				SwingUtilities.invokeAndWait(() -> view[0].getFrame().dispose());
				// Later diversified the admin key; give the next tests a fresh card again.
				ScSedCompatCard card = ScSedCardFactory.getInstance().createCard(
					CardFactory.createInstance(app.getCardList().GetCardPcsc(reader), null, null));
				card.reset(ScSedCompatCard.DEFAULT_USER_PIN);
				card.close(true);
			}
		}
	}

	@Test
	void licenceSettingsDecideTheFeatures() throws Exception
	{
		// Unlicensed: the tabs follow the flags, the licensed extras are off.
		assertArrayEquals(new boolean[] { true, true, true, true, false, false, false, false }, KeyToolView.getFeatures(null));

		byte[] logo = { 1, 2, 3, 4, 5 };
		String logoB64 = Base64.getEncoder().encodeToString(logo);
		String hash = Conversions.byteArrayToHexString(MessageDigest.getInstance("SHA-256").digest(logo));
		String[] all = { "enable", "enable", "enable", "enable", "enable", "enable", "enable", logoB64, hash.toLowerCase() };
		assertArrayEquals(new boolean[] { true, true, true, true, true, true, true, true }, KeyToolView.getFeatures(all));

		String[] some = { "disable", "enable", "", "enable", "disable", "enable", null, logoB64, hash.substring(2) + "00" };
		assertArrayEquals(new boolean[] { false, true, false, true, false, true, false, false }, KeyToolView.getFeatures(some));

		String[] noLogo = { "enable", "enable", "enable", "enable", "enable", "enable", "enable", null, null };
		assertFalse(KeyToolView.getFeatures(noLogo)[KeyToolView.FEATURE_CUSTOMER_LOGO]);
	}

	private interface EdtCall<T>
	{
		T call() throws Exception;
	}

	private static <T> T onEdt(EdtCall<T> call) throws Exception
	{
		Object[] result = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				result[0] = call.call();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	private static JDialog waitForDialog(String title) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end)
		{
			for (Window w : Window.getWindows())
			{
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
					return (JDialog) w;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	private static List<String> texts(Container c) throws Exception
	{
		return onEdt(() -> {
			List<String> t = new ArrayList<String>();
			collectTexts(c, t);
			return t;
		});
	}

	private static void collectTexts(Container c, List<String> t)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof JLabel)
				t.add(((JLabel) child).getText());
			if (child instanceof Container)
				collectTexts((Container) child, t);
		}
	}

	private static void press(Container c, String text) throws Exception
	{
		AbstractButton button = onEdt(() -> findButton(c, text));
		assertNotNull(button, text);
		SwingUtilities.invokeLater(() -> button.doClick());
	}

	private static AbstractButton findButton(Container c, String text)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			if (child instanceof Container)
			{
				AbstractButton b = findButton((Container) child, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	private static Component find(Container c, String name)
	{
		for (Component child : c.getComponents())
		{
			if (name.equals(child.getName()))
				return child;
			if (child instanceof Container)
			{
				Component found = find((Container) child, name);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
