/*
 * Modal dialog that sets up a smart card in one of two ways. Initialize requires all three owner
 * fields and a present card, logs in with a PIN typed into a PinDialog, and authenticates the
 * admin key, trying the CSN-diversified key before the default one. It then writes owner data and
 * can set a change-PIN-on-next-use flag. Later only brings the admin key into a known state,
 * trying the keys in the opposite order, and may set the same flag. Both paths store the outcome
 * in cardInitialized and dispose the dialog, after which the window listener may end the program.
 */
package com.obvetec.cms.keytool.sc_sed.ui;

import com.obvetec.cms.keytool.KeyToolApp;
import com.obvetec.cms.keytool.MessageDialogError;
import com.obvetec.cms.keytool.MessageDialogs;
import com.obvetec.cms.keytool.PinDialog;
import com.obvetec.cms.keytool.sc_sed.card.ScSedCardException;
import com.obvetec.cms.keytool.sc_sed.card.ScSedCompatCard;
import com.obvetec.cms.keytool.sc_sed.card.p11.OwnerData;
import com.obvetec.cms.keytool.sc_sed.card.p11.OwnerDataFactory;
import com.obvetec.cms.keytool.sc_sed.util.CardHelper;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class InitializeDialog extends JDialog
{
  /**
   * The card every listener acts on; it is assigned only in the constructor.
   */
  private ScSedCompatCard card;
  /**
   * When true, windowClosed ends the program if no path succeeded; both failure catches clear it,
   * so an error message only closes the dialog, while Cancel leaves it as passed in.
   */
  private boolean exitOnFailure;
  /**
   * Set to true only on the success path of either button; read by isCardInitialized and by the
   * windowClosed check.
   */
  private boolean cardInitialized;
  /**
   * Owner of every error and PIN dialog opened from the listeners, and the component this dialog
   * is centred on.
   */
  private JFrame parentFrame;
  /**
   * Set only by Cancel, so a caller can tell a cancel from a failure even though both leave
   * cardInitialized false.
   */
  private boolean cancelPressed;

    /**
     * initComponents must run first because the listeners below are attached to buttons it
     * creates. The constructor does not show the dialog, so the caller calls setVisible and reads
     * the two getters afterwards.
     */
    public InitializeDialog(JFrame parent, ScSedCompatCard card, String readerName, boolean exit) {
        initComponents();
        this.card = card;
        this.exitOnFailure = exit;
        this.cardInitialized = false;
        this.parentFrame = parent;
        this.cancelPressed = false;

        // Cancel closes the dialog without touching the card; the resulting windowClosed event
        // exits when the caller asked for it.
        cancelBtn.addActionListener(new ActionListener()
      {
        public final void actionPerformed(ActionEvent e)
        {
        	cancelPressed = true;
            dispose();
        }
      });

        initializeBtn.addActionListener(new ActionListener()
      {
        public final void actionPerformed(ActionEvent e)
        {
          PinDialog pinDialog;
          // Holds the PIN tries left as read just before login; it stays 0 if that read throws.
          int userTriesLeft = 0;
          try
          {
            // Get the Owner Field values from the dialog
            String userName = userNameField.getText().trim();
            String department = departmentField.getText().trim();
            String organization = organizationField.getText().trim();

            //Check for empty fields
            if ((userName.isEmpty() || department.isEmpty() || organization.isEmpty()))
            {
              // Because the values are trimmed, whitespace-only input counts as empty; returning
              // here leaves the dialog open for correction before the card is touched.
              MessageDialogError errorDialog = new MessageDialogError(parentFrame, KeyToolApp.VSEC_VERSION_NAME, true);
              errorDialog.displayErrorDialog(errorDialog, "<html><b>Some fileds are empty." +
                "Please enter all details to complete the initialization process.");
              return ;
            }

            // Check whether the card is still present
            try
            {
              // Used only as a presence probe: the value is discarded, and any exception is taken
              // to mean the card is gone.
              card.getUserTriesLeft();
            } catch (Exception notInsert)
            {
              MessageDialogError errorDialog = new MessageDialogError(parentFrame, KeyToolApp.VSEC_VERSION_NAME, true);
              errorDialog.displayErrorDialog(errorDialog, "<html><b>" + MessageDialogs.NO_SMART_CARD_ATTACHED);
              return ;
            }
    
            // Get the Default Pin from the user
            pinDialog = new PinDialog(parentFrame, KeyToolApp.VSEC_VERSION_NAME, true);
            pinDialog.messageContent.setText("\n\nThe selected operation requires PIN validation\n" + "Please enter the default PIN: 0000");
            // The outcome is read from pinDialog's public CANCEL_BUTTON_CLICKED and PIN_PASSWORD
            // fields once displayDialog returns.
            pinDialog.displayDialog(pinDialog);
            // In case the user has clicked the cancel button
            // the execution of this method should be stopped
            if (pinDialog.CANCEL_BUTTON_CLICKED == true)
            {
              return;
            }
            // No PIN was entered
            if (pinDialog.PIN_PASSWORD == null)
            {
              // A null or empty PIN ends the handler quietly, with no message and the dialog still
              // open.
              return;
            }
            if (pinDialog.PIN_PASSWORD.length() == 0)
            {
              return;
            }

            // From here on every return, including the one below, passes through the finally
            // block, which restores the default cursor.
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            // Check whether the card is still present
            try
            {
              // Probed again because the card may have been removed while the PIN dialog was open.
              card.getUserTriesLeft();
            } catch (Exception notInsert)
            {
              MessageDialogError errorDialog = new MessageDialogError(parentFrame, KeyToolApp.VSEC_VERSION_NAME, true);
              errorDialog.displayErrorDialog(errorDialog, "<html><b>" + MessageDialogs.NO_SMART_CARD_ATTACHED);
              return ;
            }
    
            // Perform the card login with the Default Pin
            try
            {
              // The counter is read before login so the error can show what remains after a wrong
              // PIN. With 3 tries before, a failed login reports 2. With 1, the card is reported
              // as blocked. With 0, or a failed read that leaves userTriesLeft at 0, the exception's
              // own text is shown. getBytes encodes the PIN with the platform default charset.
              userTriesLeft = (int)card.getUserTriesLeft();
              card.LoginUser(pinDialog.PIN_PASSWORD.getBytes());
            }
            catch (Exception loginEx)
            {
              // Reset here as well as in finally, so the cursor is normal while the modal error
              // dialog is up.
              setCursor(Cursor.getDefaultCursor());
              MessageDialogError errorDialog = new MessageDialogError(parentFrame, KeyToolApp.VSEC_VERSION_NAME, true);
              if(userTriesLeft ==0)
              {
            	  errorDialog.displayErrorDialog(errorDialog, "<html><b>" + loginEx.getMessage());
            	  return ;
              }
              else if (userTriesLeft-1 ==0)
              {
            	  errorDialog.displayErrorDialog(errorDialog, "<html><b>" + MessageDialogs.SC_IS_BLOCKED);
              }
              else
              {
            	  errorDialog.displayErrorDialog(errorDialog, "<html><b>" + MessageDialogs.PIN_IS_NOT_CORRECT + " " + (userTriesLeft-1));
              }
              return ;
            }

            // Check authentication of Admin Key
            try
            {
              // The diversified key is computed from the card's CSN; any failure here, including a
              // failed CSN read, falls through to the default key.
              byte[] adminKeyData = CardHelper.calculateNewAdminKey(card.get_CSN_CSN());
              card.LoginAdminKey(adminKeyData);
            }
            catch(Exception loginAdmEx)
            {
              try
              {
                // If the card still accepts the default admin key, deversifyAdminKey runs before
                // owner data is written. Only ScSedCardException becomes the tries-left message;
                // any other exception reaches the outer catch with its own text.
                card.LoginAdminKey(ScSedCompatCard.DEFAULT_ADMIN_KEY);

                // De-Versify admin key
                card.deversifyAdminKey();
              }
              catch (ScSedCardException devEx)
              {
                // Stays 0 in the message if the admin counter cannot be read.
                long triesLeft = 0;
                try
                {
                  triesLeft = card.getAdminTriesLeft();
                } catch (Exception ignore){}

                String finalString = "The expected default administration key value is not set on the card. " +
					"You have " + triesLeft + " tries left before the card will become unusable. " +
                    "If the tries left counter goes to zero the card will become unusable.";

                // Thrown to the outer catch, which shows it and closes the dialog with
                // cardInitialized false.
                throw new Exception(finalString);
              }
            }

            // Initialize "Ownerdata" for the smart card
            try
            {
              // Owner data is built from the trimmed field values and is written only after both
              // the PIN login and the admin login have succeeded.
              OwnerData ownData = OwnerDataFactory.getInstance().createOwnerData(userName, department, organization);
              card.initOwnerData(ownData);

              // The flag is written after owner data, so a card error here also ends in the catch
              // below.
              if(changePinCheckBox.isSelected())
              {
            	card.setChangePinOnNextUseProperty();
              }

            }
            catch(ScSedCardException setVal)
            {
              // Any ScSedCardException from writing owner data or the flag yields this fixed text;
              // nothing done to the admin key by the steps above is undone.
              throw new Exception("Initialization failed. Card is not initialized but admin key is diversified. "
                                               + "Contact your administrator for support.");
            }
          }
          catch(Exception excInit)
          {
            // On failure the message is shown, exitOnFailure is cleared so windowClosed does not
            // end the program, and the dialog closes.
            MessageDialogError errorDialog = new MessageDialogError(parentFrame, KeyToolApp.VSEC_VERSION_NAME, true);
            errorDialog.displayErrorDialog(errorDialog, "<html><b>" + excInit.getMessage());
            cardInitialized = false;
            exitOnFailure = false;
            InitializeDialog.this.dispose();
            return ;
          }
          finally
          {
            // Runs on every exit from the try, including the early returns above, so the wait
            // cursor is always cleared when the handler ends.
            setCursor(Cursor.getDefaultCursor());
          }
          // Reached only when no exception escaped and no early return was taken.
          cardInitialized = true;
          InitializeDialog.this.dispose();
        }
      }
    );

    // Later ignores the owner fields and the user PIN. It tries the default admin key first and
    // the CSN-diversified key second.
    LaterBtn.addActionListener(new ActionListener()
    {
      public final void actionPerformed(ActionEvent e)
      {
        try
        {
          setCursor(new Cursor(Cursor.WAIT_CURSOR));
          // True when the diversified key was accepted, so deversifyAdminKey runs only after a
          // default-key login.
          boolean admKeyDiv = false;
                  
          // Check authentication of Admin Key
          try
          {
            card.LoginAdminKey(ScSedCompatCard.DEFAULT_ADMIN_KEY);
          }
          catch(Exception loginAdmEx)
          {
            // This line is outside the inner try, so an exception from get_CSN_CSN or
            // calculateNewAdminKey goes straight to the outer catch with its own message.
            byte[] adminKeyData = CardHelper.calculateNewAdminKey(card.get_CSN_CSN());
            try
            {
              card.LoginAdminKey(adminKeyData);
              admKeyDiv = true;
            }
            catch (Exception devEx)
            {
              // This counter read is not wrapped, so if it throws, that exception's message is
              // shown instead of the tries-left text.
              long triesLeft = card.getAdminTriesLeft();

              String finalString = "The expected default administration key value is not set on the card. " +
					"You have " + triesLeft + " tries left before the card will become unusable. " +
                    "If the tries left counter goes to zero the card will become unusable.";

              throw new Exception(finalString);
            }
          }
          
          // De-Versify admin key
          try
          {
            if(admKeyDiv == false)
            {
              card.deversifyAdminKey();
            }
          }
          catch (ScSedCardException devEx)
          {
            // Falls back to 0 in the message if the counter cannot be read.
            long triesLeft = 0;
            try
            {
              triesLeft = card.getAdminTriesLeft();
            } catch (Exception ignore){}

            String finalString = "The expected default administration key value is not set on the card. " +
				"You have " + triesLeft + " tries left before the card will become unusable. " +
				"If the tries left counter goes to zero the card will become unusable.";

            throw new Exception(finalString);
          }

          try
          {
            // Same flag as on the Initialize path; no owner data is written on this path.
            if(changePinCheckBox.isSelected())
            {
          	card.setChangePinOnNextUseProperty();
            }
          }
          catch(ScSedCardException setVal)
          {
            throw new Exception("Initialization failed. Card is not initialized but admin key is diversified. "
                                             + "Contact your administrator for support.");
          }
        }
        catch(Exception excInit)
        {
          MessageDialogError errorDialog = new MessageDialogError(parentFrame, KeyToolApp.VSEC_VERSION_NAME, true);
          errorDialog.displayErrorDialog(errorDialog, "<html><b>" + excInit.getMessage());
          // Same failure handling as Initialize: exit cleared, cardInitialized false, dialog
          // closed.
          cardInitialized = false;
          exitOnFailure = false;
          InitializeDialog.this.dispose();
          return ;
        }
        finally
        {
          setCursor(Cursor.getDefaultCursor());
        }
        // Set even though no owner data was written, so isCardInitialized alone does not tell
        // Later from Initialize.
        cardInitialized = true;
        InitializeDialog.this.dispose();
      }
    }
    );

    // windowClosed follows the dispose() calls made by the buttons. It exits with status 0 only
    // when exitOnFailure is still set and cardInitialized is false; among the button paths, only
    // Cancel reaches that state.
    addWindowListener(new WindowAdapter()
      {
        public final void windowClosed(WindowEvent event)
        {
          if(exitOnFailure && !cardInitialized)
            System.exit(0);
        }
      });

      cardReaderNameLabel.setText(readerName);
      // Overrides the checked state set in initComponents, so the change-PIN option always starts
      // unchecked.
      changePinCheckBox.setSelected(false);
      // pack sizes the dialog from the GroupLayout preferred sizes before it is centred on the
      // parent.
      pack();
      setLocationRelativeTo(parent);
      setResizable(false);
  }

  /**
   * True only after Initialize or Later finished without error; meant to be read once the modal
   * dialog has closed.
   */
  public boolean isCardInitialized()
  {
    return cardInitialized;
  }

  /**
   * True only if Cancel closed the dialog.
   */
  public boolean isCancelPressed()
  {
	return cancelPressed;
  }

    public JCheckBox changePinCheckBox;
    public JButton LaterBtn;
    private JPanel mainPanel;
    private JPanel initializePanel;
    private JLabel userNameLabel;
    private JTextField userNameField;
    private JLabel departmentLabel;
    private JTextField departmentField;
    private JLabel organizationLabel;
    private JTextField organizationField;
    private JButton initializeBtn;
    private JButton cancelBtn;
    private JLabel cardReaderLabel;
    private JLabel cardReaderNameLabel;

    /**
     * Creates every control and builds three nested GroupLayouts. setModal(true) makes setVisible
     * block the caller until a button disposes the dialog.
     */
    private void initComponents() 
    {

        mainPanel = new JPanel();
        initializePanel = new JPanel();
        userNameLabel = new JLabel();
        departmentLabel = new JLabel();
        organizationLabel = new JLabel();
        userNameField = new JTextField();
        departmentField = new JTextField();
        organizationField = new JTextField();
        initializeBtn = new JButton();
        cancelBtn = new JButton();
        cardReaderLabel = new JLabel();
        cardReaderNameLabel = new JLabel();
        changePinCheckBox = new JCheckBox();
        LaterBtn = new JButton();

        setTitle("Card Initialization");
        setIconImage(null);
        setIconImages(null);
        setModal(true);
        setResizable(false);

        mainPanel.setBackground(new Color(0, 0, 0));
        mainPanel.setName("dialogMainPanel");

        initializePanel.setBackground(new Color(160, 160, 160));
        initializePanel.setName("initializePanel");

        userNameLabel.setText("User Name:");
        userNameLabel.setName("userNameLabel");

        departmentLabel.setText("Department:");
        departmentLabel.setName("organizationLabel");

        organizationLabel.setText("Organization:");
        organizationLabel.setName("departmentLabel");

        userNameField.setName("userNameTextField");

        departmentField.setName("departmentTextField");

        organizationField.setName("organizationTextField");

        initializeBtn.setText("Initialize");
        initializeBtn.setName("initButton");


        cancelBtn.setText("Cancel");
        cancelBtn.setName("cancelButton");

        cardReaderLabel.setText("Card reader:");
        cardReaderLabel.setName("userNameLabel1");

        cardReaderNameLabel.setName("cardReaderLable");

        changePinCheckBox.setBackground(new Color(160, 160, 160));
        changePinCheckBox.setSelected(true);
        changePinCheckBox.setText(" Change PIN on first use");
        changePinCheckBox.setName("changePinCheckBox");

        LaterBtn.setText("Later");
        LaterBtn.setName("LaterBtn");

        GroupLayout initializePanelLayout = new GroupLayout(initializePanel);
        initializePanel.setLayout(initializePanelLayout);

        // Horizontally there is a label column and a field column. The gap between them starts at
        // 47 pixels and may grow, the text fields keep a fixed width of 225, and the three buttons
        // share one row under the fields.
        initializePanelLayout.setHorizontalGroup(initializePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).
        		addGroup(initializePanelLayout.createSequentialGroup().addContainerGap().addGroup(initializePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        				.addComponent(userNameLabel).addComponent(organizationLabel).addComponent(departmentLabel).addComponent(cardReaderLabel))
        				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 47, Short.MAX_VALUE).addGroup(initializePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        						.addComponent(changePinCheckBox).addComponent(organizationField, GroupLayout.PREFERRED_SIZE, 225, GroupLayout.PREFERRED_SIZE)
        						.addComponent(departmentField, GroupLayout.PREFERRED_SIZE, 225, GroupLayout.PREFERRED_SIZE)
        						.addComponent(userNameField, GroupLayout.PREFERRED_SIZE, 225, GroupLayout.PREFERRED_SIZE).addComponent(cardReaderNameLabel)
        				.addGroup(initializePanelLayout.createSequentialGroup().addComponent(initializeBtn).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(cancelBtn)
        				.addGap(12, 12, 12).addComponent(LaterBtn)))
        				.addContainerGap()));

        // Vertically there is the reader row, then three label/field rows 18 pixels apart and
        // aligned on their baseline, then the checkbox and the button row.
        initializePanelLayout.setVerticalGroup(initializePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(initializePanelLayout.createSequentialGroup()
        		.addContainerGap().addGroup(initializePanelLayout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(cardReaderNameLabel)
        				.addComponent(cardReaderLabel)).addGap(18, 18, 18).addGroup(initializePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
        						.addComponent(userNameLabel).addComponent(userNameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        						.addGap(18, 18, 18).addGroup(initializePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(departmentLabel)
        								.addComponent(departmentField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addGap(18, 18, 18)
        								.addGroup(initializePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(organizationLabel)
        										.addComponent(organizationField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        										.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(changePinCheckBox).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        										.addGroup(initializePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(initializeBtn).addComponent(LaterBtn)
        												.addComponent(cancelBtn)).addContainerGap()));

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);

        mainPanelLayout.setHorizontalGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(mainPanelLayout.createSequentialGroup()
        		.addContainerGap().addComponent(initializePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        		.addContainerGap()));

        // The grey panel prefers a height of 270 pixels inside the black main panel, with a
        // container gap on each side.
        mainPanelLayout.setVerticalGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(mainPanelLayout.createSequentialGroup()
        		.addContainerGap().addComponent(initializePanel, GroupLayout.DEFAULT_SIZE, 270, Short.MAX_VALUE)
        		.addContainerGap()));

        GroupLayout contentLayout = new GroupLayout(getContentPane());
        getContentPane().setLayout(contentLayout);

        contentLayout.setHorizontalGroup(contentLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        		.addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));

        contentLayout.setVerticalGroup(contentLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        		.addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
    }
}
