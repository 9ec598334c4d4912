/*
 * Desktop entry point built on the Swing Application Framework single-frame model. main turns
 * recognised command-line flags into system properties whose value equals their name, builds a
 * LicenseCliCommand from the same arguments, and then launches the framework. The framework
 * constructs KeyToolApp, which opens the preference-driven file logger, and calls startup to show
 * KeyToolView. The applet reaches the same launch through startKeyToolApplet. The static logger is
 * shared by WriteDebugLog and the lazily created card list, and every way of quitting ends the
 * JVM.
 */
package com.obvetec.cms.keytool;

import com.obvetec.cms.keytool.sc_sed.license.LicenseCliCommand;
import com.obvetec.logging.CFileLogger;
import com.obvetec.logging.ILogger;
import com.obvetec.pcsc.CardList;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.prefs.Preferences;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

public class KeyToolApp extends SingleFrameApplication
{
	public static LicenseCliCommand cliCommand;

	public static final String CHANGE_ADMIN_KEY = "CHANGE_ADMIN_KEY";
	public static final String CHANGE_USER_PIN  = "CHANGE_USER_PIN";
	public static final String UNBLOCK_USER_PIN = "UNBLOCK_USER_PIN";
	public static final String CERTIFICATE_TAB  = "CERTIFICATE_TAB";
	public static final String ABOUT_TAB        = "ABOUT_TAB";

	public static final String ADVANCED = "ADVANCED";

	/**
	 * The logger is static so WriteDebugLog can be called from anywhere. It stays null until the
	 * first KeyToolApp is constructed, and each later construction replaces it.
	 */
	private static ILogger logger = null;
    /**
     * These properties are set during class initialization, so they are already in place before
     * launch creates any window.
     */
    static 
    {
  	  System.setProperty("apple.laf.useScreenMenuBar", "true");
  	  System.setProperty("com.apple.mrj.application.apple.menu.about.name", "SCSED 1.1");
    }
    public static final String VSEC_VERSION_NAME = "SCSED 1.1";

	public KeyToolApp()
	{
		Preferences prefs = null;
		String logFile = null;
		String enabledStr = null;
		String preferenceSection = "/keytool";

		//Get preferences from local filestore.
		prefs = Preferences.userRoot().node(preferenceSection);		
		// The preference node path is absolute under the user root, and a missing key comes back
		// as null; a null file name is passed straight on to CFileLogger.
		logFile = prefs.get("log.filename", null);
		enabledStr = prefs.get("log.enable", null);
		
		logger = new CFileLogger(logFile, ((enabledStr != null)&&(enabledStr.equals("1")))); // Logging is
        // enabled only if log.enable exists and equals "1".
	}
	
	public static void WriteDebugLog(String message)
	{
		if(logger == null)
			return;
			
		// Every message is written at level 5; before any logger exists, the call is silently
		// dropped.
		logger.WriteLog(5, message);
	}

	// Creates the card list on first use.
	public CardList m_CardList = null;
	/**
	 * If CardList construction throws, the error is logged and null is returned. The field stays
	 * null, so the next call tries again, and callers must handle a null result.
	 */
	public CardList getCardList()
	{
		if(m_CardList == null)
		{
			try
			{
				m_CardList = new CardList(logger);
			}
			catch(Exception e)
			{
				WriteDebugLog("Problem creating CardList: " + e.getMessage());
			}
		}
		return m_CardList;
	}

    @Override protected void startup()
    {
		try
		{
	        // Any exception while building the main view prints its message and ends the JVM with
	        // status 0.
	        show(new KeyToolView(this, logger));
		}
		catch(Exception e)
		{
			System.out.println("Problem showing view: " + e.getMessage());
	        Runtime.getRuntime().exit(0);
		}
    }
    
    /**
     * Both quit and end call Runtime.exit(0) directly, and neither calls the superclass version.
     */
    @Override public void quit(ActionEvent e)
    {
    	Runtime.getRuntime().exit(0);
    } 
    
    @Override protected void end()
    {
        Runtime.getRuntime().exit(0);
    }

    /**
     * This empty override replaces the inherited window configuration with nothing.
     */
    @Override protected void configureWindow(Window root)
    {
        
    }

    public static KeyToolApp getApplication()
    {
        return Application.getInstance(KeyToolApp.class);
    }
    
    /**
     * Sets a system property for each recognised parameter.
     * @param cmdLineArgs parameters to apply
     */
    public void setAppletParams(String[] cmdLineArgs)
	 {
		// Matching ignores letter case, and each match stores the upper-case name as both key and
		// value, so an argument of advanced sets ADVANCED=ADVANCED. Unknown or empty arguments are
		// ignored, and a null array is caught and logged.
		try
		{
			int t = cmdLineArgs.length;
			if(t > 0)
			{
				for(int i=0;i<t;++i)
				{
					if(cmdLineArgs[i].equalsIgnoreCase(CHANGE_ADMIN_KEY))
						System.setProperty(CHANGE_ADMIN_KEY, CHANGE_ADMIN_KEY);
					else if(cmdLineArgs[i].equalsIgnoreCase(CHANGE_USER_PIN))
						System.setProperty(CHANGE_USER_PIN, CHANGE_USER_PIN);
					else if(cmdLineArgs[i].equalsIgnoreCase(UNBLOCK_USER_PIN))
						System.setProperty(UNBLOCK_USER_PIN, UNBLOCK_USER_PIN);
					else if(cmdLineArgs[i].equalsIgnoreCase(CERTIFICATE_TAB))
						System.setProperty(CERTIFICATE_TAB, CERTIFICATE_TAB);
					else if(cmdLineArgs[i].equalsIgnoreCase(ABOUT_TAB))
						System.setProperty(ABOUT_TAB, ABOUT_TAB);					
					else if(cmdLineArgs[i].equalsIgnoreCase(ADVANCED))
						System.setProperty(ADVANCED, ADVANCED);					
				}
			}
		}
		catch(Exception e)
		{
			KeyToolApp.WriteDebugLog("Error: " + e.getMessage());
		}
	}
    /**
     * Entry point used by KeyToolApplet: applies the parameters and launches the application.
     * @param cmdLineArgs parameters to apply
     */
	public void startKeyToolApplet(String[] cmdLineArgs)
	{
		try
		{
			int t = cmdLineArgs.length;
			if(t > 0)
			{
				for(int i=0;i<t;++i)
				{
					if(cmdLineArgs[i].equalsIgnoreCase(CHANGE_ADMIN_KEY))
						System.setProperty(CHANGE_ADMIN_KEY, CHANGE_ADMIN_KEY);
					else if(cmdLineArgs[i].equalsIgnoreCase(CHANGE_USER_PIN))
						System.setProperty(CHANGE_USER_PIN, CHANGE_USER_PIN);
					else if(cmdLineArgs[i].equalsIgnoreCase(UNBLOCK_USER_PIN))
						System.setProperty(UNBLOCK_USER_PIN, UNBLOCK_USER_PIN);
					else if(cmdLineArgs[i].equalsIgnoreCase(CERTIFICATE_TAB))
						System.setProperty(CERTIFICATE_TAB, CERTIFICATE_TAB);
					else if(cmdLineArgs[i].equalsIgnoreCase(ABOUT_TAB))
						System.setProperty(ABOUT_TAB, ABOUT_TAB);					
					else if(cmdLineArgs[i].equalsIgnoreCase(ADVANCED))
						System.setProperty(ADVANCED, ADVANCED);					
				}
			}
			// launch receives the original array, including empty or unrecognised entries, only
			// after the properties have been set.
			launch(KeyToolApp.class, cmdLineArgs);
		}
		catch(Exception e)
		{
			KeyToolApp.WriteDebugLog("Error: " + e.getMessage());
		}
	}

	/**
	 * Main entry of the application KeyToolApp
	 * 
	 * @param args command line arguments
	 */
	public static void main(String[] args)
    {		
		// The flags become properties before launch, so ADVANCED is already set by the time
		// HtmlHelpBrowser reads it.
		int t = args.length;
		if(t > 0)
		{
			for(int i=0;i<t;++i)
			{
				if(args[i].equalsIgnoreCase(CHANGE_ADMIN_KEY))
					System.setProperty(CHANGE_ADMIN_KEY, CHANGE_ADMIN_KEY);
				else if(args[i].equalsIgnoreCase(CHANGE_USER_PIN))
					System.setProperty(CHANGE_USER_PIN, CHANGE_USER_PIN);
				else if(args[i].equalsIgnoreCase(UNBLOCK_USER_PIN))
					System.setProperty(UNBLOCK_USER_PIN, UNBLOCK_USER_PIN);
				else if(args[i].equalsIgnoreCase(ABOUT_TAB))
					System.setProperty(ABOUT_TAB, ABOUT_TAB);
				else if(args[i].equalsIgnoreCase(CERTIFICATE_TAB))
					System.setProperty(CERTIFICATE_TAB, CERTIFICATE_TAB);				
				else if(args[i].equalsIgnoreCase(ADVANCED))
					System.setProperty(ADVANCED, ADVANCED);
			}
		}
	
		//To open command line utility
        cliCommand = new LicenseCliCommand(args);
		//To open the desktop tool
		launch(KeyToolApp.class, args);
    }
}
