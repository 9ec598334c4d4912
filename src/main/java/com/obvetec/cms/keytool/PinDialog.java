/*
 * Asks the user for a PIN and hands the result back through public fields rather than a return
 * value. OK stays disabled until the password field holds a character; OK and Enter in the field
 * both copy the typed PIN into PIN_PASSWORD and dispose the dialog. Cancel sets
 * CANCEL_BUTTON_CLICKED and disposes, while Escape in the field, the message area or either button
 * only disposes. A caller shows the dialog with displayDialog and, once a modal setVisible
 * returns, reads PIN_PASSWORD and CANCEL_BUTTON_CLICKED to tell these outcomes apart.
 * messageContent is public, so callers may change the prompt text.
 */
package com.obvetec.cms.keytool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

public class PinDialog extends javax.swing.JDialog {

    private javax.swing.JButton okButton;
    private javax.swing.JLabel padlockIcon;
    private javax.swing.JLabel pinLabel;
    private javax.swing.JPanel mainPanel;
    /**
     * Read-only prompt text shown beside the padlock; its default comes from the bundle entry
     * PinDialog.messageContent.text.
     */
    public javax.swing.JTextArea messageContent;
    private javax.swing.JScrollPane messageContentPane;
    /**
     * Stays null unless OK or Enter fires, so after Escape, Cancel or the close box it is still
     * null. Enter on an empty field leaves it as an empty string.
     */
    public String PIN_PASSWORD = null;
    /**
     * Only the Cancel button sets this to true, so it separates Cancel from Escape or closing the
     * window, which both leave it false.
     */
    public boolean CANCEL_BUTTON_CLICKED = false;
    private javax.swing.JPasswordField pinPasswordField;
    private javax.swing.JButton cancelButton;

    /**
     * Dialog without a title; both constructors build the full UI before returning.
     */
    public PinDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    public PinDialog(java.awt.Frame parent, String title, boolean isModal) {
        super(parent, title, isModal);
        initComponents();

    }

    private void initComponents() {
        mainPanel = new javax.swing.JPanel();
        padlockIcon = new javax.swing.JLabel();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        pinLabel = new javax.swing.JLabel();
        messageContentPane = new javax.swing.JScrollPane();
        messageContent = new javax.swing.JTextArea();
        pinPasswordField = new javax.swing.JPasswordField();


        // The close box disposes the dialog without touching PIN_PASSWORD or
        // CANCEL_BUTTON_CLICKED.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("Form");

        mainPanel.setBackground(new java.awt.Color(0, 0, 0));
        mainPanel.setName("mainPanel");

        padlockIcon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/obvetec/cms/keytool/resources/pin_lock.png")));
        padlockIcon.setName("padlockIcon");

        okButton.setFont(new java.awt.Font("Tahoma", 0, 10));
        // The first character of the bundle entry becomes the Alt mnemonic, and the button text
        // comes from the same bundle.
        okButton.setMnemonic(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("PinDialog.ok.hotkey").charAt(0));
        okButton.setText(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("PinDialog.okButton.text"));

        // OK starts disabled, and pinPasswordFieldKeyReleased enables it once the field is
        // non-empty.
        okButton.setEnabled(false);
        okButton.setName("okButton");
        okButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {
                okButtonActionPerformed(e);
            }
        });
        // Escape while OK has focus closes the dialog like Cancel does, but without setting the
        // cancel flag.
        okButton.addKeyListener(new java.awt.event.KeyAdapter() {

            public void keyReleased(java.awt.event.KeyEvent evt) {
                okButtonKeyReleased(evt);
            }
        });

        cancelButton.setFont(new java.awt.Font("Tahoma", 0, 10));
        cancelButton.setMnemonic(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("PinDialog.cancel.hotkey").charAt(0));
        cancelButton.setText(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("PinDialog.cancelButton.text"));
        cancelButton.setName("cancelButton");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // The flag is set before dispose, so it is already true when a modal setVisible
                // returns to the caller.
                CANCEL_BUTTON_CLICKED = true;
                dispose();
            }
        });

        cancelButton.addKeyListener(new java.awt.event.KeyAdapter() {

            public void keyReleased(java.awt.event.KeyEvent evt) {
                cancelButtonKeyReleased(evt);
            }
        });

        pinLabel.setForeground(new java.awt.Color(255, 255, 255));
        pinLabel.setText(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("PinDialog.pinLabel.text")); // NOI18N
        pinLabel.setName("pinLabel");

        messageContentPane.setBorder(null);
        messageContentPane.setName("messageContentPane");

        // A black, non-editable, borderless area with white text, so the multi-line prompt reads
        // like a label on the black panel.
        messageContent.setBackground(new java.awt.Color(0, 0, 0));
        messageContent.setColumns(20);
        messageContent.setEditable(false);
        messageContent.setFont(new java.awt.Font("Tahoma", 0, 11));
        messageContent.setForeground(new java.awt.Color(255, 255, 255));
        messageContent.setRows(5);
        messageContent.setText(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("PinDialog.messageContent.text"));
        messageContent.setBorder(null);
        messageContent.setName("messageContent");
        // Focus can land on the read-only area, so it also listens for Escape.
        messageContent.addKeyListener(new java.awt.event.KeyAdapter() {

            public void keyReleased(java.awt.event.KeyEvent evt) {
                messageContentKeyReleased(evt);
            }
        });
        messageContentPane.setViewportView(messageContent);

        pinPasswordField.setName("pinPasswordField");
        // Every key release in the field re-checks Escape and Enter and updates the OK button
        // state.
        pinPasswordField.addKeyListener(new java.awt.event.KeyAdapter() {

            public void keyReleased(java.awt.event.KeyEvent evt) {
                pinPasswordFieldKeyReleased(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(mainPanel);
        mainPanel.setLayout(jPanel1Layout);
        // Horizontally: the padlock, then a column holding the PIN label followed by either the
        // OK/Cancel row or the field (preferred 156, growable) plus a fixed 71-pixel gap, with the
        // message pane (preferred 264, growable) spanning the column.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(padlockIcon)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
            .addComponent(pinLabel)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
            .addComponent(okButton, GroupLayout.DEFAULT_SIZE, 67, Short.MAX_VALUE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(cancelButton))
            .addGroup(jPanel1Layout.createSequentialGroup()
            .addComponent(pinPasswordField, GroupLayout.DEFAULT_SIZE, 156, Short.MAX_VALUE)
            .addGap(71, 71, 71)))
            .addGap(10, 10, 10))
            .addGroup(jPanel1Layout.createSequentialGroup()
            .addComponent(messageContentPane, GroupLayout.DEFAULT_SIZE, 264, Short.MAX_VALUE)
            .addContainerGap()))));
        // linkSize gives OK and Cancel the same width, taken from the wider of the two.
        jPanel1Layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {cancelButton, okButton});

        // Vertically: the padlock and message pane (preferred 90 high) share the top row, then
        // come the label and field aligned on their bottoms, then the buttons on a common
        // baseline, then a fixed 50-pixel bottom gap.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(padlockIcon)
            .addComponent(messageContentPane, GroupLayout.DEFAULT_SIZE, 90, Short.MAX_VALUE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
            .addComponent(pinLabel)
            .addComponent(pinPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(okButton)
            .addComponent(cancelButton))
            .addGap(50, 50, 50)));

        // The content pane holds mainPanel at its preferred width and lets it stretch in height.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));

        // pack sizes the window from these layouts, and displayDialog does not resize it
        // afterwards.
        pack();
    }

    /**
     * Closes the dialog if the Escape key is pressed.
     *
     * @param evt the key event
     */
    private void messageContentKeyReleased(java.awt.event.KeyEvent evt) {

        int iKeyCode = evt.getKeyCode();
        if (iKeyCode == KeyEvent.VK_ESCAPE) {
            PinDialog.this.dispose();
        }
    }

    /**
     * Escape on the focused Cancel button closes without setting CANCEL_BUTTON_CLICKED, so the
     * caller sees a dismissal rather than a cancel.
     */
    private void cancelButtonKeyReleased(java.awt.event.KeyEvent evt) {
        int iKeyCode = evt.getKeyCode();
        if (iKeyCode == KeyEvent.VK_ESCAPE) {
            PinDialog.this.dispose();
        }
    }

    /**
     * Escape on the focused OK button closes without storing the PIN.
     */
    private void okButtonKeyReleased(java.awt.event.KeyEvent evt) {
        int iKeyCode = evt.getKeyCode();
        if (iKeyCode == KeyEvent.VK_ESCAPE) {
            PinDialog.this.dispose();
        }
    }

    /**
     * Stores the entered PIN and closes the dialog when the OK button is triggered.
     *
     * @param evt the action event
     */
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {



        // getPassword returns the field's characters; they are turned into a String in the public
        // field that the caller reads after the dialog closes.
        PIN_PASSWORD = new String(pinPasswordField.getPassword());

        // Disposing ends a modal setVisible in displayDialog and returns control to whoever showed
        // the dialog.
        PinDialog.this.dispose();


    }

    /**
     * Method to display the dialog to accept input of the PIN.
     *
     * @param pinDialog the dialog to show
     */
    public void displayDialog(JDialog pinDialog) {
        try {
            // The owner frame passed to the constructor is what the dialog is centred on.
            Container objParent = this.getParent();
            // Centring on the owner runs only when USeriesApplet.isApplet is false and the owner
            // is on screen; otherwise the dialog is placed relative to this one.
            if (!(USeriesApplet.isApplet) && objParent.isShowing())
            {
                Point ptParentTopLeft = objParent.getLocationOnScreen();
                Dimension dmParent = objParent.getSize();
                Dimension dmDlg = this.getSize();
                // Centres on the owner when it is larger and otherwise aligns with its top-left
                // corner; for example, an owner 800x600 at (100,50) with a 300x200 dialog gives x
                // = (800-300)/2+100 = 350 and y = (600-200)/2+50 = 250.
                int x = dmParent.width > dmDlg.width ? (dmParent.width - dmDlg.width) / 2 + ptParentTopLeft.x : ptParentTopLeft.x;
                int y = dmParent.height > dmDlg.height ? (dmParent.height - dmDlg.height) / 2 + ptParentTopLeft.y : ptParentTopLeft.y;
                pinDialog.setLocation(x, y);
            }
            else
                pinDialog.setLocationRelativeTo(this);

            // os.name is lowercased so the match ignores case; a value such as Linux becomes
            // linux, finds no "windows", and the prompt font drops from 11 to 10 points.
            String osNameValue = System.getProperty("os.name").toLowerCase();
            boolean isWinOS = false;
            if (osNameValue.indexOf("windows") >= 0) {
                isWinOS = true;
            }
            if (!isWinOS) {
                messageContent.setFont(new java.awt.Font("Tahoma", 0, 10));
            }

            pinDialog.setAlwaysOnTop(true);

            // Resizing is turned off only at show time, so a dialog built but shown some other way
            // stays resizable.
            pinDialog.setResizable(false);
            // Focus is requested on the PIN field before showing, so typing goes into it.
            pinPasswordField.requestFocus();
            // When the dialog is modal, this call blocks until one of the close paths disposes it.
            // An exception before this line is swallowed and the dialog is never shown.
            pinDialog.setVisible(true);


        } catch (Exception ex) {
        }
    }

    /**
     * Method to take the input in the pin field and if length is zero disable
     * ok button, trigger ok button if ENTER is pressed, close on Escape
     *
     * @param evt the key event
     */
    private void pinPasswordFieldKeyReleased(java.awt.event.KeyEvent evt) {
        // Escape disposes the dialog but the method keeps running, so the enable check below still
        // executes.
        int iKeyCode = evt.getKeyCode();
        if (iKeyCode == KeyEvent.VK_ESCAPE) {
            PinDialog.this.dispose();
        }
        // Enter stores the PIN even when the field is empty, giving an empty string, because this
        // path does not look at the OK button state.
        if (iKeyCode == KeyEvent.VK_ENTER) {
            PIN_PASSWORD = new String(pinPasswordField.getPassword());

            PinDialog.this.dispose();
        }
        // OK is enabled from the field's length after each key release; for example, typing one
        // digit enables it and deleting that digit with Backspace disables it again.
        if ((pinPasswordField.getPassword()).length > 0) {
            okButton.setEnabled(true);
        } else {
            okButton.setEnabled(false);
        }
    }
}
