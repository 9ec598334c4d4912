/*
 * Tests of licence handling in the main window. The first writes an sc_sed.lic file into a
 * temporary directory and points KeyToolApp.cliCommand at it. It then checks that the refusal is
 * reported, that the licensed controls are hidden and that five tabs remain. The second opens the
 * window with no licence option, clicks the card settings button and fills the dialog. It then
 * reads the single sign-on settings back from the card after the window has closed.
 */
package com.obvetec.cms.keytool;

import static com.obvetec.cms.keytool.SwingDriver.click;
import static com.obvetec.cms.keytool.SwingDriver.closeView;
import static com.obvetec.cms.keytool.SwingDriver.find;
import static com.obvetec.cms.keytool.SwingDriver.laterAndWait;
import static com.obvetec.cms.keytool.SwingDriver.onEdt;
import static com.obvetec.cms.keytool.SwingDriver.openView;
import static com.obvetec.cms.keytool.SwingDriver.press;
import static com.obvetec.cms.keytool.SwingDriver.texts;
import static com.obvetec.cms.keytool.SwingDriver.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvetec.cards.ReaderCard;
import com.obvetec.cms.keytool.sc_sed.card.ScSedCardFactory;
import com.obvetec.cms.keytool.sc_sed.card.ScSedCompatCard;
import com.obvetec.cms.keytool.sc_sed.license.LicenseCliCommand;
import com.obvetec.cms.keytool.sc_sed.license.LicenseManager;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The window's licence handling. No licence here passes the check: the card settings code path
// is driven through its button, which stays hidden without a licence.
class LicensedCardFunctionsTest
{
	/**
	 * Searches depth-first in component order, descending into a child before its later siblings,
	 * and returns null if nothing matches. The settings dialog's checkbox and text field are found
	 * by type, since the test knows no names for them.
	 */
	private static <T extends Component> T first(Container c, Class<T> type)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container)
			{
				T found = first((Container) child, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	void refusedLicenceIsReportedAndTheToolRunsUnlicensed(@TempDir Path dir) throws Exception
	{
		// All seven settings are enabled and the token is this computer's UUID, yet the test
		// expects the window to refuse the file.
		String lic = "<license signature=\"" + Base64.getEncoder().encodeToString(new byte[128]) + "\"><changepin>enable</changepin>"
			+ "<certificates>enable</certificates><cardinformation>enable</cardinformation><information>enable</information>"
			+ "<cardsettings>enable</cardsettings><reset>enable</reset><unblock>enable</unblock>"
			+ "<token><id>" + LicenseManager.getComputerUUID() + "</id></token></license>";
		Files.write(dir.resolve("sc_sed.lic"), lic.getBytes("UTF-8"));
		// This is a static field. The finally block resets it to null so other tests open the
		// window without the licence option.
		KeyToolApp.cliCommand = new LicenseCliCommand(new String[] { "-l", dir.toString() });
		KeyToolView view = null;
		try
		{
			view = openView();
			JDialog refused = waitForDialog(KeyToolApp.VSEC_VERSION_NAME);
			assertTrue(texts(refused).toString().contains(MessageDialogs.LICENSE_REFUSED), texts(refused).toString());
			// findButton matches getText exactly, so this presses the first button whose text is
			// the empty string.
			press(refused, "");
			// After the refusal, the card initialization dialog follows. It is answered with
			// Later, and the test waits for the card to be read.
			laterAndWait(view);

			Container panel = view.USeriesPanel();
			// The message argument names the component that failed.
			for (String name : new String[] { "cardSettingsButton", "resetCardButton", "cardInfoLabel", "customerLogoLabel" })
				assertFalse(onEdt(() -> find(panel, name).isVisible()), name);
			// Five tabs here, against the four that KeyToolViewTest sees with the certificates
			// property set.
			assertEquals(5, onEdt(() -> ((JTabbedPane) find(panel, "tabbedPane")).getTabCount()));
		}
		finally
		{
			KeyToolApp.cliCommand = null;
			closeView(view);
		}
	}

	@Test
	void cardSettingsDialogWritesSingleSignOnToTheCard() throws Exception
	{
		// No licence option is set. doClick on the next lines fires the button's action even while
		// the button is hidden.
		KeyToolView view = openView();
		try
		{
			laterAndWait(view);
			click(view.USeriesPanel(), "cardSettingsButton");

			JDialog dialog = waitForDialog("Card settings...");
			onEdt(() -> {
				// The lambda returns null only because EdtCall must return a value. Which checkbox
				// and field these are depends on component order. The assertions at the end expect
				// single sign-on on with a timeout of 300.
				first(dialog, JCheckBox.class).setSelected(true);
				first(dialog, JTextField.class).setText("300");
				return null;
			});
			// The OK text is taken from UIManager in the dialog's locale, so the button is found
			// whatever the language.
			press(dialog, UIManager.getString("OptionPane.okButtonText", dialog.getLocale()));
			JDialog done = waitForDialog(KeyToolApp.VSEC_VERSION_NAME);
			assertTrue(texts(done).toString().contains(MessageDialogs.CARD_SETTINGS_CHANGED), texts(done).toString());
			press(done, "");
		}
		finally
		{
			closeView(view);
		}

		// The card is opened after the window is disposed, so the values come from the card and
		// not from the window's state.
		ScSedCompatCard card = ScSedCardFactory.getInstance().createCard(ReaderCard.open());
		try
		{
			assertTrue(card.getSSOSetting());
			assertTrue(card.getSSOTimeoutSetting());
			assertEquals("300", card.getSSOTimeoutValue());
		}
		finally
		{
			card.close(true);
		}
	}
}
