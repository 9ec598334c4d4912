import static com.obvetec.cms.keytool.SwingDriver.find;
import static com.obvetec.cms.keytool.SwingDriver.onEdt;
import static com.obvetec.cms.keytool.SwingDriver.press;
import static com.obvetec.cms.keytool.SwingDriver.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvetec.cms.keytool.KeyToolApp;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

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
			JTabbedPane tabs = (JTabbedPane) find(frame.getContentPane(), "tabbedPane");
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
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					w.dispose();
			});
		}
	}
}
