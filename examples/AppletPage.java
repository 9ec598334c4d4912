/*
 * Plays the web page for KeyToolApplet and USeriesApplet, whose host, a browser's Java plug-in, is
 * not here. It hands the applet its NAME=VALUE parameters and a code base (the current folder),
 * puts it in a window and calls init and start, as the page would.
 *
 * Usage: AppletPage APPLET_CLASS [NAME=VALUE ...]
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

public class AppletPage implements AppletStub
{
	private final Map<String, String> params = new HashMap<String, String>();
	private final URL codeBase;

	public AppletPage(String[] nameValues) throws Exception
	{
		for (String nameValue : nameValues)
		{
			int i = nameValue.indexOf('=');
			if (i > 0)
				params.put(nameValue.substring(0, i).toUpperCase(), nameValue.substring(i + 1));
		}
		codeBase = new File(".").getCanonicalFile().toURI().toURL();
	}

	public static Applet open(String appletClass, String[] nameValues) throws Exception
	{
		Applet applet = (Applet) Class.forName(appletClass).getDeclaredConstructor().newInstance();
		applet.setStub(new AppletPage(nameValues));
		JFrame frame = new JFrame(appletClass);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		frame.setSize(800, 600);
		frame.setVisible(true);
		applet.init();
		applet.start();
		frame.validate();
		return applet;
	}

	public static void main(String[] args) throws Exception
	{
		String[] nameValues = new String[args.length - 1];
		System.arraycopy(args, 1, nameValues, 0, nameValues.length);
		open(args[0], nameValues);
	}

	@Override public boolean isActive() { return true; }
	@Override public URL getDocumentBase() { return codeBase; }
	@Override public URL getCodeBase() { return codeBase; }
	@Override public String getParameter(String name) { return params.get(name.toUpperCase()); }
	@Override public AppletContext getAppletContext() { return null; }
	@Override public void appletResize(int width, int height) { }
}
