/*
 * Opens a frame that shows the bundled HTML help page in an uneditable editor pane and follows
 * links clicked in it. The constructor picks the advanced or the default page from the ADVANCED
 * system property, which KeyToolApp sets from its arguments. It then loads the page, sets a window
 * icon, clears KeyToolView.isHelpDialogActive when the window is closing, and sizes and shows the
 * frame. hyperlinkUpdate loads ordinary links into the same pane and hands links containing
 * versatilesecurity to the desktop browser.
 */
package com.obvetec.cms.keytool;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HtmlHelpBrowser extends JFrame implements HyperlinkListener {
	private JEditorPane helpPane;
	public HtmlHelpBrowser() { 
		super("SCSED 1.1 Help");
		try
		{
			URL helpURL = null;
			String country = Locale.getDefault().getCountry();
			
 			String setting;
			setting = System.getProperty(KeyToolApp.ADVANCED);
			// The advanced page is chosen only when the ADVANCED property equals ADVANCED in any
			// letter case. Every country branch yields the same file name, so the locale does not
			// change which page is loaded.
			if (System.getProperty(KeyToolApp.ADVANCED) != null && setting.equalsIgnoreCase(KeyToolApp.ADVANCED)) {
				String fileName = "cms.useries.help.advanced.html";
				if(country.equalsIgnoreCase("de"))
					fileName = "cms.useries.help.advanced.html";
				else if(country.equalsIgnoreCase("se"))
					fileName = "cms.useries.help.advanced.html";
				else if(country.equalsIgnoreCase("fr"))
					fileName = "cms.useries.help.advanced.html";
				else if(country.equalsIgnoreCase("ru"))
					fileName = "cms.useries.help.advanced.html";
				// A relative resource name resolves against this class's package, so the HTML
				// files must sit beside HtmlHelpBrowser on the classpath.
				helpURL = this.getClass().getResource(fileName);
			}
			else {
				String fileName = "cms.useries.help.default.html";
				if(country.equalsIgnoreCase("de"))
					fileName = "cms.useries.help.default.html";
				else if(country.equalsIgnoreCase("se"))
					fileName = "cms.useries.help.default.html";
				else if(country.equalsIgnoreCase("fr"))
					fileName = "cms.useries.help.default.html";
				else if(country.equalsIgnoreCase("ru"))
					fileName = "cms.useries.help.default.html";
				helpURL = this.getClass().getResource(fileName);
			}
			// If the page cannot be loaded here, control jumps to the outer catch and skips the
			// pane, listener and icon setup, but the sizing block below still runs and shows the
			// frame.
			helpPane = new JEditorPane(helpURL);
			helpPane.setEditable(false);
			helpPane.addHyperlinkListener(this);
			JScrollPane scrollPane = new JScrollPane(helpPane);
			getContentPane().add(scrollPane, BorderLayout.CENTER);
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);			
			
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent ev) {
					KeyToolView.isHelpDialogActive = false;
				}
			});
			
			// The icon comes from the classpath image first. KeyToolApplet.url, which only the
			// applet's init sets, is tried only when that read fails or returns null.
			BufferedImage img = null;
			try	{							
				img = ImageIO.read(this.getClass().getResource("/com/obvetec/cms/keytool/resources/gemalto.png"));
			}
			catch (Exception e) {
				System.out.println("Error line 44 HtmlHelpBrowser.java:: "+e.getMessage());
			}

			try	{				
				if(img == null)
					img = ImageIO.read(KeyToolApplet.url);
			}
			catch (Exception e) {
				System.out.println("Error line 55 HtmlHelpBrowser.java:: "+e.getMessage());
				e.printStackTrace();
			}

			setIconImage(img);
		}
		catch (Exception e) {
			System.out.println("Error line 60 HtmlHelpBrowser.java:: "+e.getMessage());
		}
		
		try{
			Dimension screenSize = this.getToolkit().getScreenSize();
			// The frame takes 80% of the screen in each direction and is offset by an eighth of
			// that size; a 1920 by 1080 screen gives 1536 by 864 placed at (192, 108).
			int wid = screenSize.width * 8 / 10;
			int hgt = screenSize.height * 8 / 10;
			setBounds(wid/8, hgt/8, wid, hgt);
			setVisible(true);
			setAlwaysOnTop(true);
		}
		catch (Exception e) {
			System.out.println("Error line 70 HtmlHelpBrowser.java:: "+e.getMessage());
		}
	}

	public void hyperlinkUpdate(HyperlinkEvent event) {
		try{			
			// Only click activations are handled; hover entered and exited events return here.
			if(event.getEventType() != javax.swing.event.HyperlinkEvent.EventType.ACTIVATED)				    	
				return;
			// Links whose URL text contains versatilesecurity open in the system browser through
			// Desktop, and all other links replace the page in this pane. Any exception, including
			// one from a link with no resolvable URL, is only printed.
			if(!event.getURL().toString().contains("versatilesecurity")){
				helpPane.setPage(event.getURL());		   
			}
			else{
				Desktop.getDesktop().browse(event.getURL().toURI());
			}
		}
		catch (Exception e) {
			System.out.println("Error line 96 HtmlHelpBrowser.java:: "+e.getMessage());
		}			
	}
	
}//class
