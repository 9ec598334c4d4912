/*
 * Browser applet wrapper that starts the same key tool application from a web page. init maps the
 * page's applet parameters onto the flag strings KeyToolApp understands, records the code-base
 * icon URL that HtmlHelpBrowser uses as a fallback, and launches the application. start then tells
 * the page's JavaScript that loading is done, while stop and destroy only log.
 */
package com.obvetec.cms.keytool;

import java.net.URL;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

public class KeyToolApplet extends JApplet
{
	public static URL url = null;
	public static boolean isApplet = false;
	
	@Override public void init()
	{
		try
		{ 
			isApplet = true;
			
			// The leading slash makes the image path resolve from the root of the code base's
			// host, not from the code-base directory.
			url = new URL(getCodeBase(), "/img/vs.48x48.png");
			// Each of the six slots stays an empty string unless its parameter matches, and an
			// empty string matches none of KeyToolApp's flags, so it is ignored.
			String[] cmdLineArgs = new String[6];
			cmdLineArgs[0] = "";
			cmdLineArgs[1] = "";
			cmdLineArgs[2] = "";
			cmdLineArgs[3] = "";
			cmdLineArgs[4] = "";
			cmdLineArgs[5] = "";
			final String ADVANCED = "ADVANCED";
			final String CHANGE_ADMIN_KEY = "CHANGE_ADMIN_KEY";
			final String CHANGE_USER_PIN  = "CHANGE_USER_PIN";
			final String UNBLOCK_USER_PIN = "UNBLOCK_USER_PIN";
			final String CERTIFICATE_TAB  = "CERTIFICATE_TAB";
			final String ABOUT_TAB 		  = "ABOUT_TAB";

			String ADVANCED_VALUE 			= getParameter(ADVANCED);
			String CHANGE_ADMIN_KEY_VALUE 	= getParameter(CHANGE_ADMIN_KEY);
			String CHANGE_USER_PIN_VALUE  	= getParameter(CHANGE_USER_PIN);
			String UNBLOCK_USER_PIN_VALUE 	= getParameter(UNBLOCK_USER_PIN);
			String CERTIFICATE_TAB_VALUE  	= getParameter(CERTIFICATE_TAB);
			String ABOUT_TAB_VALUE 			= getParameter(ABOUT_TAB);

			// ADVANCED is turned on by the value enable, while each of the other five flags is
			// passed only when its parameter is disable, in any letter case; a missing parameter
			// leaves its slot empty.
			if(ADVANCED_VALUE != null && ADVANCED_VALUE.equalsIgnoreCase("enable"))
					cmdLineArgs[0] = "ADVANCED";
			if(CHANGE_ADMIN_KEY_VALUE != null && CHANGE_ADMIN_KEY_VALUE.equalsIgnoreCase("disable"))
					cmdLineArgs[1] = "CHANGE_ADMIN_KEY";
			if(CHANGE_USER_PIN_VALUE != null && CHANGE_USER_PIN_VALUE.equalsIgnoreCase("disable"))
					cmdLineArgs[2] = "CHANGE_USER_PIN";
			if(UNBLOCK_USER_PIN_VALUE != null && UNBLOCK_USER_PIN_VALUE.equalsIgnoreCase("disable"))
					cmdLineArgs[3] = "UNBLOCK_USER_PIN";
			if(CERTIFICATE_TAB_VALUE != null && CERTIFICATE_TAB_VALUE.equalsIgnoreCase("disable"))
					cmdLineArgs[4] = "CERTIFICATE_TAB";
			if(ABOUT_TAB_VALUE != null && ABOUT_TAB_VALUE.equalsIgnoreCase("disable"))
					cmdLineArgs[5] = "ABOUT_TAB";
				
			// This KeyToolApp is built here, which opens the logger before startKeyToolApplet
			// hands control to the framework's launch.
			KeyToolApp ktA = new KeyToolApp();
			ktA.startKeyToolApplet(cmdLineArgs);
		}
		catch (Exception e) {
			KeyToolApp.WriteDebugLog(e.getMessage());
		}
	}//init()

	/*
	This method is called each time the page is visited.
	*/
	public void start()
	{
		System.out.println("APPLET.start() called");
   		KeyToolApp.WriteDebugLog("APPLET.start() called");
   		getAppletLoadingStatus("true");
	}

  /*
   This method will be called when page is left, applet shuts down, etc.
  */
  public void destroy()
  {
  	System.out.println("APPLET.destroy() called");
  	KeyToolApp.WriteDebugLog("APPLET.destroy() called");
  }
  
  //This method is called each time the page is left
  public void stop()
  {
	  System.out.println("APPLET.stop() called");
   	  KeyToolApp.WriteDebugLog("APPLET.stop() called");
  }
  
  protected void getAppletLoadingStatus(String sTaskCompleted)
  {
  	try
  	{
		// The page must define a JavaScript function named appletLoadingStatus that takes the
		// applet and the status string. If the bridge or the function is missing, the Throwable is
		// only logged.
		JSObject win = JSObject.getWindow(this);
	  	Object[] args = {
	    	this,
	    	new String(sTaskCompleted)
	    };
		win.call("appletLoadingStatus", args);
	}
	catch(Throwable t)
	{
		KeyToolApp.WriteDebugLog("Error in getAppletLoadingStatus:: " + t.getMessage());
	}
  }
}//class
