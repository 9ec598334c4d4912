/*
 * Shows one X.509 certificate as an HTML table in a read-only editor pane inside a fixed-size
 * dialog, and can write that certificate's encoded bytes to a file. The caller builds the dialog
 * and then calls displayDialog, which stores the certificate, fills the pane from parseCertificate
 * and shows the window. The export handler later reads the stored certificate field, so it depends
 * on displayDialog having run first. Escape pressed on the buttons or the pane, or the close
 * button, disposes the dialog.
 */
package com.obvetec.cms.keytool;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

public class ViewCertificateDialog extends JDialog
{   
    /**
     * This constructor leaves owner null, so the success message shown after an export gets a null
     * owner frame.
     */
    public ViewCertificateDialog(java.awt.Frame parent, boolean modal) 
    {
        super(parent, modal);
        initComponents();
    }
    
    public ViewCertificateDialog(Frame owner, String title, boolean modal)
    {
        super(owner, title, modal);
        // Kept separately so the export handler can parent its success message on the same frame.
        this.owner = owner;
        initComponents();
    }
    
    /**
     * Builds every component and its layout, then packs once, so getSize in displayDialog reflects
     * the packed size.
     */
    private void initComponents() 
    {       
             
        jPanel1 = new JPanel();
        versatileLogo = new JLabel();
        closeButton = new JButton();
        certDetailsPanel = new JPanel();
        jScrollPane1 = new JScrollPane();
        jEditorPane1 = new JEditorPane();
        exportButton = new JButton();

        // Closing from the title bar releases the dialog the same way the close button and Escape
        // do.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setName("Form");

        jPanel1.setBackground(new Color(0, 0, 0));
        jPanel1.setName("jPanel1");
        jPanel1.addKeyListener(new KeyAdapter()
        {
            public final void keyReleased(KeyEvent evt)
            {
            }
        });

        versatileLogo.setIcon(new ImageIcon(getClass().getResource("/com/obvetec/cms/keytool/resources/Gemalto_logo_2.png"))); // NOI18N
        versatileLogo.setName("versatileLogo");
        versatileLogo.addKeyListener(new KeyAdapter()
        {
            public final void keyReleased(KeyEvent evt)
            {
            }
        });

        closeButton.setFont(new Font("Tahoma", 0, 10));
        // Only the first character of the bundle string becomes the mnemonic, so the hotkey entry
        // can hold a longer word without breaking this.
        closeButton.setMnemonic(ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("ViewCertificateDialog.close.hotkey").charAt(0));
        ResourceBundle bundle = ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle");
        closeButton.setText(bundle.getString("ViewCertificateDialog.closeButton.text"));
        closeButton.setName("closeButton");
        closeButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent evt)
            {
                dispose();
            }
        });
        closeButton.addKeyListener(new KeyAdapter()
        {
            public final void keyReleased(KeyEvent evt)
            {
                // Acts on key release rather than press, so the Escape that closes the dialog is
                // the final event the button handles.
                int keyCode = evt.getKeyCode();

                if ( keyCode == KeyEvent.VK_ESCAPE )
                {
                    dispose();
                }
            }
        });

        certDetailsPanel.setBackground(new Color(160, 160, 160));
        certDetailsPanel.setName("certDetailsPanel");
        certDetailsPanel.addKeyListener(new KeyAdapter()
        {
            public final void keyReleased(KeyEvent evt)
            {
            }
        });

        jScrollPane1.setName("jScrollPane1");
        jScrollPane1.addFocusListener(new FocusAdapter()
        {
            public final void focusGained(FocusEvent evt)
            {
            }
        });
        jScrollPane1.addKeyListener(new KeyAdapter()
        {
            public final void keyReleased(KeyEvent evt)
            {
            }
        });

        jEditorPane1.setBorder(null);
        // parseCertificate always returns HTML markup, so the content type read from the bundle
        // decides whether the pane renders the table or shows raw tags.
        jEditorPane1.setContentType(bundle.getString("ViewCertificateDialog.jEditorPane1.contentType"));
        // Read-only because the pane only presents certificate fields; the user can still select
        // and copy text.
        jEditorPane1.setEditable(false);
        jEditorPane1.setName("jEditorPane1");
        jEditorPane1.addKeyListener(new KeyAdapter()
        {
            public final void keyReleased(KeyEvent evt)
            {
                int keyCode = evt.getKeyCode();

                if ( keyCode == KeyEvent.VK_ESCAPE )
                {
                    dispose();
                }
            }
        });
        jScrollPane1.setViewportView(jEditorPane1);

        GroupLayout certDetailsPanelLayout = new GroupLayout(certDetailsPanel);
        certDetailsPanel.setLayout(certDetailsPanelLayout);
        // The scroll pane starts at 421 pixels wide and 215 pixels high and may grow to fill the
        // panel when the dialog is larger.
        certDetailsPanelLayout.setHorizontalGroup(
                                    certDetailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(certDetailsPanelLayout.createSequentialGroup().addContainerGap().addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 421, Short.MAX_VALUE).addContainerGap()));
        certDetailsPanelLayout.setVerticalGroup(
                                    certDetailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(certDetailsPanelLayout.createSequentialGroup().addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 215, Short.MAX_VALUE).addContainerGap()));

        exportButton.setFont(new Font("Tahoma", 0, 10));
        exportButton.setMnemonic(ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("ViewCertificateDialog.export.hotkey").charAt(0));
        exportButton.setText(bundle.getString("ViewCertificateDialog.exportButton.text"));
        exportButton.setName("exportButton");
        exportButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent evt)
            {
                //Let the user choose where to save the certificate
                JFileChooser chooser = new JFileChooser();

                //Add the filter to only show certificate files
                CertFileFilter cf = new CertFileFilter("ViewCertificateDialog.class");
                chooser.addChoosableFileFilter(cf);
                // Turning off the accept-all filter leaves the certificate filter as the only
                // choice in the dialog.
                chooser.setAcceptAllFileFilterUsed(false);
                chooser.showSaveDialog(ViewCertificateDialog.this);
                // Cancelling the chooser leaves the selection null; the exception raised at
                // toString below is caught and logged, and no file is written.
                File filename = chooser.getSelectedFile();

                FileOutputStream fos;
                MessageDialogSuccess mDialog;
                try
                {
                    String cFile = filename.toString();
                    // Searches the whole path, so a dot in a folder name counts: for "certs.v2/a"
                    // the extension is "v2/a", which is not accepted, and ".cer" is appended.
                    int i = cFile.lastIndexOf(".");
                    if ( i == -1 )
                    {
                        // Example: "mycert" becomes "mycert.cer", "mycert.txt" becomes
                        // "mycert.txt.cer", while "mycert.DER" is kept because the comparison
                        // ignores case.
                        cFile = cFile + ".cer";
                    }
                    else
                    {
                        String ext = cFile.substring(i + 1, cFile.length());
                        if ( ext.equalsIgnoreCase("cer") || ext.equalsIgnoreCase("der") )
                        {
                            //Extension already valid, keep the name as it is
                        }
                        else
                        {
                            cFile = cFile + ".cer";
                        }
                    }

                    fos = new FileOutputStream(cFile);
                    // getEncoded returns the DER bytes, so a file written here holds binary DER
                    // whether it ends in .cer or .der.
                    byte[] encodedCert = certificate.getEncoded();
                    fos.write(encodedCert);
                    // The stream is closed only on the success path; if write throws, control goes
                    // straight to the catch block.
                    fos.close();
                    mDialog = new MessageDialogSuccess(owner, "Success", true);
                    // The message reports cFile, the final name including any appended ".cer", not
                    // the name the user typed.
                    mDialog.displaySuccessDialog(mDialog, "<html><b>" + MessageDialogs.COPIED_CERT_TO_FILE + " " + cFile);
                }
                catch ( Exception e )
                {
                    // Every failure, whether from a cancelled chooser, a missing certificate, an
                    // encoding error or an I/O error, ends up only in the debug log, with no
                    // message to the user.
                    KeyToolApp.WriteDebugLog("Error in exportButtonActionPerformed:: " + e.getMessage());
                }
            }
        });
        exportButton.addKeyListener(new KeyAdapter()
        {
            public final void keyReleased(KeyEvent evt)
            {
                int keyCode = evt.getKeyCode();

                if ( keyCode == KeyEvent.VK_ESCAPE )
                {
                    dispose();
                }
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                                    jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addGap(10, 10, 10).addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(certDetailsPanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(versatileLogo, GroupLayout.Alignment.LEADING)).addGap(12, 12, 12)).addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup().addContainerGap(215, Short.MAX_VALUE).addComponent(closeButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(exportButton).addGap(156, 156, 156)));
        // Links the two buttons so they share one width, and they share one height below, keeping
        // the bottom row even.
        jPanel1Layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{closeButton, exportButton});

        jPanel1Layout.setVerticalGroup(
                                    jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addComponent(versatileLogo).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(certDetailsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(closeButton).addComponent(exportButton)).addContainerGap(23, Short.MAX_VALUE)));
        jPanel1Layout.linkSize(SwingConstants.VERTICAL, new Component[]{closeButton, exportButton});
        // Hidden after the layout is built, so the dialog opens with only the close button
        // showing.
        exportButton.setVisible(false);


        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                                    layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        layout.setVerticalGroup(
                                    layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));

        pack();
    }   

    /**
     * Stores the certificate on this instance for export, but places and shows the dialog passed
     * in; positioning reads this instance's parent and size.
     */
    public void displayDialog(JDialog dialog, X509Certificate cert)
    {
        try
        {
            certificate = cert;
            // Caret goes to position 0 after setText so the scroll pane opens at the top of the
            // table rather than at the end of the text.
            jEditorPane1.setText(parseCertificate(cert));
            jEditorPane1.setCaretPosition(0);
            Container c = getParent();

            //Centre over the parent unless running as an applet or the parent is not on screen
            if ( !USeriesApplet.isApplet && c.isShowing() )
            {
                Point p = c.getLocationOnScreen();
                Dimension d = c.getSize();
                Dimension dd = getSize();
                int x, y;
                // Example: parent at x 100 with width 800 and dialog width 450 gives x = 100 +
                // 350/2 = 275; a parent narrower than the dialog aligns the two left edges
                // instead.
                if ( d.width > dd.width )
                {
                    x = p.x + (d.width - dd.width) / 2;
                }
                else
                {
                    x = p.x;
                }
                if ( d.height > dd.height )
                {
                    y = p.y + (d.height - dd.height) / 2;
                }
                else
                {
                    y = p.y;
                }
                dialog.setLocation(x, y);
            }
            else
            {
                dialog.setLocationRelativeTo(this);
            }

            dialog.setAlwaysOnTop(true);

            dialog.setResizable(false);
            // Last step, because on a modal dialog setVisible blocks until the dialog closes.
            dialog.setVisible(true);
        }
        catch ( Exception e )
        {
        }
    }
    
    /**
     * Builds the HTML shown in the pane: a two-column table with the header row from the bundle
     * and one row per certificate field. Any exception is logged, and an empty string is returned
     * so the pane is simply cleared.
     */
    private static String parseCertificate(X509Certificate cert)
    {
        try
        {
            String html = "";
            html += "<html><body bgcolor=\"#CBCBC0\"><font size=\"1\" face=\"Tahoma\"><table border=\"0\" width=\"400\"><tr><th align=\"left\"><font size=\"3\" face=\"Tahoma\">" + fieldNameHeader + "</font></th><th align=\"left\"><font size=\"3\" face=\"Tahoma\">" + fieldValueHeader + "</font></th></tr>";
            String htmlEnd = "</table></font></body></html>";

            String textHtml = "";
            int ca = cert.getBasicConstraints();

            // getKeyUsage returns null when the certificate has no key usage extension, so these
            // lines are skipped in that case.
            boolean bits[] = cert.getKeyUsage();
            if ( bits != null )
            {
                // Indexes 0 to 8 follow the order of the KeyUsage bit string in the X.509 profile,
                // from digitalSignature to decipherOnly.
                textHtml += "<font size=\"3\" face=\"Tahoma\">Digital Signature: " + bits[0] + "</font><br>";
                textHtml += "<font size=\"3\" face=\"Tahoma\">Non Repudiation: " + bits[1] + "</font><br>";
                textHtml += "<font size=\"3\" face=\"Tahoma\">Key Encipherment: " + bits[2] + "</font><br>";
                textHtml += "<font size=\"3\" face=\"Tahoma\">Data Encipherment: " + bits[3] + "</font><br>";
                textHtml += "<font size=\"3\" face=\"Tahoma\">Key Agreement: " + bits[4] + "</font><br>";
                textHtml += "<font size=\"3\" face=\"Tahoma\">Key CertSign: " + bits[5] + "</font><br>";
                textHtml += "<font size=\"3\" face=\"Tahoma\">CRL Sign: " + bits[6] + "</font><br>";
                textHtml += "<font size=\"3\" face=\"Tahoma\">Encipher Only: " + bits[7] + "</font><br>";
                textHtml += "<font size=\"3\" face=\"Tahoma\">Decipher Only: " + bits[8] + "</font>";
            }

            String pubKey = "";
            try
            {
                // For keys whose text has no "modulus:" marker, indexOf gives -1 and substring
                // throws before the assignment, so pubKey keeps the full toString text.
                pubKey = cert.getPublicKey().toString();
                if ( pubKey != null )
                {
                    // Keeps only the text before the modulus, for example the algorithm and key
                    // size line of an RSA key, so the long modulus digits stay out of the table.
                    pubKey = pubKey.substring(0, pubKey.indexOf("modulus:"));
                }
            }
            catch ( Exception e )
            {
            }

            html += "<tr><td width=\"30%\"><font size=\"3\" face=\"Tahoma\">Issued to:</font></td><td><font size=\"3\" face=\"Tahoma\">" + cert.getSubjectDN().toString() + "</font></td></tr>";
            html += "<tr><td width=\"30%\"><font size=\"3\" face=\"Tahoma\">Issued by:</font></td><td><font size=\"3\" face=\"Tahoma\">" + cert.getIssuerDN().toString() + "</font></td></tr>";
            html += "<tr><td width=\"30%\"><font size=\"3\" face=\"Tahoma\">Valid From:</font></td><td><font size=\"3\" face=\"Tahoma\">" + cert.getNotBefore().toString() + "</font></td></tr>";
            html += "<tr><td width=\"30%\"><font size=\"3\" face=\"Tahoma\">Valid To:</font></td><td><font size=\"3\" face=\"Tahoma\">" + cert.getNotAfter().toString() + "</font></td></tr>";
            // Shown in lower-case hex with no leading zeros or separators: serial 255 appears as
            // "ff".
            html += "<tr><td width=\"30%\"><font size=\"3\" face=\"Tahoma\">Serial number:</font></td><td><font size=\"3\" face=\"Tahoma\">" + cert.getSerialNumber().toString(16) + "</font></td></tr>";
            html += "<tr><td width=\"30%\"><font size=\"3\" face=\"Tahoma\">Version:</font></td><td><font size=\"3\" face=\"Tahoma\">" + cert.getVersion() + "</font></td></tr>";
            html += "<tr><td width=\"30%\"><font size=\"3\" face=\"Tahoma\">Public Key:</font></td><td><font size=\"3\" face=\"Tahoma\">" + pubKey + "</font></td></tr>";
            html += "<tr><td width=\"30%\"><font size=\"3\" face=\"Tahoma\">Certificate Type:</font></td><td><font size=\"3\" face=\"Tahoma\">" + cert.getType() + "</font></td></tr>";

            if ( cert.getExtensionValue("2.5.29.14") != null )
            {
                byte[] ev = cert.getExtensionValue("2.5.29.14");
                BigInteger bigint = new BigInteger(ev);
                String hexOut = bigint.toString(16);
                // Pads an odd-length hex string to whole bytes, for example "401" becomes "0401".
                if ( hexOut.length() % 2 != 0 )
                {
                    hexOut = "0" + hexOut;
                }
            }

            if ( cert.getExtensionValue("2.5.29.35") != null )
            {
                byte[] ev = cert.getExtensionValue("2.5.29.35");
                BigInteger bigint = new BigInteger(ev);
                String hexOut = bigint.toString(16);
                if ( hexOut.length() % 2 != 0 )
                {
                    hexOut = "0" + hexOut;
                }
            }

            if ( cert.getExtensionValue("2.5.29.31") != null )
            {
                byte[] ev = cert.getExtensionValue("2.5.29.31");
                String crlText = "";
                for ( int o = 0; o < ev.length; o++ )
                {
                    // Takes the byte's unsigned value, adds 0x100 to force three hex digits and
                    // drops the first, then parses back: byte -1 gives 255 + 256 = 511, "1ff",
                    // "ff", and 255 again.
                    int ddecimal = Integer.parseInt(Integer.toString((ev[ o ] & 0xff) + 0x100 ,16).substring(1), 16);

                    char c = (char) ddecimal;
                    crlText += c;
                }
                crlText.replaceAll("[^\\p{ASCII}]", "");
            }

            // The closing tags are appended after every row, so the body and table markup is
            // balanced whenever no exception occurs.
            html += htmlEnd;
            return html;
        }
        catch ( Exception e )
        {
            KeyToolApp.WriteDebugLog("Error in parseCertificate method: " + e.getMessage());
        }
        return "";
    }
    
    /**
     * Set only by displayDialog and read by the export handler; it stays null until displayDialog
     * is called.
     */
    private X509Certificate   certificate   = null;
    private Frame             owner         = null;
    private JButton           closeButton;
    private JPanel            certDetailsPanel;
    private JPanel            jPanel1;
    private JScrollPane       jScrollPane1;
    private JButton           exportButton;
    private JEditorPane       jEditorPane1;
    private JLabel            versatileLogo;

    /**
     * Loaded once when the class initialises; a missing bundle key throws at that point, before
     * any dialog can be built.
     */
    private static final String fieldNameHeader = ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("ViewCertificateDialog.HTML_FIELD_NAME");
    private static final String fieldValueHeader = ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("ViewCertificateDialog.HTML_VALUE_NAME");
}
