/*
 * Shows a modal or modeless dialog where the user picks a certificate file, by typing a path or
 * browsing, and enters a password when the file needs one. Each key release in the path field and
 * each browse result sorts the path by its extension. That sorting shows or hides the password
 * row, enables or disables Import, and sets pkcs12Selected, which the password field's listener
 * then reads. Import and Enter copy the path and password into public fields and dispose the
 * dialog. displayDialog centres a given dialog over this one's parent and shows it.
 */
package com.obvetec.cms.keytool;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

/**
 *
 *  This class creates the GetCertificateFromFile dialog 
 * 
 */
public class GetCertificateFromFile extends JDialog {
    
    /**
     * Outcome of the dialog, public and set just before dispose(). Escape, the window close box
     * and a mouse click on Cancel all close the dialog without setting IMPORT_BUTTON_CLICKED, so
     * both flags can stay false.
     */
    public boolean CANCEL_BUTTON_CLICKED = false;
    public boolean IMPORT_BUTTON_CLICKED = false; 
    public String CERT_FILE_TO_IMPORT = null;
    public String CERT_PASSWORD = null;
    /**
     * True once the path ends in a .p12 or .pfx extension. The password listener enables Import
     * only while this is set.
     */
    private boolean pkcs12Selected = false;
    private javax.swing.JButton browseButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JPanel certPanel;
    private javax.swing.JLabel fileLabel;
    private javax.swing.JTextField fileTextField;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JButton importButton;
    private javax.swing.JPasswordField passwordField;
    private javax.swing.JLabel passwordLabel;
    /**
     * These two fields are never placed in a layout. They only carry the chosen file name and
     * folder from the file chooser into fileTextField.
     */
    private JTextField fileNameField = new JTextField();
    private JTextField folderField = new JTextField();
            
    /**
     * Creates the dialog
     */
    public GetCertificateFromFile(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // Builds every component and its listeners before the dialog is shown.
        initComponents();
    } // GetCertificateFromFile(java.awt.Frame parent, boolean modal)

    /**
     * Same as the other constructor, but also passes a window title to JDialog.
     */
    public GetCertificateFromFile(java.awt.Frame parent, String title, boolean modal) {
        super(parent, title, modal);
        initComponents();
    } // GetCertificateFromFile(java.awt.Frame parent, String title, boolean modal)
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        // All widgets are created first, because the listeners set up below refer to each other's
        // fields, such as passwordField, importButton and fileTextField.
        mainPanel = new javax.swing.JPanel();
        certPanel = new javax.swing.JPanel();
        fileLabel = new javax.swing.JLabel();
        passwordLabel = new javax.swing.JLabel();
        fileTextField = new javax.swing.JTextField();
        passwordField = new javax.swing.JPasswordField();
        browseButton = new javax.swing.JButton();
        importButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        // Closing the window only disposes it, leaving both result flags at their defaults.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setBackground(new java.awt.Color(0, 0, 0));
        setName("Form"); // NOI18N
        // Escape on the dialog itself closes it. The buttons and fields add their own Escape
        // handlers further down, since key events go to the component that has focus.
        addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                int keyCode = evt.getKeyCode();
                if(keyCode == KeyEvent.VK_ESCAPE) {
                    dispose();
                }
            }
        });

        mainPanel.setBackground(new java.awt.Color(0, 0, 0));
        mainPanel.setName("getCertMainPanel"); // NOI18N

        certPanel.setBackground(new java.awt.Color(160, 160, 160));
        // One resource bundle supplies the border title, label texts and button texts.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle");
        certPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(null, bundle.getString("GetCertificateFromFile.certToImportPanel.border.title"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), new java.awt.Color(255, 255, 255))); // NOI18N
        certPanel.setName("certToImportPanel"); // NOI18N

        fileLabel.setText(bundle.getString("GetCertificateFromFile.fileLabel.text")); // NOI18N
        fileLabel.setName("fileLabel"); // NOI18N

        passwordLabel.setText(bundle.getString("GetCertificateFromFile.passwordLabel.text")); // NOI18N
        passwordLabel.setName("passwordLabel"); // NOI18N

        fileTextField.setFont(new java.awt.Font("Tahoma", 0, 10));
        fileTextField.setName("fileTextField"); // NOI18N
        // Runs after every key release, so the password row and Import state follow the typed path
        // as it changes, not only when Enter is pressed.
        fileTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                int keyCode = evt.getKeyCode();
                if(keyCode == KeyEvent.VK_ESCAPE) {
                    dispose();
                }
                
                //
                // Hide password field if it is not needed
                //
                String text = fileTextField.getText();
                if (text.endsWith(".DER") || text.endsWith(".der") || text.endsWith(".CER") ||
                text.endsWith(".cer") || text.endsWith(".p7b") || text.endsWith(".P7B")) {
                    passwordField.setVisible(false);
                    passwordLabel.setVisible(false);
                    importButton.setEnabled(true);
                } else if (text.endsWith(".P12") || text.endsWith(".p12") ||
                           text.endsWith(".PFX") || text.endsWith(".pfx")) {
                    // A PKCS#12 path, e.g. "user.pfx", shows the password row but keeps Import
                    // disabled until the password listener sees at least one character.
                    passwordField.setVisible(true);
                    passwordLabel.setVisible(true);
                    importButton.setEnabled(false);
                    pkcs12Selected = true;
                } else {
                    // Any other path, including an empty one, shows the password row, clears any
                    // typed password and leaves Import disabled. The password listener never
                    // enables Import here, because pkcs12Selected is false.
                    passwordField.setVisible(true);
                    passwordLabel.setVisible(true);
                    importButton.setEnabled(false);
                    passwordField.setText("");
                    pkcs12Selected = false;
                }
                
                // Enter does the same as clicking Import, but only when the checks above have just
                // enabled it.
                if (keyCode == KeyEvent.VK_ENTER) {
                    if (importButton.isEnabled()) {
                        //
                        // Enter pressed while importButton is enabled
                        //
                        IMPORT_BUTTON_CLICKED = true;
                        CERT_FILE_TO_IMPORT = fileTextField.getText();
                        char passwd[] = passwordField.getPassword();
                        CERT_PASSWORD = new String(passwd);
                        dispose();
                    }
                }
            }
        });

        passwordField.setName("passwordField"); // NOI18N
        // Keeps Import in step with the password. It enables Import when a PKCS#12 file is chosen
        // and the password is non-empty, and disables it whenever the password is empty.
        passwordField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                int keyCode = evt.getKeyCode();
                
                if(keyCode == KeyEvent.VK_ESCAPE) {
                    dispose();
                    // Return so nothing else runs on a dialog that has just been disposed.
                    return;
                }
                
                //
                // Enable importButton if there is some text in the password
                // field, but only if a PKCS#12 file is selected
                //
                if (pkcs12Selected) {
                    // Enabling is checked before the Enter test below. That way, typing the first
                    // character and pressing Enter in the same field imports in one go.
                    char passwd[] = passwordField.getPassword();
                    String password = new String(passwd);
                    if (password.length() > 0) {
                        importButton.setEnabled(true);
                    }
                }
                
                // Enter submits exactly like the Import button, copying the path and password into
                // the public fields.
                if (keyCode == KeyEvent.VK_ENTER) {
                    if (importButton.isEnabled()) {
                        //
                        // Enter pressed while importButton is enabled
                        //
                        IMPORT_BUTTON_CLICKED = true;
                        CERT_FILE_TO_IMPORT = fileTextField.getText();
                        char passwd[] = passwordField.getPassword();
                        CERT_PASSWORD = new String(passwd);
                        dispose();
                    }
                }
                
                //
                // Disable importButton if the password field is empty
                //
                char passwd[] = passwordField.getPassword();

                // Runs last, so deleting every character turns Import off again. This holds
                // whatever file type is selected.
                if (passwd.length == 0) {
                    importButton.setEnabled(false);
                }
            }
        });

        browseButton.setFont(new java.awt.Font("Tahoma", 0, 10));
        // The mnemonic is the first character of the bundle's hotkey string.
        browseButton.setMnemonic(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("GetCertificateFromFileDialog.browse.hotkey").charAt(0));
        browseButton.setText(bundle.getString("GetCertificateFromFile.browseButton.text")); // NOI18N
        browseButton.setName("browseButton"); // NOI18N
        browseButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
            }
        });
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                //
                // Add the CertFileFilter to our JFileChooser
                //
                JFileChooser fc = new JFileChooser();

                // The filter is the chooser's only choice, because the accept-all filter is turned
                // off next.
                fc.addChoosableFileFilter(new CertFileFilter("GetCertificateFromFile.class"));
                fc.setAcceptAllFileFilterUsed(false);

                // The last folder the user browsed to is kept in the user Preferences tree under
                // node "/keytool", key "lastfolder". The chooser opens there on later runs too.
                Preferences prefs = Preferences.userRoot().node("/keytool");
                String lastFolder = prefs.get("lastfolder", null);
                if (lastFolder != null) {
                    fc.setCurrentDirectory(new File(lastFolder));
                }

                // Blocks until the chooser closes, with this dialog as its parent.
                int RET_VAL = fc.showOpenDialog(GetCertificateFromFile.this);
                
                if (RET_VAL == JFileChooser.APPROVE_OPTION) {
                    // The folder is stored for the next browse. The full path is then put together
                    // with the platform's separator, e.g. folder "C:\certs" and name "a.cer" give
                    // "C:\certs\a.cer".
                    fileNameField.setText(fc.getSelectedFile().getName());
                    folderField.setText(fc.getCurrentDirectory().toString());
                    prefs.put("lastfolder", folderField.getText());
                    fileTextField.setText(folderField.getText()+File.separator+fileNameField.getText());
                }

                // Cancelling the chooser clears the path field. The extension check below then
                // hides nothing and disables Import.
                if (RET_VAL == JFileChooser.CANCEL_OPTION) {
                    fileNameField.setText("You pressed cancel");
                    folderField.setText("");
                    fileTextField.setText("");
                }
                //
                // Hide password field if it is not needed
                //
                String text = fileTextField.getText();
                // The same extension rules as the path field's key listener. The chooser writes
                // fileTextField directly and fires no key event, so the check has to run here as
                // well.
                if (text.endsWith(".DER") || text.endsWith(".der") || text.endsWith(".CER") ||
                text.endsWith(".cer") || text.endsWith(".p7b") || text.endsWith(".P7B")) {
                    passwordField.setVisible(false);
                    passwordLabel.setVisible(false);
                    importButton.setEnabled(true);
                } else if (text.endsWith(".P12") || text.endsWith(".p12") ||
                           text.endsWith(".PFX") || text.endsWith(".pfx")) {
                    passwordField.setVisible(true);
                    passwordLabel.setVisible(true);
                    importButton.setEnabled(false);
                    pkcs12Selected = true;
                } else {
                    passwordField.setVisible(true);
                    passwordLabel.setVisible(true);
                    importButton.setEnabled(false);
                    passwordField.setText("");
                    pkcs12Selected = false;
                }
            }
        });
        browseButton.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {                                
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {                
                int keyCode = evt.getKeyCode();

                if(keyCode == KeyEvent.VK_ESCAPE) {
                    dispose();
                }
                
            }
        });

        importButton.setFont(new java.awt.Font("Tahoma", 0, 10));
        // Import starts disabled; only the extension and password checks enable it.
        importButton.setMnemonic(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("GetCertificateFromFileDialog.import.hotkey").charAt(0));
        importButton.setText(bundle.getString("GetCertificateFromFile.importButton.text")); // NOI18N
        importButton.setEnabled(false);
        importButton.setName("importButton"); // NOI18N
        // Copies the path and password into the public result fields, then closes the dialog. For
        // .der, .cer and .p7b files the password is whatever the hidden field still holds.
        importButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                try {
                    IMPORT_BUTTON_CLICKED = true;
                    CERT_FILE_TO_IMPORT = fileTextField.getText();
                    char passwd[] = passwordField.getPassword();
                    CERT_PASSWORD = new String(passwd);
                    dispose();
                } catch (Exception e) {
                    return;
                }
            }
        });
        importButton.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                int keyCode = evt.getKeyCode();

                if(keyCode == KeyEvent.VK_ESCAPE) {
                    dispose();
                }
            }
        });

        cancelButton.setFont(new java.awt.Font("Tahoma", 0, 10));
        cancelButton.setMnemonic(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("GetCertificateFromFileDialog.cancel.hotkey").charAt(0));
        cancelButton.setText(bundle.getString("GetCertificateFromFile.cancelButton.text")); // NOI18N
        cancelButton.setName("cancelButton"); // NOI18N
        // Disposes on a mouse click without setting CANCEL_BUTTON_CLICKED. The action listener
        // below sets the flag for clicks and keyboard activation.
        cancelButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                dispose();
            }
        });
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                try {
                    CANCEL_BUTTON_CLICKED = true;
                    dispose();
                } catch (Exception e) {
                    return;
                }
            }
        });
        cancelButton.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                int keyCode = evt.getKeyCode();

                if(keyCode == KeyEvent.VK_ESCAPE) {
                    dispose();
                }
            }
        });

        // Path label and password label share one left column. The path field grows with the
        // width, while the password field stays at a fixed preferred width of 103.
        javax.swing.GroupLayout certPanelLayout = new javax.swing.GroupLayout(certPanel);
        certPanel.setLayout(certPanelLayout);
        certPanelLayout.setHorizontalGroup(
            certPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(certPanelLayout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(certPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(passwordLabel)
                    .addComponent(fileLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(certPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(certPanelLayout.createSequentialGroup()
                        .addComponent(importButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton)
                        .addContainerGap())
                    .addGroup(certPanelLayout.createSequentialGroup()
                        .addGroup(certPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(passwordField, javax.swing.GroupLayout.PREFERRED_SIZE, 103, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addGroup(certPanelLayout.createSequentialGroup()
                                .addComponent(fileTextField, javax.swing.GroupLayout.DEFAULT_SIZE, 212, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(browseButton, javax.swing.GroupLayout.DEFAULT_SIZE, 67, Short.MAX_VALUE)))
                        .addGap(23, 23, 23)))
            )
        );
        // Import and Cancel are forced to the same width here, and to the same height further
        // down.
        certPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {cancelButton, importButton});
        certPanelLayout.setVerticalGroup(
            certPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(certPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(certPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(certPanelLayout.createSequentialGroup()
                        .addGap(4, 4, 4)
                        .addComponent(fileTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(certPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(fileLabel)
                        .addComponent(browseButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(certPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(passwordLabel)
                    .addComponent(passwordField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(certPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(importButton)
                    .addComponent(cancelButton)))
        );
        certPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {cancelButton, importButton});

        // Pressing a label's mnemonic moves focus to the field it labels, through setLabelFor.
        fileLabel.setDisplayedMnemonic(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("GetCertificateFromFile.filelabel.hotkey").charAt(0));
        fileLabel.setLabelFor(fileTextField);

        passwordLabel.setDisplayedMnemonic(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("GetCertificateFromFile.passwordlabel.hotkey").charAt(0));
        passwordLabel.setLabelFor(passwordField);

        // The grey certificate panel fills the black main panel, inset by container gaps on all
        // four sides.
        javax.swing.GroupLayout mainPanelLayout = new javax.swing.GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(certPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(certPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // Sizes the dialog to the preferred sizes of its layout. displayDialog reads this size
        // when it centres.
        pack();
    }
    
    /**
     * Positions and shows dlg. Any exception, for example from a null parent, ends the method
     * without showing dlg.
     */
    public void displayDialog(JDialog dlg) {
        int x,y;
        Point       window_location = null;
        
        try {
            Container parentContainer = getParent();

            // Centring by screen position is skipped when the USeriesApplet.isApplet flag is set
            // or the parent is not on screen; dlg is then placed relative to this dialog.
            if (USeriesApplet.isApplet == false && parentContainer.isShowing())
            {
                window_location = parentContainer.getLocationOnScreen();
                Dimension    parent_dim = parentContainer.getSize();
                // Note that this dialog's own size, not dlg's, is centred over the parent.
                Dimension    dialog_dim = this.getSize();

                //
                //  Center this dialog over the parent, or align it with the
                //  parent's origin if the parent is smaller
                //
                if (parent_dim.width > dialog_dim.width)
                    x = ((parent_dim.width - dialog_dim.width)/2) + window_location.x;
                else
                    x = window_location.x;

                // Worked case: a parent of 800x600 at (100,50) and a size of 400x200 give x =
                // (800-400)/2+100 = 300 and y = (600-200)/2+50 = 250. When the parent is not
                // larger on an axis, the parent's origin is used on that axis.
                if (parent_dim.height > dialog_dim.height)
                    y = ((parent_dim.height - dialog_dim.height)/2) + window_location.y;
                else
                    y = window_location.y;
                    
                dlg.setLocation(x, y);
            } // if we are not running as an applet
            else
                dlg.setLocationRelativeTo(this);
            // setVisible comes last, so all placement and the always-on-top and non-resizable
            // settings are in place before dlg appears. For a modal dlg, that call blocks until it
            // closes.
            dlg.setAlwaysOnTop(true);
            dlg.setResizable(false);
            dlg.setVisible(true);
        } catch (Exception e) {
            // A failure while positioning or showing is swallowed, and the caller gets no signal.
            return;
        }
    }
    
}
