/*
 * Runs the key tool inside a browser page as a Swing applet. init sets up file logging from user
 * preferences, turns the six applet parameters into the params flag array, and builds the GUI from
 * that array. start tells the page script that loading finished, and stop drops the GUI and view
 * and clears the tab system properties; a start after a stop builds them again. params must be
 * filled before ShowVSECGui is constructed, because the constructor hands it to KeyToolApp.
 */
package com.obvetec.cms.keytool;

import com.obvetec.logging.CFileLogger;
import com.obvetec.logging.ILogger;

import java.awt.Container;
import java.util.prefs.Preferences;

import javax.swing.JApplet;
import javax.swing.JPanel;
import javax.swing.text.html.parser.ParserDelegator;

import netscape.javascript.JSObject;

public class USeriesApplet extends JApplet
{

	private static ILogger logger = null; // No Logging
	public static boolean isApplet = false;
	/**
	 * Indexed flags: each slot stays empty unless its parameter asked for a change, in which case
	 * the slot holds the parameter's own name.
	 */
	private String[] params = {"", "", "", "", "", ""};
	private String advancedParam  = null;
	private String changeAdminKeyParam  = null;
	private String changeUserPinParam  = null;
	private String unblockUserPinParam  = null;
	private String certificateTabParam  = null;
	private String aboutTabParam  = null;


	private ShowVSECGui gui = null;
	KeyToolView keyToolView = null;
	JPanel panel = null;


	@Override
    public void init() {

		try {
			KeyToolApp.WriteDebugLog("In init:: ");
			try {
				Preferences root = Preferences.userRoot();
				Preferences prefs = root.node("/keytool");
				String szFileName = prefs.get("log.filename", null);
				String enabledStr = prefs.get("log.enable", null);
				// Logging is enabled only when log.enable is exactly 1; if reading the preferences
				// fails, logger stays null.
				logger = new CFileLogger(szFileName, (enabledStr == null ? false : enabledStr.equals("1")));
			} catch (Exception e) {
			}

			isApplet = true;

			advancedParam = getParameter("ADVANCED");
			changeAdminKeyParam = getParameter("CHANGE_ADMIN_KEY");
			changeUserPinParam = getParameter("CHANGE_USER_PIN");
			unblockUserPinParam = getParameter("UNBLOCK_USER_PIN");
			certificateTabParam = getParameter("CERTIFICATE_TAB");
			aboutTabParam = getParameter("ABOUT_TAB");
			 // check if parameters in disabled mode and assign parameters with index
			 // used to differentiate parameters
			if (advancedParam != null && advancedParam .equalsIgnoreCase("enable"))
				params[0] = "ADVANCED";

			// ADVANCED is opt-in with enable, while the other five parameters are opt-out with
			// disable. For example, CHANGE_USER_PIN=disable puts CHANGE_USER_PIN in params[2], and
			// any other value leaves that slot empty.
			if (changeAdminKeyParam != null && changeAdminKeyParam.equalsIgnoreCase("disable"))
				params[1] = "CHANGE_ADMIN_KEY";

			if (changeUserPinParam != null && changeUserPinParam.equalsIgnoreCase("disable"))
				params[2] = "CHANGE_USER_PIN";

			if (unblockUserPinParam != null && unblockUserPinParam.equalsIgnoreCase("disable"))
				params[3] = "UNBLOCK_USER_PIN";

			if (certificateTabParam != null && certificateTabParam.equalsIgnoreCase("disable"))
				params[4] = "CERTIFICATE_TAB";

			if (aboutTabParam != null && aboutTabParam.equalsIgnoreCase("disable"))
				params[5] = "ABOUT_TAB";

			gui = new ShowVSECGui();

		}catch(Exception e){
			KeyToolApp.WriteDebugLog("Applet init error:: "+e.getMessage());

		}

	}
	@Override
    public void destroy() {
    	KeyToolApp.WriteDebugLog("In destroy:: ");
    }

	@Override
    public void start(){
		KeyToolApp.WriteDebugLog("In destroy:: ");
		// After a stop the panel is built again, as init does.
		if (gui == null)
		{
			init();
			validate();
		}
		// Calls the page's JavaScript function appletLoadingStatus with this applet and true; any
		// failure is only logged.
		getAppletLoadingStatus("true");
	}

	@Override
    public void stop(){
		KeyToolApp.WriteDebugLog("In stop:: ");
		isApplet = false;
		getContentPane().removeAll();
		keyToolView = null;
		panel = null;
		gui = null;
		advancedParam = null;
		changeAdminKeyParam = null;
		changeUserPinParam = null;
		unblockUserPinParam = null;
		certificateTabParam = null;
		aboutTabParam = null;

		// Clear the tab related system properties
		System.setProperty(KeyToolApp.CHANGE_ADMIN_KEY, "");
		System.setProperty(KeyToolApp.CHANGE_USER_PIN,"");
		System.setProperty(KeyToolApp.UNBLOCK_USER_PIN,"");
		System.setProperty(KeyToolApp.ABOUT_TAB,"");
		System.setProperty(KeyToolApp.ADVANCED,"");
		System.setProperty(KeyToolApp.CERTIFICATE_TAB,"");
	}

	protected void getAppletLoadingStatus( String status) {
		try {
			JSObject win = JSObject.getWindow(this);
			Object args[] = new Object[2];
			args[0] = this;
			args[1] = status;
			win.call("appletLoadingStatus", args);
		} catch (Throwable e) {
			KeyToolApp.WriteDebugLog("Error in getAppletLoadingStatus:: "+e.getMessage());
		}
	}

	/**
	 * This is an inner class, so it reads params and logger and sets keyToolView and panel on the
	 * applet. getContentPane resolves to the applet's content pane, so the view panel goes into
	 * the applet rather than into this JPanel.
	 */
	public class ShowVSECGui extends JPanel{

		public ShowVSECGui(){

				try{
				new ParserDelegator();

				KeyToolApp appObj = new KeyToolApp();
				appObj.setAppletParams(params);

				keyToolView = new KeyToolView(appObj, logger);

				panel = keyToolView.USeriesPanel();

				panel.setLocation(0, 0);

				Container content= getContentPane();

				content.add(panel);

			}catch(Exception e){
					KeyToolApp.WriteDebugLog("Error in ShowVSECGui:: "+e.getMessage());
			}
		}
	}



}
