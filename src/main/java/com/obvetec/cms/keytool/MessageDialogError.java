/*
 * Shows a fixed-layout error dialog: a black panel with an exclamation icon, a white message label
 * and an image OK button. Callers build it, then call displayErrorDialog, which places the given
 * dialog, writes the text into this instance's messageLabel, sizes it to 380x150 and shows it. The
 * inner navigationListener swaps the OK icon between the standard and hover images as the mouse
 * enters and leaves it. The OK action disposes the dialog. Both constructors differ only in the
 * owner type and run initComponents, so every field is set before any method can use it.
 */
package com.obvetec.cms.keytool;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.ResourceMap;

/**
 * Dialog used to display error messages to the end user.
 */
public class MessageDialogError extends javax.swing.JDialog {

    /**
     * Creates the dialog owned by a frame; getParent later returns that frame, which
     * displayErrorDialog uses for centring.
     */
    public MessageDialogError(java.awt.Frame parent, String title, boolean modal) {
        super(parent, title, modal);
        initComponents();
    }

    public MessageDialogError(java.awt.Dialog parent, String title, boolean modal) {
        super(parent, title, modal);
        initComponents();
    }

    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        iconLabel = new javax.swing.JLabel();
        okButton = new javax.swing.JButton();
        messageLabel = new javax.swing.JLabel();

        // Closing from the title bar disposes the window, which is the same result as pressing OK.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setAlwaysOnTop(true);
        setName("Form");
        setResizable(false);
        // A CardLayout holding the single card added at the end makes mainPanel fill the whole
        // content pane.
        getContentPane().setLayout(new java.awt.CardLayout());

        mainPanel.setBackground(new java.awt.Color(0, 0, 0));
        mainPanel.setName("jPanel1");
        // Because a preferred size is set, pack() sizes the panel to 450x300 rather than from the
        // GroupLayout; displayErrorDialog later resizes the window to 380x150.
        mainPanel.setPreferredSize(new java.awt.Dimension(450, 300));

        iconLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/obvetec/cms/keytool/resources/Explanationmark.png")));
        iconLabel.setName("jLabel1");

        okButton.setBackground(new java.awt.Color(0, 0, 0));
        okButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/obvetec/cms/keytool/resources/Ok1Btn_Std.png")));
        okButton.setBorderPainted(false);
        okButton.setName("jButton1");
        // Hover handling lives in navigationListener, while clicks go to the separate action
        // listener below.
        okButton.addMouseListener(new navigationListener());
        okButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {
                okButtonActionPerformed(e);
            }
        });

        messageLabel.setFont(new java.awt.Font("Tahoma", 0, 10));
        messageLabel.setForeground(new java.awt.Color(255, 255, 255));
        messageLabel.setName("jLabel2");

        GroupLayout jPanel1Layout = new GroupLayout(mainPanel);
        mainPanel.setLayout(jPanel1Layout);
        // Horizontally the icon sits on the left, then a column holds the message label (preferred
        // width 254, free to grow) above the OK button, which is pushed 49 pixels right and fixed
        // at 90 wide.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addComponent(iconLabel).addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(messageLabel, GroupLayout.DEFAULT_SIZE, 254, Short.MAX_VALUE)).addGroup(jPanel1Layout.createSequentialGroup().addGap(49, 49, 49).addComponent(okButton, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))).addContainerGap()));
        // Vertically the message label is fixed at 72 high with the 39-high button under it, the
        // icon sits alongside at the top, and spare height goes below.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addComponent(messageLabel, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(okButton, GroupLayout.PREFERRED_SIZE, 39, GroupLayout.PREFERRED_SIZE)).addComponent(iconLabel)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        getContentPane().add(mainPanel, "card2");

        pack();
    }

    /**
     * Swaps the OK button icon when the mouse enters or leaves it.
     */
    private class navigationListener extends MouseAdapter {

        /**
         * Shows the hover image on the OK button, acting only when the event comes from okButton.
         */
        @Override
        public final void mouseEntered(MouseEvent me) {

            ApplicationContext app = Application.getInstance(KeyToolApp.class).getContext();
            ResourceMap resourceMap = app.getResourceMap(MessageDialogError.class);

            if (me.getSource().equals(okButton)) {

                okButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/obvetec/cms/keytool/resources/Ok1Btn_Over.png")));

            }
        }

        /**
         * Restores the standard OK image, the same one set in initComponents, when the pointer
         * leaves.
         */
        @Override
        public final void mouseExited(MouseEvent me) {

            ApplicationContext app = Application.getInstance(KeyToolApp.class).getContext();
            ResourceMap resourceMap = app.getResourceMap(MessageDialogError.class);

            if (me.getSource().equals(okButton)) {

                okButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/obvetec/cms/keytool/resources/Ok1Btn_Std.png")));

            }
        }
    }

    /**
     * Disposes the dialog, which also ends a modal setVisible(true) call that is waiting on it.
     */
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        MessageDialogError.this.dispose();

    }

    /**
     * Display error dialog to end user.
     * @param messageDialog the dialog to show
     * @param messageToBeDisplayed the message text to show
     */
    public void displayErrorDialog(JDialog messageDialog, String messageToBeDisplayed) {

        try {
            // For a dialog the parent is its owner window, the frame or dialog passed to the
            // constructor.
            Container objParent = this.getParent();

            // Centring on the owner is done only when USeriesApplet.isApplet is false and the
            // owner is on screen.
            if (!(USeriesApplet.isApplet) && objParent.isShowing()) {
                Point ptParentTopLeft = objParent.getLocationOnScreen();
                Dimension dmParent = objParent.getSize();
                Dimension dmDlg = this.getSize();
                // Centres on the owner when it is wider than this dialog and otherwise aligns the
                // left edges; for example, an owner 800 wide at x=100 with a dialog 450 wide gives
                // x = (800-450)/2+100 = 275.
                int x = dmParent.width > dmDlg.width ? (dmParent.width - dmDlg.width) / 2 + ptParentTopLeft.x : ptParentTopLeft.x;
                // Same rule vertically: an owner 600 high at y=50 with a dialog 300 high gives y =
                // (600-300)/2+50 = 200.
                int y = dmParent.height > dmDlg.height ? (dmParent.height - dmDlg.height) / 2 + ptParentTopLeft.y : ptParentTopLeft.y;
                messageDialog.setLocation(x, y);
            }
            else
                // Otherwise messageDialog is placed relative to this dialog.
                messageDialog.setLocationRelativeTo(this);

            messageDialog.setAlwaysOnTop(true);
            // The text always goes into this instance's label, whichever dialog is passed in.
            messageLabel.setText(messageToBeDisplayed);
            // The fixed 380x150 size is applied after positioning, so the placement above was
            // worked out from the size the dialog had before.
            messageDialog.setSize(380, 150);
            // For a modal dialog this call blocks until OK or the close box disposes it. An
            // exception anywhere above ends the method in the empty catch without showing
            // anything.
            messageDialog.setVisible(true);

        } catch (Exception ex) {
        }

    }

    /**
     * These components are built in initComponents; messageLabel is rewritten on every
     * displayErrorDialog call.
     */
    private javax.swing.JButton okButton;
    private javax.swing.JLabel iconLabel;
    private javax.swing.JLabel messageLabel;
    private javax.swing.JPanel mainPanel;
}
