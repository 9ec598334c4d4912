/*
 * Drives the Swing windows of a test: runs code on the Swing thread, waits for a dialog by its
 * title, reads its labels, presses its buttons and finds components by name. A modal dialog blocks
 * the thread that opened it, so tests open it with invokeLater and drive it from the test thread.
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
import javax.swing.SwingUtilities;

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
