/*
 * Collects a new PIN for unblocking a card PIN in a Swing dialog and returns it through two public
 * fields. On every key release in either passcode field, both entries and the selected PIN index
 * go to the owning TabPanelUnblockUserPin. That panel returns a '$'-delimited list of OK and
 * FAILED policy results, which are shown as HTML rows in the info pane. The Unblock button is
 * enabled only when no FAILED entry came back. Unblock, or Enter while it is enabled, stores the
 * new PIN in NEW_UNBLOCK_USER_PIN and disposes. Cancel, and Enter while it is disabled, leave that
 * field empty. Callers use displayDialog, which loads the PIN list before showing, then read the
 * fields once the dialog has closed.
 */
package com.obvetec.cms.keytool;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.LayoutStyle;

public class UnblockPasscodeDialog extends javax.swing.JDialog {

    /**
     * Owning panel that runs every policy check and supplies ArrayOfCardPINs; only the
     * four-argument constructor sets it, and the two-argument one leaves it null.
     */
    private TabPanelUnblockUserPin tabPanel = null;
    /**
     * Result read by the caller after the dialog closes. It holds the new PIN as typed when the
     * user confirms. It is empty after Cancel or after Enter while Unblock is disabled. Escape and
     * the window close box leave it unchanged.
     */
    public String NEW_UNBLOCK_USER_PIN = "";
    /**
     * Index of the selected combo box entry at the last key release or Unblock click; it stays -1
     * if neither happened.
     */
    public int CARD_PIN_TYPE = -1;
    /**
     * Wraps the policy results in a table; each result becomes one row, built from a row prefix,
     * fontPrefix, the message text and closing tags.
     */
    private String htmlHeader = "<html>\n<body><table>\n";
    private String htmlFooter = "</table>\n</body>\n</html>";
    /**
     * Row start for a passed rule, drawn with a green marker; failRowPrefix does the same in red
     * for a failed rule.
     */
    private String okRowPrefix = "<tr><td><font face=\"tahoma\" size=\"3\" color=\"green\">&#10004; </font>";
    private String failRowPrefix = "<tr><td><font face=\"tahoma\" size=\"3\" color=\"red\">&#10006; </font>";
    private String fontPrefix = "<font face=\"tahoma\" size=\"2\">";

    /**
     * Creates new form UnblockPasscodeDialog
     */
    public UnblockPasscodeDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    public UnblockPasscodeDialog(java.awt.Frame parent, String title, boolean modal, TabPanelUnblockUserPin panel) {
        super(parent, title, modal);
        this.tabPanel = panel;
        initComponents();
        // Clears the default text that initComponents loaded from the resource bundle, so the
        // policy pane stays empty until the first key release.
        passcodeInfoPane.setText("");
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        contentPanel = new javax.swing.JPanel();
        formPanel = new javax.swing.JPanel();
        unblockPasscodePanel = new javax.swing.JPanel();
        newPasscodeLabel = new javax.swing.JLabel();
        newPasscodeField = new javax.swing.JPasswordField();
        confirmPasscodeLabel = new javax.swing.JLabel();
        confirmPasscodeField = new javax.swing.JPasswordField();
        passcodePolicyPanel = new javax.swing.JPanel();
        passcodeInfoScroll = new javax.swing.JScrollPane();
        passcodeInfoPane = new javax.swing.JEditorPane();
        changePinLabel = new javax.swing.JLabel();
        keyContainerjComboBox1 = new javax.swing.JComboBox();
        versatileLogoLabel = new javax.swing.JLabel();
        uSeriesLogoLabel = new javax.swing.JLabel();
        unblockButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        // Closing the window disposes the dialog without touching NEW_UNBLOCK_USER_PIN, so the
        // caller sees whatever value it held before.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("Form"); // NOI18N

        contentPanel.setBackground(new java.awt.Color(0, 0, 0));
        contentPanel.setName("jPanel1"); // NOI18N

        formPanel.setBackground(new java.awt.Color(160, 160, 160));
        formPanel.setName("jPanel2"); // NOI18N

        unblockPasscodePanel.setBackground(new java.awt.Color(160, 160, 160));
        unblockPasscodePanel.setBorder(javax.swing.BorderFactory.createTitledBorder(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("UnblockPasscodeDialog.unblockPasscodePanel.border.title"))); // NOI18N
        unblockPasscodePanel.setName("unblockPasscodePanel"); // NOI18N

        newPasscodeLabel.setText(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("UnblockPasscodeDialog.newPasscodeLabel.text")); // NOI18N
        newPasscodeLabel.setName("newPasscodeLabel"); // NOI18N

        newPasscodeField.setName("newjPasswordField"); // NOI18N
        newPasscodeField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                newPasscodeFieldActionPerformed(evt);
            }
        });
        // Key releases drive the live policy check, key presses handle Escape and Enter, and the
        // typed handler does nothing.
        newPasscodeField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                newPwdViaKBKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                newPwdViaKBKeyReleased(evt);
            }
            public void keyTyped(java.awt.event.KeyEvent evt) {
                newPwdViaKBKeyTyped(evt);
            }
        });

        confirmPasscodeLabel.setText(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("UnblockPasscodeDialog.confirmPasscodeLabel.text")); // NOI18N
        confirmPasscodeLabel.setName("confirmPasscodeLabel"); // NOI18N

        confirmPasscodeField.setName("confirmjPasswordField"); // NOI18N
        // Same three key events as the new-PIN field, so typing in either field re-runs the check
        // on both values.
        confirmPasscodeField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                confPwdViaKBKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                confPwdViaKBReleased(evt);
            }
            public void keyTyped(java.awt.event.KeyEvent evt) {
                confPwdViaKBKeyTyped(evt);
            }
        });

        passcodePolicyPanel.setBackground(new java.awt.Color(160, 160, 160));
        passcodePolicyPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("UnblockPasscodeDialog.passcodePolicyPanel.border.title"))); // NOI18N
        passcodePolicyPanel.setName("passcodePolicyPanel"); // NOI18N

        passcodeInfoScroll.setName("jScrollPane1"); // NOI18N

        passcodeInfoPane.setBackground(new java.awt.Color(160, 160, 160));
        // The content type comes from the bundle and must be an HTML type for the rows built in
        // the release handlers to render as a table.
        passcodeInfoPane.setContentType(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("UnblockPasscodeDialog.jEditorPane1.contentType")); // NOI18N
        passcodeInfoPane.setEditable(false);
        passcodeInfoPane.setText(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("UnblockPasscodeDialog.jEditorPane1.text")); // NOI18N
        passcodeInfoPane.setName("jEditorPane1"); // NOI18N
        // The pane is read-only, but this listener still lets Escape close the dialog while focus
        // is inside it.
        passcodeInfoPane.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                passcodeInfoPaneKeyPressed(evt);
            }
        });
        passcodeInfoScroll.setViewportView(passcodeInfoPane);
        // Puts the caret at the start so the scroll pane shows the top of the loaded text.
        passcodeInfoPane.setCaretPosition(0);

        GroupLayout passcodePolicyPanelLayout = new GroupLayout(passcodePolicyPanel);
        passcodePolicyPanel.setLayout(passcodePolicyPanelLayout);
        passcodePolicyPanelLayout.setHorizontalGroup(
            passcodePolicyPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(passcodePolicyPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(passcodeInfoScroll, GroupLayout.DEFAULT_SIZE, 334, Short.MAX_VALUE)
                .addContainerGap())
        );
        passcodePolicyPanelLayout.setVerticalGroup(
            passcodePolicyPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(passcodePolicyPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(passcodeInfoScroll, GroupLayout.DEFAULT_SIZE, 89, Short.MAX_VALUE)
                .addContainerGap())
        );

        changePinLabel.setText(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("UnblockPasscodeDialog.changePINKeyContainerUnblock.text")); // NOI18N
        changePinLabel.setName("changePINKeyContainerUnblock"); // NOI18N

        // Single disabled placeholder entry; setKeyContainerUnblockPINComboBox replaces it with
        // the panel's PIN names when the panel has at least one.
        keyContainerjComboBox1.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Primary Card PIN" }));
        keyContainerjComboBox1.setEnabled(false);
        keyContainerjComboBox1.setName("keyContainerjComboBox1"); // NOI18N
        keyContainerjComboBox1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                keyContainerjComboBox1ActionPerformed(evt);
            }
        });

        GroupLayout unblockPasscodePanelLayout = new GroupLayout(unblockPasscodePanel);
        unblockPasscodePanel.setLayout(unblockPasscodePanelLayout);
        unblockPasscodePanelLayout.setHorizontalGroup(
            unblockPasscodePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(unblockPasscodePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(unblockPasscodePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(passcodePolicyPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(unblockPasscodePanelLayout.createSequentialGroup()
                        .addGroup(unblockPasscodePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(confirmPasscodeLabel)
                            .addComponent(newPasscodeLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(unblockPasscodePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(newPasscodeField)
                            .addComponent(confirmPasscodeField, GroupLayout.DEFAULT_SIZE, 82, Short.MAX_VALUE))
                        .addGap(18, 18, 18)
                        .addGroup(unblockPasscodePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(keyContainerjComboBox1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(changePinLabel))))
                .addContainerGap())
        );
        unblockPasscodePanelLayout.setVerticalGroup(
            unblockPasscodePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(unblockPasscodePanelLayout.createSequentialGroup()
                .addGroup(unblockPasscodePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(newPasscodeLabel, GroupLayout.Alignment.TRAILING)
                    .addGroup(GroupLayout.Alignment.TRAILING, unblockPasscodePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(newPasscodeField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(changePinLabel)))
                .addGap(6, 6, 6)
                .addGroup(unblockPasscodePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(confirmPasscodeLabel, GroupLayout.Alignment.TRAILING)
                    .addGroup(GroupLayout.Alignment.TRAILING, unblockPasscodePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(confirmPasscodeField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(keyContainerjComboBox1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(passcodePolicyPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Each mnemonic is the first character of a bundle string, so these bundle values must be
        // non-empty or charAt(0) throws during construction.
        newPasscodeLabel.setDisplayedMnemonic(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("UnblockPasscodeDialog.newPasscodeLabel.hotkey").charAt(0));
        // setLabelFor makes the label's mnemonic move focus to the field it names.
        newPasscodeLabel.setLabelFor(newPasscodeField);

        confirmPasscodeLabel.setDisplayedMnemonic(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("UnblockPasscodeDialog.confirmPasscodeLabel.hotkey").charAt(0));
        confirmPasscodeLabel.setLabelFor(confirmPasscodeField);

        changePinLabel.setDisplayedMnemonic(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("UnblockPasscodeDialog.changePINKeyContainerUnblock.hotkey").charAt(0));
        changePinLabel.setLabelFor(keyContainerjComboBox1);

        GroupLayout formPanelLayout = new GroupLayout(formPanel);
        formPanel.setLayout(formPanelLayout);
        formPanelLayout.setHorizontalGroup(
            formPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(formPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(unblockPasscodePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        formPanelLayout.setVerticalGroup(
            formPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(formPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(unblockPasscodePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        versatileLogoLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/obvetec/cms/keytool/resources/vs.logo.png"))); // NOI18N
        versatileLogoLabel.setName("versatileLogoLabel"); // NOI18N

        uSeriesLogoLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/obvetec/cms/keytool/resources/head1.png"))); // NOI18N
        uSeriesLogoLabel.setName("uSeriesLogoLabel"); // NOI18N

        unblockButton.setFont(new java.awt.Font("Tahoma", 0, 10));
        unblockButton.setMnemonic(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("UnblockPasscodeDialog.unblock.hotkey").charAt(0));
        unblockButton.setText(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("UnblockPasscodeDialog.unblockButton.text")); // NOI18N
        // Starts disabled. Every key release disables it again before checking, and only a check
        // that returns no FAILED entry enables it.
        unblockButton.setEnabled(false);
        unblockButton.setName("unblockButton"); // NOI18N
        unblockButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                unblockButtonActionPerformed(evt);
            }
        });

        cancelButton.setFont(new java.awt.Font("Tahoma", 0, 10));
        cancelButton.setMnemonic(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("UnblockPasscodeDialog.cancel.hotkey").charAt(0));
        cancelButton.setText(java.util.ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle").getString("UnblockPasscodeDialog.cancelButton.text")); // NOI18N
        cancelButton.setName("cancelButton"); // NOI18N
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        GroupLayout contentPanelLayout = new GroupLayout(contentPanel);
        contentPanel.setLayout(contentPanelLayout);
        contentPanelLayout.setHorizontalGroup(
            contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(contentPanelLayout.createSequentialGroup()
                .addGap(166, 166, 166)
                .addComponent(unblockButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cancelButton)
                .addContainerGap(128, Short.MAX_VALUE))
            .addGroup(contentPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(contentPanelLayout.createSequentialGroup()
                        .addComponent(formPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap())
                    .addGroup(contentPanelLayout.createSequentialGroup()
                        .addComponent(versatileLogoLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 34, Short.MAX_VALUE)
                        .addComponent(uSeriesLogoLabel)
                        .addGap(10, 10, 10))))
        );
        contentPanelLayout.setVerticalGroup(
            contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(contentPanelLayout.createSequentialGroup()
                .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(versatileLogoLabel)
                    .addComponent(uSeriesLogoLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(formPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(unblockButton)
                    .addComponent(cancelButton))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(contentPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // Sizes the dialog to the layout's preferred sizes; displayDialog later reads this size
        // for centering.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        // Clears the result so the caller can treat an empty string as no PIN to apply.
        NEW_UNBLOCK_USER_PIN = "";
        this.dispose();
    }//GEN-LAST:event_cancelButtonActionPerformed

    private void unblockButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_unblockButtonActionPerformed
        try {
            // The policy action runs first. If it throws, the catch returns before the PIN is
            // stored, leaving the dialog open and NEW_UNBLOCK_USER_PIN unchanged.
            tabPanel.OnPerformCardAction("pinpolicycheck");
            // Only the new field's text is returned; the confirm field counts only through the
            // policy check, which receives both values.
            NEW_UNBLOCK_USER_PIN = new String(this.newPasscodeField.getPassword());
            CARD_PIN_TYPE = keyContainerjComboBox1.getSelectedIndex();
            this.dispose();
        } catch (Exception e) {
            return;
        }
    }//GEN-LAST:event_unblockButtonActionPerformed

    /**
     * Enter does the same as the Unblock button when the button is enabled: it runs the same
     * policy action and stores the PIN. When the button is disabled, Enter closes the dialog with
     * an empty result. Unlike the button path, CARD_PIN_TYPE is not set here and keeps the value
     * from the last key release.
     */
    private void newPwdViaKBKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_newPwdViaKBKeyPressed
        int keyCode = evt.getKeyCode();
        if (keyCode == java.awt.event.KeyEvent.VK_ESCAPE) {
            this.dispose();
        } else if (keyCode == java.awt.event.KeyEvent.VK_ENTER && unblockButton.isEnabled()) {
            tabPanel.OnPerformCardAction("pinpolicycheck");
            NEW_UNBLOCK_USER_PIN = new String(this.newPasscodeField.getPassword());
            this.dispose();
        } else if (keyCode == KeyEvent.VK_ENTER && !unblockButton.isEnabled()) {
            NEW_UNBLOCK_USER_PIN = "";
            this.dispose();
        }
    }//GEN-LAST:event_newPwdViaKBKeyPressed

    /**
     * Runs on every key release, so the displayed result always reflects the current contents of
     * both fields, not just the one being typed into.
     */
    private void newPwdViaKBKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_newPwdViaKBKeyReleased
        try {
            // Both resets happen before the check, so an exception anywhere below leaves the pane
            // empty and the button disabled.
            passcodeInfoPane.setText("");
            unblockButton.setEnabled(false);
            char[] newPasswordChars = this.newPasscodeField.getPassword();
            char[] confPasswordChars = this.confirmPasscodeField.getPassword();
            String newJPassword = new String(newPasswordChars);
            String confJPassword = new String(confPasswordChars);
            String policyInfo = "";
            String validatepwd = "pinpolicycheck";
            // Read before the call so the check applies to the currently selected PIN entry; this
            // also updates the public result.
            CARD_PIN_TYPE = keyContainerjComboBox1.getSelectedIndex();
            policyInfo = tabPanel.OnPerformCardActionUnblockPin(validatepwd, newJPassword, confJPassword, CARD_PIN_TYPE);
            String failedRows = "";
            String passedRows = "";
            // The regex is a character class, so any run of one or more '$' characters separates
            // elements. For "FAILED$$$Too short$$$OK$$$Has a digit", recs is [FAILED, Too short,
            // OK, Has a digit]. A leading delimiter yields an empty first element, which the
            // length check skips.
            String[] recs = policyInfo.split("[$$$]+");
            boolean isOk = true;
            // Every element is tested as a status, with the element after it taken as its message.
            // In the example above, i=0 adds a red "Too short" row and clears isOk, and i=2 adds a
            // green "Has a digit" row.
            for (int i = 0; i < recs.length; i++) {
                if (recs[i].length() != 0) {
                    if (recs[i].equals("FAILED")) {
                        // A status with no element after it throws ArrayIndexOutOfBoundsException.
                        // The catch swallows it, leaving the pane empty and the button disabled.
                        failedRows = failedRows + failRowPrefix + fontPrefix + recs[i + 1] + "</font></td></tr>";
                        isOk = false;
                    }

                    if (recs[i].equals("OK")) {
                        passedRows = passedRows + okRowPrefix + fontPrefix + recs[i + 1] + "</font></td></tr>";
                    }
                }
            }

            // An all-OK result enables Unblock, and so does an empty one, because "".split yields
            // one empty element that the loop skips. A single FAILED keeps the button disabled.
            if (isOk == true) {
                unblockButton.setEnabled(true);
            }
            // Failed rows are always listed before passed rows, whatever their order in the
            // response.
            passcodeInfoPane.setText(htmlHeader + failedRows + passedRows + htmlFooter);
        } catch (Exception ex) {
            return;
        }
    }//GEN-LAST:event_newPwdViaKBKeyReleased

    private void newPwdViaKBKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_newPwdViaKBKeyTyped
    }//GEN-LAST:event_newPwdViaKBKeyTyped

    private void newPasscodeFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_newPasscodeFieldActionPerformed
    }//GEN-LAST:event_newPasscodeFieldActionPerformed

    private void keyContainerjComboBox1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_keyContainerjComboBox1ActionPerformed
        // When there is a real choice of PINs, a selection change clears both fields and the
        // results and disables Unblock, so a PIN typed for one entry is not carried over to
        // another.
        if (keyContainerjComboBox1.getItemCount() > 1) {
            newPasscodeField.setText("");
            confirmPasscodeField.setText("");
            passcodeInfoPane.setText("");
            unblockButton.setEnabled(false);
        }

    }//GEN-LAST:event_keyContainerjComboBox1ActionPerformed

    /**
     * Same Enter and Escape handling as the new-PIN field, so the user can confirm from either
     * field.
     */
    private void confPwdViaKBKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_confPwdViaKBKeyPressed
        int keyCode = evt.getKeyCode();
        if (keyCode == java.awt.event.KeyEvent.VK_ESCAPE) {
            this.dispose();
        } else if (keyCode == java.awt.event.KeyEvent.VK_ENTER && unblockButton.isEnabled()) {
            tabPanel.OnPerformCardAction("pinpolicycheck");
            NEW_UNBLOCK_USER_PIN = new String(this.newPasscodeField.getPassword());
            this.dispose();
        } else if (keyCode == KeyEvent.VK_ENTER && !unblockButton.isEnabled()) {
            NEW_UNBLOCK_USER_PIN = "";
            this.dispose();
        }
    }//GEN-LAST:event_confPwdViaKBKeyPressed

    /**
     * Same logic as newPwdViaKBKeyReleased, so any change to the parsing or the enabling rule must
     * be made in both.
     */
    private void confPwdViaKBReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_confPwdViaKBReleased

        try {
            passcodeInfoPane.setText("");
            unblockButton.setEnabled(false);
            char[] newPasswordChars = this.newPasscodeField.getPassword();
            char[] confPasswordChars = this.confirmPasscodeField.getPassword();
            String newJPassword = new String(newPasswordChars);
            String confJPassword = new String(confPasswordChars);
            String policyInfo = "";
            String validatepwd = "pinpolicycheck";
            CARD_PIN_TYPE = keyContainerjComboBox1.getSelectedIndex();
            policyInfo = tabPanel.OnPerformCardActionUnblockPin(validatepwd, newJPassword, confJPassword, CARD_PIN_TYPE);
            String failedRows = "";
            String passedRows = "";
            // Same '$'-run split as the new-field handler, giving alternating status and message
            // elements.
            String[] recs = policyInfo.split("[$$$]+");
            boolean isOk = true;
            for (int i = 0; i < recs.length; i++) {
                if (recs[i].length() != 0) {
                    if (recs[i].equals("FAILED")) {
                        failedRows = failedRows + failRowPrefix + fontPrefix + recs[i + 1] + "</font></td></tr>";
                        isOk = false;
                    }

                    if (recs[i].equals("OK")) {
                        passedRows = passedRows + okRowPrefix + fontPrefix + recs[i + 1] + "</font></td></tr>";
                    }
                }
            }

            if (isOk == true) {
                unblockButton.setEnabled(true);
            }
            passcodeInfoPane.setText(htmlHeader + failedRows + passedRows + htmlFooter);
        } catch (Exception ex) {
            return;
        }

    }//GEN-LAST:event_confPwdViaKBReleased

    private void confPwdViaKBKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_confPwdViaKBKeyTyped
    }//GEN-LAST:event_confPwdViaKBKeyTyped

    /**
     * Escape closes the dialog from the read-only pane, leaving the result unchanged.
     */
    private void passcodeInfoPaneKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_passcodeInfoPaneKeyPressed
        int keyCode = evt.getKeyCode();
        if (keyCode == java.awt.event.KeyEvent.VK_ESCAPE) {
            this.dispose();
        }
    }//GEN-LAST:event_passcodeInfoPaneKeyPressed

    /**
     * Shows the dialog passed as the argument, not necessarily this one, after loading the PIN
     * list into this dialog's combo box. Outside applet mode it centres the argument over this
     * dialog's parent. If the parent is smaller in a dimension, the parent's corner coordinate is
     * used for that axis. For example, a parent at x 100 and width 800 with a 400-wide dialog
     * gives x = (800-400)/2 + 100 = 300. In applet mode, or with the parent not on screen, the
     * argument is placed relative to this dialog instead. Any exception is swallowed and the
     * dialog is not shown.
     */
    public void displayDialog(JDialog dialog) {
        try {
            Container parentPanel = getParent();
            setKeyContainerUnblockPINComboBox();
            // In applet mode the manual positioning and the parent's setVisible call are skipped,
            // and the else branch places the dialog.
            if (!USeriesApplet.isApplet && parentPanel.isShowing()) {
                Point location = parentPanel.getLocationOnScreen();
                Dimension parentSize = parentPanel.getSize();
                Dimension childSize = this.getSize();
                int x, y;
                if (parentSize.width > childSize.width) {
                    x = (parentSize.width - childSize.width) / 2 + location.x;
                } else {
                    x = location.x;
                }
                if (parentSize.height > childSize.height) {
                    y = (parentSize.height - childSize.height) / 2 + location.y;
                } else {
                    y = location.y;
                }
                dialog.setLocation(x, y);
                parentPanel.setVisible(true);
            } else {
                dialog.setLocationRelativeTo(this);
            }
            dialog.setAlwaysOnTop(true);
            dialog.setResizable(false);
            // For a modal dialog this call blocks until the dialog is disposed, so the result
            // fields are final once displayDialog returns.
            dialog.setVisible(true);
        } catch (Exception e) {
        }

    }

    /**
     * Fills the combo box from tabPanel.ArrayOfCardPINs. A single entry is shown selected and
     * locked. With several entries, items are added up to the first null, so [A, null, C] shows
     * only A. An empty array leaves the placeholder entry. Errors such as a null array are logged
     * rather than thrown.
     */
    public void setKeyContainerUnblockPINComboBox() {
        try {
            int arrayLength = this.tabPanel.ArrayOfCardPINs.length;
            if (arrayLength == 1) {
                keyContainerjComboBox1.removeAllItems();
                keyContainerjComboBox1.addItem(this.tabPanel.ArrayOfCardPINs[0]);
                keyContainerjComboBox1.setSelectedItem(this.tabPanel.ArrayOfCardPINs[0]);
                keyContainerjComboBox1.setEnabled(false);
            } else if (arrayLength > 1) {
                keyContainerjComboBox1.removeAllItems();
                keyContainerjComboBox1.setEnabled(true);
                for (int i = 0; i < tabPanel.ArrayOfCardPINs.length; i++) {
                    if (tabPanel.ArrayOfCardPINs[i] != null) {
                        keyContainerjComboBox1.addItem(this.tabPanel.ArrayOfCardPINs[i]);
                    } else {
                        break;
                    }
                }
                // Covers arrays such as [A, null], which are longer than one but contain a single
                // usable entry; the box is locked as in the one-entry case.
                if (keyContainerjComboBox1.getItemCount() == 1) {
                    keyContainerjComboBox1.setEnabled(false);
                }
            }
        } catch (Exception e) {
            KeyToolApp.WriteDebugLog("Error encountered in method setKeyContainerUnblockPINComboBox()::: " + e.getMessage());
        }

    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel changePinLabel;
    private javax.swing.JLabel confirmPasscodeLabel;
    private javax.swing.JPasswordField confirmPasscodeField;
    private javax.swing.JEditorPane passcodeInfoPane;
    private javax.swing.JPanel contentPanel;
    private javax.swing.JPanel formPanel;
    private javax.swing.JScrollPane passcodeInfoScroll;
    /**
     * Public so other classes can read or replace the PIN list; its selected index becomes
     * CARD_PIN_TYPE.
     */
    public javax.swing.JComboBox keyContainerjComboBox1;
    private javax.swing.JLabel newPasscodeLabel;
    private javax.swing.JPasswordField newPasscodeField;
    private javax.swing.JPanel passcodePolicyPanel;
    private javax.swing.JLabel uSeriesLogoLabel;
    private javax.swing.JButton unblockButton;
    private javax.swing.JPanel unblockPasscodePanel;
    private javax.swing.JLabel versatileLogoLabel;
    // End of variables declaration//GEN-END:variables
}
