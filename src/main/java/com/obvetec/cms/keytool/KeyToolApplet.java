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
			String advancedValue = getParameter(KeyToolApp.ADVANCED);
			String changeAdminKeyValue = getParameter(KeyToolApp.CHANGE_ADMIN_KEY);
			String changeUserPinValue = getParameter(KeyToolApp.CHANGE_USER_PIN);
			String unblockUserPinValue = getParameter(KeyToolApp.UNBLOCK_USER_PIN);
			String certificateTabValue = getParameter(KeyToolApp.CERTIFICATE_TAB);
			String aboutTabValue = getParameter(KeyToolApp.ABOUT_TAB);

			// ADVANCED is turned on by the value enable, while each of the other five flags is
			// passed only when its parameter is disable, in any letter case; a missing parameter
			// leaves its slot empty.
			if(advancedValue != null && advancedValue.equalsIgnoreCase("enable"))
					cmdLineArgs[0] = KeyToolApp.ADVANCED;
			if(changeAdminKeyValue != null && changeAdminKeyValue.equalsIgnoreCase("disable"))
					cmdLineArgs[1] = KeyToolApp.CHANGE_ADMIN_KEY;
			if(changeUserPinValue != null && changeUserPinValue.equalsIgnoreCase("disable"))
					cmdLineArgs[2] = KeyToolApp.CHANGE_USER_PIN;
			if(unblockUserPinValue != null && unblockUserPinValue.equalsIgnoreCase("disable"))
					cmdLineArgs[3] = KeyToolApp.UNBLOCK_USER_PIN;
			if(certificateTabValue != null && certificateTabValue.equalsIgnoreCase("disable"))
					cmdLineArgs[4] = KeyToolApp.CERTIFICATE_TAB;
			if(aboutTabValue != null && aboutTabValue.equalsIgnoreCase("disable"))
					cmdLineArgs[5] = KeyToolApp.ABOUT_TAB;
				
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
	    	sTaskCompleted
	    };
		win.call("appletLoadingStatus", args);
	}
	catch(Throwable t)
	{
		KeyToolApp.WriteDebugLog("Error in getAppletLoadingStatus:: " + t.getMessage());
	}
  }
}//class
