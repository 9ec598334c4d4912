import static com.obvetec.cms.keytool.SwingDriver.find;
import static com.obvetec.cms.keytool.SwingDriver.onEdt;
import static com.obvetec.cms.keytool.SwingDriver.press;
import static com.obvetec.cms.keytool.SwingDriver.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvetec.cms.keytool.HelpDialog;
import com.obvetec.cms.keytool.KeyToolApp;

import java.applet.Applet;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class USeriesAppletPageTest
{
	@Test
	void uSeriesAppletEmbedsThePanelWithItsParameters() throws Exception
	{
		Applet applet = AppletPage.open("com.obvetec.cms.keytool.USeriesApplet", new String[] { "ADVANCED=enable", "CHANGE_USER_PIN=disable" });
		try
		{
			press(waitForDialog("Card Initialization"), "Later");
			assertEquals(KeyToolApp.ADVANCED, System.getProperty(KeyToolApp.ADVANCED));
			JTabbedPane tabs = (JTabbedPane) find(applet, "tabbedPane");
			List<String> titles = onEdt(() -> {
				List<String> t = new ArrayList<String>();
				for (int i = 0; i < tabs.getTabCount(); i++)
					t.add(tabs.getTitleAt(i));
				return t;
			});
			assertEquals(List.of("Change admin key", "Unblock PIN", "Certificates", "About"), titles);

			// The dialogs' owner is a frame never shown in the page: an error dialog, then Help.
			JButton submit = (JButton) find(applet, "adminKeySubmitBtn");
			SwingUtilities.invokeLater(() -> submit.doClick());
			JDialog error = waitForDialog("vSEC:CMS\u00AE U2.3");
			SwingUtilities.invokeAndWait(() -> error.dispose());
			JButton help = (JButton) find(applet, "helpBtn");
			SwingUtilities.invokeLater(() -> help.doClick());
			assertTrue(waitForDialog("vSEC:CMS\u00AE U2.3") instanceof HelpDialog);
		}
		finally
		{
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					w.dispose();
			});
		}
	}
}
