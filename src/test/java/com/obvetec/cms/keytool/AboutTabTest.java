/*
 * Drives the about panel's two help buttons in the open window. The help button must open a
 * HelpDialog whose editor shows the help text. The HTML help button must open at most one browser
 * window at a time, and a new one once the old window is closed. browsers() counts the showing
 * HtmlHelpBrowser windows, and the finally block disposes them before the view is closed so no
 * window outlives the test.
 */
package com.obvetec.cms.keytool;

import static com.obvetec.cms.keytool.SwingDriver.click;
import static com.obvetec.cms.keytool.SwingDriver.closeView;
import static com.obvetec.cms.keytool.SwingDriver.find;
import static com.obvetec.cms.keytool.SwingDriver.laterAndWait;
import static com.obvetec.cms.keytool.SwingDriver.onEdt;
import static com.obvetec.cms.keytool.SwingDriver.openView;
import static com.obvetec.cms.keytool.SwingDriver.press;
import static com.obvetec.cms.keytool.SwingDriver.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class AboutTabTest
{
	@Test
	void helpShowsTheRtfTextAndHtmlHelpOpensOneWindowAtATime() throws Exception
	{
		KeyToolView view = openView();
		try
		{
			laterAndWait(view);

			click(view.USeriesPanel(), "helpBtn");
			JDialog dialog = waitForDialog("vSEC:CMS\u00AE U2.3");
			assertTrue(dialog instanceof HelpDialog);
			// The dialog's text is read on the event thread, since Swing documents should not be
			// read from the test thread.
			String text = onEdt(() -> editorText(dialog));
			assertTrue(text.startsWith("SCSED 1.1 key tool") && text.contains("Change admin key:"), text);
			press(dialog, "Close");

			JButton htmlHelp = (JButton) find(view.USeriesPanel(), "htmlHelpBtn");
			// Polls the static flag on the event thread until the closed help dialog clears it, or
			// until 10 s pass, before the HTML help button is pressed.
			long end = System.currentTimeMillis() + 10000;
			while (onEdt(() -> KeyToolView.isHelpDialogActive) && System.currentTimeMillis() < end)
				Thread.sleep(100);
			// invokeAndWait makes the click, and any window it opens, finish before the windows
			// are counted.
			SwingUtilities.invokeAndWait(() -> htmlHelp.doClick());
			assertEquals(1, browsers().size());
			// A second press while the browser is showing must not add a window.
			SwingUtilities.invokeAndWait(() -> htmlHelp.doClick());
			assertEquals(1, browsers().size());

			// Closing the window lets the next press open a new one.
			HtmlHelpBrowser browser = browsers().get(0);
			// Sends WINDOW_CLOSING as a user's close would, so the browser's own close handling
			// runs.
			SwingUtilities.invokeAndWait(() -> browser.dispatchEvent(new WindowEvent(browser, WindowEvent.WINDOW_CLOSING)));
			SwingUtilities.invokeAndWait(() -> htmlHelp.doClick());
			List<HtmlHelpBrowser> open = browsers();
			assertEquals(1, open.size());
			// The identity check proves a new browser was opened instead of the old one being
			// shown again.
			assertTrue(open.get(0) != browser);
		}
		finally
		{
			for (HtmlHelpBrowser b : browsers())
				SwingUtilities.invokeAndWait(() -> b.dispose());
			closeView(view);
		}
	}

	private static List<HtmlHelpBrowser> browsers() throws Exception
	{
		return onEdt(() -> {
			List<HtmlHelpBrowser> list = new ArrayList<HtmlHelpBrowser>();
			// Windows that are disposed or hidden can still appear in getWindows, so only showing
			// ones count.
			for (Window w : Window.getWindows())
				if (w instanceof HtmlHelpBrowser && w.isShowing())
					list.add((HtmlHelpBrowser) w);
			return list;
		});
	}

	/**
	 * Depth-first search for the first JEditorPane with a non-empty document; it returns that
	 * document's text, or null when no such pane is found.
	 */
	private static String editorText(Container c) throws Exception
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof JEditorPane && ((JEditorPane) child).getDocument().getLength() > 0)
				return ((JEditorPane) child).getDocument().getText(0, ((JEditorPane) child).getDocument().getLength());
			if (child instanceof Container)
			{
				String text = editorText((Container) child);
				if (text != null)
					return text;
			}
		}
		return null;
	}
}
