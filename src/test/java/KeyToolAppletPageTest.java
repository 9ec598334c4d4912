/*
 * Opens KeyToolApplet in a page with CERTIFICATE_TAB=disable, answers the startup Card
 * Initialization dialog with Later, and checks that the main frame shows every tab except
 * Certificates, in order.
 */
import static com.obvetec.cms.keytool.SwingDriver.disposeAll;
import static com.obvetec.cms.keytool.SwingDriver.onEdt;
import static com.obvetec.cms.keytool.SwingDriver.press;
import static com.obvetec.cms.keytool.SwingDriver.tabTitles;
import static com.obvetec.cms.keytool.SwingDriver.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvetec.cms.keytool.KeyToolApp;

import java.util.List;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

class KeyToolAppletPageTest
{
	@Test
	void keyToolAppletOpensTheToolWithoutTheDisabledTab() throws Exception
	{
		AppletPage.open("com.obvetec.cms.keytool.KeyToolApplet", new String[] { "CERTIFICATE_TAB=disable" });
		try
		{
			press(waitForDialog("Card Initialization"), "Later");
			JFrame frame = onEdt(() -> KeyToolApp.getApplication().getMainFrame());
			List<String> titles = tabTitles(frame.getContentPane());
			assertEquals(List.of("Change admin key", "Change PIN", "Unblock PIN", "About"), titles);
		}
		finally
		{
			// The test treats the applet parameter as a JVM-wide system property and clears it, so
			// the disabled tab does not carry over into later tests.
			System.clearProperty(KeyToolApp.CERTIFICATE_TAB);
			disposeAll();
		}
	}
}
