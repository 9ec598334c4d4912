/*
 * Opens USeriesApplet with ADVANCED=enable and CHANGE_USER_PIN=disable and checks that both take
 * effect: ADVANCED as a system property, Change PIN missing from the tabs. It then opens and
 * closes a dialog from the admin key submit button and one from Help. Last, it stops and restarts
 * the applet twice, checking that the panel is removed and rebuilt with the same tabs.
 */
import static com.obvetec.cms.keytool.SwingDriver.click;
import static com.obvetec.cms.keytool.SwingDriver.disposeAll;
import static com.obvetec.cms.keytool.SwingDriver.press;
import static com.obvetec.cms.keytool.SwingDriver.tabTitles;
import static com.obvetec.cms.keytool.SwingDriver.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvetec.cms.keytool.HelpDialog;
import com.obvetec.cms.keytool.KeyToolApp;

import java.applet.Applet;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.JDialog;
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
			// The property named by KeyToolApp.ADVANCED is expected to hold that same constant as
			// its value.
			assertEquals(KeyToolApp.ADVANCED, System.getProperty(KeyToolApp.ADVANCED));
			List<String> titles = tabTitles(applet);
			assertEquals(List.of("Change admin key", "Unblock PIN", "Certificates", "About"), titles);

			// The dialogs' owner is a frame never shown in the page: an error dialog, then Help.
			click(applet, "adminKeySubmitBtn");
			JDialog error = waitForDialog("vSEC:CMS\u00AE U2.3");
			SwingUtilities.invokeAndWait(() -> error.dispose());
			click(applet, "helpBtn");
			JDialog help = waitForDialog("vSEC:CMS\u00AE U2.3");
			// Both dialogs carry the same title, so the type check is what tells Help apart from
			// the error dialog.
			assertTrue(help instanceof HelpDialog);
			SwingUtilities.invokeAndWait(() -> help.dispose());

			// The page is left and visited again, twice: the panel goes with each stop and comes
			// back with the start after it.
			for (int visit = 0; visit < 2; visit++)
			{
				SwingUtilities.invokeAndWait(() -> applet.stop());
				assertEquals(0, ((JApplet) applet).getContentPane().getComponentCount());
				SwingUtilities.invokeAndWait(() -> applet.start());
				// Every start brings the Card Initialization dialog back, and it is answered
				// before the tabs are compared with those of the first visit.
				press(waitForDialog("Card Initialization"), "Later");
				assertEquals(titles, tabTitles(applet));
			}
		}
		finally
		{
			disposeAll();
		}
	}
}
