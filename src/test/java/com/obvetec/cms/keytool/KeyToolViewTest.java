/*
 * Tests of the key tool's main window and dialogs, driven through SwingDriver against the card in
 * the first terminal that the default TerminalFactory lists. The first test opens the window and
 * answers the initialization dialog with Later. It then checks the card's state over a separate
 * connection, the selected reader and the tab titles. The second test shows each dialog class over
 * an owner frame that is never made visible. The third traces how getFeatures turns an array of
 * licence settings into eight feature flags.
 */
package com.obvetec.cms.keytool;

import static com.obvetec.cms.keytool.SwingDriver.closeView;
import static com.obvetec.cms.keytool.SwingDriver.disposeAll;
import static com.obvetec.cms.keytool.SwingDriver.find;
import static com.obvetec.cms.keytool.SwingDriver.onEdt;
import static com.obvetec.cms.keytool.SwingDriver.openView;
import static com.obvetec.cms.keytool.SwingDriver.press;
import static com.obvetec.cms.keytool.SwingDriver.tabTitles;
import static com.obvetec.cms.keytool.SwingDriver.texts;
import static com.obvetec.cms.keytool.SwingDriver.waitForCardRead;
import static com.obvetec.cms.keytool.SwingDriver.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvetec.cards.IMinidriverCard;
import com.obvetec.cards.ReaderCard;
import com.obvetec.cms.keytool.sc_sed.card.ScSedCardFactory;
import com.obvetec.cms.keytool.sc_sed.card.ScSedCompatCard;
import com.obvetec.cms.keytool.sc_sed.util.CardHelper;
import com.obvetec.util.Conversions;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import javax.smartcardio.TerminalFactory;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class KeyToolViewTest
{
	@Test
	void viewListsTheStandInReaderAndLeavesOutAFlaggedTab() throws Exception
	{
		// The reader name is read before the window opens, so the dialog text and the combo box
		// selection can be compared with it. The terminal list must not be empty, or get(0)
		// throws.
		String reader = TerminalFactory.getDefault().terminals().list().get(0).getName();
		// The property's value is its own name. The tab list asserted below has no certificates
		// tab, and the finally block clears the property so later tests see the default tabs.
		System.setProperty(KeyToolApp.CERTIFICATE_TAB, KeyToolApp.CERTIFICATE_TAB);
		// A one-element array lets the lambdas passed to onEdt read the view. The finally block
		// still reaches it, and it stays null if openView throws, which closeView ignores.
		KeyToolView[] view = new KeyToolView[1];
		try
		{
			view[0] = openView();

			// The fresh stand-in card is not initialized: the dialog names the reader; Later.
			JDialog init = waitForDialog("Card Initialization");
			assertTrue(texts(init).contains(reader), texts(init).toString());
			press(init, "Later");

			waitForCardRead(view[0]);
			// waitForCardRead returns after 10 seconds even if text 12 is still empty, so on a
			// timeout it is this assertion that fails.
			assertEquals("Primary Card PIN", onEdt(() -> view[0].getText(12)));

			// Later diversifies the admin key and writes no owner data.
			IMinidriverCard card = ReaderCard.open();
			try
			{
				ScSedCompatCard scCard = ScSedCardFactory.getInstance().createCard(card);
				assertFalse(scCard.isInitialized());
				// The key is calculateNewAdminKey of the card's CSN: the first 24 bytes of SHA-256
				// over the CSN's hex-decoded bytes, as CardHelperTest checks.
				scCard.LoginAdminKey(CardHelper.calculateNewAdminKey(card.get_CSN_CSN()));
			}
			finally
			{
				// Closed in finally so the connection is released even when an assertion fails.
				card.close(true);
			}

			// find returns null when no component carries that name, so a renamed combo box fails
			// on the next line.
			JComboBox<?> readers = (JComboBox<?>) find(view[0].USeriesPanel(), "readerComboBox");
			assertEquals(reader, onEdt(() -> readers.getSelectedItem()));
			List<String> titles = tabTitles(view[0].USeriesPanel());
			// The titles are compared in order, and the list holds exactly four.
			assertEquals(List.of("Change admin key", "Change PIN", "Unblock PIN", "About"), titles);
		}
		finally
		{
			System.clearProperty(KeyToolApp.CERTIFICATE_TAB);
			closeView(view[0]);
		}
	}

	/**
	 * The show code runs with invokeLater because a modal dialog blocks the thread that shows it.
	 * The test thread waits up to 15 seconds for the title, then disposes the dialog on the Swing
	 * thread, which lets the blocked call return.
	 */
	private static void shown(String title, Runnable show) throws Exception
	{
		SwingUtilities.invokeLater(show);
		JDialog dialog = waitForDialog(title);
		SwingUtilities.invokeAndWait(() -> dialog.dispose());
	}

	@Test
	void dialogsShowOverAnOwnerNotOnScreen() throws Exception
	{
		// The frame is built on the Swing thread and never set visible, so each dialog must appear
		// with an owner that is not on screen.
		JFrame owner = onEdt(() -> new JFrame());
		try
		{
			shown("error", () -> {
				MessageDialogError d = new MessageDialogError(owner, "error", true);
				d.displayErrorDialog(d, "text");
			});
			shown("success", () -> {
				MessageDialogSuccess d = new MessageDialogSuccess(owner, "success", true);
				d.displaySuccessDialog(d, "text");
			});
			shown("pin", () -> {
				PinDialog d = new PinDialog(owner, "pin", true);
				d.displayDialog(d);
			});
			shown("file", () -> {
				GetCertificateFromFile d = new GetCertificateFromFile(owner, "file", true);
				d.displayDialog(d);
			});
		}
		finally
		{
			// Disposes every window, the owner frame included, and also any dialog left open after
			// a failure.
			disposeAll();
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
		// Nine settings give eight flags: settings 0 to 6 map to flags 0 to 6, and the logo with
		// its hash feeds flag 7. The hash is lower case, while byteArrayToHexString writes upper
		// case, so the comparison must ignore case.
		String[] all = { "enable", "enable", "enable", "enable", "enable", "enable", "enable", logoB64, hash.toLowerCase() };
		assertArrayEquals(new boolean[] { true, true, true, true, true, true, true, true }, KeyToolView.getFeatures(all));

		// Traced: "disable" gives false, "enable" true, "Enable" false (so the match is
		// case-sensitive), null false. The hash, shifted by one byte and padded with "00", keeps
		// its length but differs, so the logo flag is false.
		String[] some = { "disable", "enable", "Enable", "enable", "disable", "enable", null, logoB64, hash.substring(2) + "00" };
		assertArrayEquals(new boolean[] { false, true, false, true, false, true, false, false }, KeyToolView.getFeatures(some));

		String[] noLogo = { "enable", "enable", "enable", "enable", "enable", "enable", "enable", null, null };
		// With no logo and no hash the logo flag stays false even though every other setting is
		// enabled.
		assertFalse(KeyToolView.getFeatures(noLogo)[KeyToolView.FEATURE_CUSTOMER_LOGO]);
	}
}
