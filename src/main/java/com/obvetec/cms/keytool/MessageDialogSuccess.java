/*
 * Shows a success dialog whose colours, fonts, icons and default texts come from this class's
 * resource map, under keys named after each component. displaySuccessDialog places the given
 * dialog, puts the message into this instance's messageLabel, sizes it to 380x150 and shows it.
 * Hovering over OK swaps its image through okButtonMouseEntered and okButtonMouseExited, and
 * pressing OK disposes the dialog. initComponents runs from the only constructor, so every field
 * is set before use.
 */
package com.obvetec.cms.keytool;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.LayoutStyle;

public class MessageDialogSuccess extends javax.swing.JDialog {

    /**
     * Builds the whole UI before returning; the title and modality go straight to JDialog.
     */
    public MessageDialogSuccess(java.awt.Frame parent, String title, boolean modal) {
        super(parent, title, modal);
        initComponents();
    }

    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        iconLabel = new javax.swing.JLabel();
        okButton = new javax.swing.JButton();
        messageLabel = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setAlwaysOnTop(true);
        setName("Form");
        setResizable(false);
        getContentPane().setLayout(new java.awt.CardLayout());

        // The resource map is keyed to MessageDialogSuccess, and each key prefix below matches the
        // name given to the component it styles, for example jButton1 for okButton.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(KeyToolApp.class).getContext().getResourceMap(MessageDialogSuccess.class);
        mainPanel.setBackground(resourceMap.getColor("jPanel1.background")); // NOI18N
        // A one-pixel empty border keeps the content off the window edge.
        mainPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        mainPanel.setName("jPanel1");
        mainPanel.setPreferredSize(new java.awt.Dimension(450, 300));

        iconLabel.setIcon(resourceMap.getIcon("jLabel1.icon")); // NOI18N
        iconLabel.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        iconLabel.setName("jLabel1");

        okButton.setBackground(resourceMap.getColor("jButton1.background")); // NOI18N
        okButton.setFont(resourceMap.getFont("jButton1.font")); // NOI18N
        okButton.setIcon(resourceMap.getIcon("jButton1.icon")); // NOI18N
        okButton.setText(resourceMap.getString("jButton1.text")); // NOI18N
        okButton.setBorderPainted(false);
        okButton.setName("jButton1");
        // Hover swaps go to the two private handlers below, while the click goes to
        // okButtonActionPerformed.
        okButton.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mouseExited(java.awt.event.MouseEvent evt) {
                okButtonMouseExited(evt);
            }

            public void mouseEntered(java.awt.event.MouseEvent evt) {
                okButtonMouseEntered(evt);
            }
        });
        okButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {
                okButtonActionPerformed(e);
            }
        });

        messageLabel.setFont(resourceMap.getFont("jLabel2.font")); // NOI18N
        messageLabel.setForeground(resourceMap.getColor("jLabel2.foreground")); // NOI18N
        messageLabel.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        messageLabel.setName("jLabel2");

        GroupLayout jPanel1Layout = new GroupLayout(mainPanel);
        mainPanel.setLayout(jPanel1Layout);
        // The icon is on the left, then a column holds the message label (preferred width 278,
        // free to grow) above the OK button, which is shifted 53 pixels right and fixed at 90
        // wide.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addComponent(iconLabel).addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(messageLabel, GroupLayout.DEFAULT_SIZE, 278, Short.MAX_VALUE)).addGroup(jPanel1Layout.createSequentialGroup().addGap(53, 53, 53).addComponent(okButton, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))).addContainerGap()));
        // The message label is fixed at 74 high, followed by an unrelated-size gap and then the
        // 39-high button, with the icon top-aligned beside them.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(iconLabel).addGroup(jPanel1Layout.createSequentialGroup().addComponent(messageLabel, GroupLayout.PREFERRED_SIZE, 74, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(okButton, GroupLayout.PREFERRED_SIZE, 39, GroupLayout.PREFERRED_SIZE))).addContainerGap()));

        getContentPane().add(mainPanel, "card2");

        pack();
    }

    /**
     * Sets the hover image on OK each time the pointer enters it, loading the icon from the class
     * path on every event.
     */
    private void okButtonMouseEntered(java.awt.event.MouseEvent me) {

        okButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/obvetec/cms/keytool/resources/Ok1Btn_Over.png")));
    }

    /**
     * Puts back the standard OK image when the pointer leaves.
     */
    private void okButtonMouseExited(java.awt.event.MouseEvent me) {

        okButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/obvetec/cms/keytool/resources/Ok1Btn_Std.png")));
    }

    /**
     * Disposes the dialog, which releases a caller blocked in a modal setVisible(true).
     */
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        MessageDialogSuccess.this.dispose();

    }

    /**
     * Centres on the owner only outside applet mode and with the owner on screen, else places the
     * dialog relative to this one, then gives it the text and a 380x150 size, and makes it
     * visible. For example, an owner at (100,50) sized 800x600 with a 450x300 dialog gives
     * (275,200), and an owner narrower than the dialog keeps the owner's left x. Any exception before setVisible leaves the dialog hidden,
     * because the catch is empty.
     */
    public void displaySuccessDialog(JDialog messageDialog, String messageToBeDisplayed) {
        try {
            Container objParent = this.getParent();
            if (!(USeriesApplet.isApplet) && objParent.isShowing())
            {
                Point ptParentTopLeft = objParent.getLocationOnScreen();
                Dimension dmParent = objParent.getSize();
                Dimension dmDlg = this.getSize();
                int x = dmParent.width > dmDlg.width ? (dmParent.width - dmDlg.width) / 2 + ptParentTopLeft.x : ptParentTopLeft.x;
                int y = dmParent.height > dmDlg.height ? (dmParent.height - dmDlg.height) / 2 + ptParentTopLeft.y : ptParentTopLeft.y;
                messageDialog.setLocation(x, y);
            }
            else
                messageDialog.setLocationRelativeTo(this);
            messageDialog.setAlwaysOnTop(true);
            // The text goes into this instance's label regardless of which dialog is passed.
            messageLabel.setText(messageToBeDisplayed);
            messageDialog.setSize(380, 150);
            messageDialog.setVisible(true);
        } catch (Exception ex) {
        }

    }

    /**
     * These components are created in initComponents; messageLabel is replaced on each
     * displaySuccessDialog call.
     */
    private javax.swing.JButton okButton;
    private javax.swing.JLabel iconLabel;
    private javax.swing.JLabel messageLabel;
    private javax.swing.JPanel mainPanel;
}
