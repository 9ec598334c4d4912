/*
 * Builds and shows a help dialog whose body is rich text read from the Help.rtf classpath
 * resource, with two logo labels above it and a hover-aware exit button below. The constructor
 * runs initComponents, which takes icons, texts, fonts and colours from the application resource map
 * for HelpDialog, so KeyToolApp must already be launched. A caller then passes a dialog to
 * displayHelpDialog, which positions, sizes and shows it. The exit button and the window close
 * both dispose the dialog.
 */
package com.obvetec.cms.keytool;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.rtf.RTFEditorKit;

public class HelpDialog extends javax.swing.JDialog {

    public HelpDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // All components are created and laid out here, and the pack() at the end gives this
        // dialog the size that displayHelpDialog later reads when centering.
        initComponents();
    }

    private void initComponents() {
        exitButton2 = new javax.swing.JButton();
        mainPanel = new javax.swing.JPanel();
        versatileLogo = new javax.swing.JLabel();
        cmsKeyToolLogo = new javax.swing.JLabel();
        scrollPane = new javax.swing.JScrollPane();
        rtfEditorPane = new javax.swing.JEditorPane();
        exitButton1 = new javax.swing.JButton();

        // Every icon, text, font and colour below comes from this one map, and
        // Application.getInstance is keyed by KeyToolApp, so the framework application must exist
        // before this dialog is constructed.
        org.jdesktop.application.ResourceMap resourceMap =
                org.jdesktop.application.Application.getInstance(KeyToolApp.class).getContext().getResourceMap(HelpDialog.class);
        // The exitButton2.icon key set here is the same image that exitButton1MouseEntered loads
        // as the hover icon for exitButton1.
        exitButton2.setIcon(resourceMap.getIcon("exitButton2.icon")); // NOI18N
        exitButton2.setText(resourceMap.getString("exitButton2.text")); // NOI18N
        exitButton2.setName("exitButton2"); // NOI18N

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setFont(resourceMap.getFont("Form.font")); // NOI18N
        setName("Form"); // NOI18N

        mainPanel.setBackground(resourceMap.getColor("mainPanel.background")); // NOI18N
        mainPanel.setFont(resourceMap.getFont("mainPanel.font")); // NOI18N
        mainPanel.setName("mainPanel"); // NOI18N

        versatileLogo.setIcon(resourceMap.getIcon("versatileLogo.icon")); // NOI18N
        versatileLogo.setText(resourceMap.getString("versatileLogo.text")); // NOI18N
        versatileLogo.setName("versatileLogo"); // NOI18N

        cmsKeyToolLogo.setIcon(resourceMap.getIcon("cmsKeyToolLogo.icon")); // NOI18N
        cmsKeyToolLogo.setText(resourceMap.getString("cmsKeyToolLogo.text")); // NOI18N
        cmsKeyToolLogo.setName("cmsKeyToolLogo"); // NOI18N

        scrollPane.setName("jScrollPane"); // NOI18N

        rtfEditorPane.setBackground(resourceMap.getColor("rtfEditorPane.background")); // NOI18N
        rtfEditorPane.setName("rtfEditorPane"); // NOI18N
        // rtfEditorPane starts as the viewport view, but the contentPane added to the same
        // viewport below replaces it, because a JViewport holds only one child.
        scrollPane.setViewportView(rtfEditorPane);

        // The kit is kept in a local so the same instance can both render contentPane and parse
        // the RTF stream into its document.
        final RTFEditorKit rtfEditorKit = new RTFEditorKit();
        final JEditorPane contentPane = new JEditorPane();
        contentPane.setEditorKit(rtfEditorKit);
        // Disabling the pane stops the user from editing or placing a caret in the help text.
        contentPane.setEnabled(false);
        contentPane.setCaretPosition(0);
        scrollPane.getViewport().add(contentPane);
        // The help text is read from an absolute classpath path and inserted at offset 0 of the
        // empty document; the stream is closed when the try ends. The caret is then reset to 0 so
        // the view opens at the top instead of at the end of the inserted text.
        try (InputStream rtfStream = this.getClass().getResourceAsStream("/com/obvetec/cms/keytool/Help.rtf"))
        {
            rtfEditorKit.read(rtfStream, contentPane.getDocument(), 0 );
            contentPane.setCaretPosition(0);
        }
        catch(FileNotFoundException e)
        {
            // A read failure only prints to standard output; the dialog is still built and shows
            // an empty text area.
            System.out.println("File not found");
        }
        catch (IOException e)
        {
            System.out.println("I/O error");
        }
        catch(BadLocationException e) {
        }

        exitButton1.setIcon(resourceMap.getIcon("exitButton1.icon")); // NOI18N
        exitButton1.setText(resourceMap.getString("exitButton1.text")); // NOI18N
        exitButton1.setBorder(null);
        exitButton1.setName("exitButton1"); // NOI18N
        // Hovering swaps exitButton1 between the exitButton1.icon and exitButton2.icon images, and
        // a click disposes the dialog; these listeners only forward to the private handlers
        // further down.
        exitButton1.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                exitButton1MouseEntered(evt);
            }
            @Override
            public void mouseExited(java.awt.event.MouseEvent evt) {
                exitButton1MouseExited(evt);
            }
        });
        exitButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitButton1ActionPerformed(evt);
            }
        });

        // Horizontally, the scroll pane and the fixed 150-pixel exit button share one centered
        // column that starts at 511 pixels and can stretch. A second row puts versatileLogo at the
        // left and cmsKeyToolLogo after a stretchable gap of preferred width 127.
        javax.swing.GroupLayout mainPanelLayout = new javax.swing.GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
                mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(mainPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                                        .addComponent(scrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 511, Short.MAX_VALUE)
                                        .addComponent(exitButton1, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addContainerGap())
                        .addGroup(mainPanelLayout.createSequentialGroup()
                                .addGap(10, 10, 10)
                                .addComponent(versatileLogo)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 127, Short.MAX_VALUE)
                                .addComponent(cmsKeyToolLogo)
                                .addContainerGap(10, Short.MAX_VALUE))
        );
        // Vertically, the two logos share the top row, followed by the scroll pane at a fixed 368
        // pixels and the exit button at a fixed 44, with any extra height left as trailing space.
        mainPanelLayout.setVerticalGroup(
                mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(mainPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(cmsKeyToolLogo)
                                        .addComponent(versatileLogo))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(scrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 368, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(exitButton1, javax.swing.GroupLayout.PREFERRED_SIZE, 44, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The main panel fills the content pane's full width and its height minus a bottom
        // container gap.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );

        pack();
    }

    /**
     * Centering is computed from this dialog's parent and this dialog's own packed size. The
     * title, location, fixed 516 by 530 size and visibility are applied to the helpDialog
     * argument.
     */
    public void displayHelpDialog(JDialog helpDialog)
    {
        java.awt.Container parent = getParent();
        // The parent must already be showing on screen, since getLocationOnScreen throws
        // IllegalComponentStateException otherwise.
        java.awt.Point pLoc = parent.getLocationOnScreen();
        java.awt.Dimension pSize = parent.getSize();
        java.awt.Dimension dSize = getSize();

        int x = pLoc.x;
        int y = pLoc.y;

        // Each axis is centered only when the parent is larger. For example, a parent at x 100
        // with width 800 and a dialog 530 wide gives x = 100 + 270 / 2 = 235. A narrower parent
        // leaves x at the parent's left edge.
        if (pSize.width > dSize.width)
            x += (pSize.width - dSize.width) / 2;

        if (pSize.height > dSize.height)
            y += (pSize.height - dSize.height) / 2;

        helpDialog.setTitle("vSEC:CMS\u00AE U2.3");
        // The final x is shifted a further 13 pixels to the right of the centered value.
        helpDialog.setLocation(x+13, y);
        helpDialog.setSize(516,530);
        helpDialog.setResizable(false);
        helpDialog.setVisible(true);
    }

    private void exitButton1ActionPerformed(java.awt.event.ActionEvent evt)
    {
        HelpDialog.this.dispose();
    }

    private void exitButton1MouseEntered(java.awt.event.MouseEvent evt)
    {
        // The resource map is looked up again on every hover event instead of being kept from
        // initComponents.
        exitButton1.setIcon(org.jdesktop.application.Application.getInstance(KeyToolApp.class).getContext().getResourceMap(HelpDialog.class).getIcon("exitButton2.icon"));
    }

    private void exitButton1MouseExited(java.awt.event.MouseEvent evt)
    {
        exitButton1.setIcon(org.jdesktop.application.Application.getInstance(KeyToolApp.class).getContext().getResourceMap(HelpDialog.class).getIcon("exitButton1.icon"));
    }



    // Variables declaration - do not modify
    private javax.swing.JButton exitButton1;
    private javax.swing.JButton exitButton2;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JScrollPane scrollPane;
    private javax.swing.JEditorPane rtfEditorPane;
    private javax.swing.JLabel cmsKeyToolLogo;
    private javax.swing.JLabel versatileLogo;
    // End of variables declaration
}
