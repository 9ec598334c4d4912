/*
 * Drives the Swing windows of a test: opens and closes the main window, runs code on the Swing
 * thread, waits for a dialog by its title, reads its labels and the titles of the tabs, presses
 * buttons by their text or name and finds components by name. A modal dialog blocks the thread that
 * opened it, so tests open it with invokeLater and drive it from the test thread.
 */
package com.obvetec.cms.keytool;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;

public class SwingDriver
{
	public interface EdtCall<T>
	{
		T call() throws Exception;
	}

	public static <T> T onEdt(EdtCall<T> call) throws Exception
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

	public static KeyToolView openView() throws Exception
	{
		KeyToolApp app = Application.getInstance(KeyToolApp.class);
		return onEdt(() -> {
			KeyToolView view = new KeyToolView(app, null);
			app.show(view);
			return view;
		});
	}

	// answers the fresh card's initialization with Later and waits for the card to be read
	public static void laterAndWait(KeyToolView view) throws Exception
	{
		press(waitForDialog("Card Initialization"), "Later");
		waitForCardRead(view);
	}

	// waits until the window shows the PIN name it read from the card
	public static void waitForCardRead(KeyToolView view) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (onEdt(() -> view.getText(12)).isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(100);
	}

	public static void closeView(KeyToolView view) throws Exception
	{
		if (view != null)
			SwingUtilities.invokeAndWait(() -> view.getFrame().dispose());
	}

	public static void disposeAll() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	public static JDialog waitForDialog(String title) throws Exception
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

	public static List<String> texts(Container c) throws Exception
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

	public static void press(Container c, String text) throws Exception
	{
		AbstractButton button = onEdt(() -> findButton(c, text));
		assertNotNull(button, text);
		SwingUtilities.invokeLater(() -> button.doClick());
	}

	// clicks the button of that name; a dialog it opens is driven from the test thread
	public static void click(Container c, String name) throws Exception
	{
		AbstractButton button = onEdt(() -> (AbstractButton) find(c, name));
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

	// the titles of the tabs of the "tabbedPane" in c
	public static List<String> tabTitles(Container c) throws Exception
	{
		return onEdt(() -> {
			JTabbedPane tabs = (JTabbedPane) find(c, "tabbedPane");
			List<String> t = new ArrayList<String>();
			for (int i = 0; i < tabs.getTabCount(); i++)
				t.add(tabs.getTitleAt(i));
			return t;
		});
	}

	public static Component find(Container c, String name)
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
