/*
 * Exercises the window's Certificates tab: it imports a DER certificate picked in the file chooser
 * and a PKCS#12 file given by typed path and password, then lists and views both. The files are
 * made in a JUnit temporary directory by running the JDK keytool as a child process. dialogWith
 * finds any showing dialog by a component name or a text, and gives up after 15 s. At the end the
 * card is reset directly, and a new window must list nothing.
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
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvetec.cards.ReaderCard;
import com.obvetec.cms.keytool.sc_sed.card.ScSedCardFactory;
import com.obvetec.cms.keytool.sc_sed.card.ScSedCompatCard;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The Certificates tab on the stand-in card: import, list, view; a reset card lists nothing.
class CertificatesTabTest
{
	/**
	 * Runs the JDK's keytool with a PKCS12 store and a fixed store password, the same one the
	 * successful import types later. The exit code must be 0, and inheritIO shows keytool's
	 * output.
	 */
	private static void keytool(Path dir, String... args) throws Exception
	{
		List<String> command = new ArrayList<String>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-storetype", "PKCS12", "-storepass", "secret"));
		command.addAll(Arrays.asList(args));
		assertEquals(0, new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor());
	}

	// the showing dialog holding a component of that name or a label with that text
	private static JDialog dialogWith(String nameOrText) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end)
		{
			for (Window w : Window.getWindows())
			{
				// A dialog matches by a named component or by any text inside it, so the helpers
				// do not depend on dialog titles.
				if (w instanceof JDialog && w.isShowing()
						&& (find((JDialog) w, nameOrText) != null || texts((JDialog) w).toString().contains(nameOrText)))
					return (JDialog) w;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog with " + nameOrText);
	}

	// types into a field of the showing dialog, then Enter
	private static void enter(String field, String text) throws Exception
	{
		JTextField f = (JTextField) find(dialogWith(field), field);
		onEdt(() -> {
			f.setText(text);
			// The Enter release is sent straight to the field, which the import dialog treats as
			// confirming.
			f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
	}

	private static void importFile(KeyToolView view, Path file, String password) throws Exception
	{
		click(view.USeriesPanel(), "importCertBtn");
		if (password != null)
		{
			// the path's extension shows the password row; Enter there imports
			JTextField path = (JTextField) find(dialogWith("fileTextField"), "fileTextField");
			onEdt(() -> {
				path.setText(file.toString());
				path.dispatchEvent(new KeyEvent(path, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_2, '2'));
				return null;
			});
			enter("passwordField", password);
		}
		else
			enter("fileTextField", file.toString());
	}

	// picks the file in the chooser that Browse... opens, then Import
	private static void browseAndImport(KeyToolView view, Path file) throws Exception
	{
		click(view.USeriesPanel(), "importCertBtn");
		JDialog dialog = dialogWith("browseButton");
		click(dialog, "browseButton");
		// The chooser's dialog is found by its File Name: label, and the JFileChooser is taken as
		// the first component of its content pane.
		JFileChooser chooser = (JFileChooser) dialogWith("File Name:").getContentPane().getComponent(0);
		onEdt(() -> {
			chooser.setSelectedFile(file.toFile());
			chooser.approveSelection();
			return null;
		});
		// Approving the selection must copy the path into the import dialog's field before Import
		// is pressed.
		assertEquals(file.toString(), onEdt(() -> ((JTextField) find(dialog, "fileTextField")).getText()));
		click(dialog, "importButton");
	}

	private static void expectMessage(String message) throws Exception
	{
		// The button with empty text is pressed, which closes the message dialog.
		press(dialogWith(message), "");
	}

	private static List<String> listed(KeyToolView view) throws Exception
	{
		JList<?> list = (JList<?>) find(view.USeriesPanel(), "certList");
		return onEdt(() -> {
			List<String> items = new ArrayList<String>();
			for (int i = 0; i < list.getModel().getSize(); i++)
				items.add(list.getModel().getElementAt(i).toString());
			return items;
		});
	}

	@Test
	void importedCertificatesAreListedAndViewedUntilTheCardIsReset(@TempDir Path dir) throws Exception
	{
		// root.p12 gives a certificate exported as DER, and user.p12 is imported with its key.
		keytool(dir, "-genkeypair", "-keyalg", "RSA", "-alias", "root", "-dname", "CN=Tab Root", "-keystore", "root.p12");
		keytool(dir, "-exportcert", "-alias", "root", "-keystore", "root.p12", "-file", "root.der");
		keytool(dir, "-genkeypair", "-keyalg", "RSA", "-alias", "user", "-dname", "CN=Tab User", "-keystore", "user.p12");

		KeyToolView view = openView();
		try
		{
			laterAndWait(view);

			// a wrong password is reported before the PIN is asked
			importFile(view, dir.resolve("user.p12"), "wrong1");
			expectMessage(MessageDialogs.CERT_FILE_NOT_READ);

			browseAndImport(view, dir.resolve("root.der"));
			// The DER import asks for the user PIN before writing to the card.
			enter("pinPasswordField", "0000");
			expectMessage(MessageDialogs.CERT_IMPORTED);
			importFile(view, dir.resolve("user.p12"), "secret");
			enter("pinPasswordField", "0000");
			expectMessage(MessageDialogs.CERT_IMPORTED);
			// Root and sub-CA certificates are listed before key containers.
			assertEquals(Arrays.asList("Root/sub-CA: CN=Tab Root", "Key container 0: CN=Tab User"), listed(view));

			JList<?> list = (JList<?>) find(view.USeriesPanel(), "certList");
			String[] subjects = { "CN=Tab Root", "CN=Tab User" };
			for (int i = 0; i < subjects.length; i++)
			{
				String subject = subjects[i];
				// The loop index is copied into a final local so the event-thread lambda can
				// capture it.
				int index = i;
				onEdt(() -> {
					list.setSelectedIndex(index);
					return null;
				});
				click(view.USeriesPanel(), "viewCertBtn");
				JDialog shown = dialogWith("jEditorPane1");
				String html = onEdt(() -> ((JEditorPane) find(shown, "jEditorPane1")).getText());
				// The view dialog's HTML must hold the Issued to: heading and the selected
				// subject.
				assertTrue(html.contains("Issued to:") && html.contains(subject), html);
				press(shown, "Close");
			}
		}
		finally
		{
			closeView(view);
		}

		// the reset job, licensed in the window, run on the card behind the licence check
		ScSedCompatCard card = ScSedCardFactory.getInstance().createCard(ReaderCard.open());
		try
		{
			// The reset is run after a login with the default user PIN.
			card.LoginUser(ScSedCompatCard.DEFAULT_USER_PIN);
			card.reset(ScSedCompatCard.DEFAULT_USER_PIN);
		}
		finally
		{
			card.close(true);
		}
		KeyToolView again = openView();
		try
		{
			// A new window reads the card again, so an empty list shows that the reset removed
			// both certificates.
			laterAndWait(again);
			assertEquals(Arrays.asList(), listed(again));
		}
		finally
		{
			closeView(again);
		}
	}
}
