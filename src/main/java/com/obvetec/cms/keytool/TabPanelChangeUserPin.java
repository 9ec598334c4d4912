/*
 * Changes the PIN of either a card PIN role or a matching unblock (PUC) role, and checks a
 * candidate PIN against that role's policy. Both operations share a card handle, its PIN list and
 * a cached policy. The static CardInstance and PIN_PUC_POLICY_READ flags record whether the card
 * and the policy have already been read, so they are shared by every instance. A successful change
 * clears both flags so the next call re-reads the card and the policy; a failed one clears only
 * CardInstance.
 */
package com.obvetec.cms.keytool;

import com.obvetec.cards.CardFactory;
import com.obvetec.cards.IMinidriverCard;
import com.obvetec.cards.IPinPolicy;
import com.obvetec.cards.Minidriver_CardMod;
import com.obvetec.cards.PIN_ID;
import com.obvetec.logging.ILogger;
import com.obvetec.pcsc.BasicPCSC;
import com.obvetec.util.IStringResource;

public class TabPanelChangeUserPin extends ITabPanel {
    private IMinidriverCard card = null;
	private Minidriver_CardMod.PIN_SET pinList = null;
	private BasicPCSC pcsc = null;
	public static boolean CardInstance= false;
	public static boolean PIN_PUC_POLICY_READ= false;
	public IPinPolicy policy = null;

    public TabPanelChangeUserPin(KeyToolView view, IStringResource resource, ILogger log) {
        super(view, resource, log);
    }

    //Checks the entered PIN against the policy of the selected PIN or PUC role and returns the policy messages
    public String OnPerformCardActionUnblockPin(String request, String pinStr, String pinBox, int unblock) {

        String retMessage = "";
        String puc="PUC";

        // Any exception makes the method return an empty string. This includes calling validatePin
        // on a null this.policy when no policy has been read.
        try{
        if(!CardInstance)
            readCard();

        if (this.card == null)
            return "";

        // Only the request text pinpolicycheck triggers validation; any other request returns
        // empty.
        if (!request.equals("pinpolicycheck"))
            return "";

        if(!PIN_PUC_POLICY_READ)
        {
        	 try{
    			// Field 12 holds the role name entered by the user. A name starting with PUC
    			// selects among the unblock roles, and any other name selects among the card PIN
    			// roles.
    			String pucName = this.m_view.getText(12);
    			if (pucName.startsWith(puc)){
    					Minidriver_CardMod.PIN_SET unblockPINList = card.getUnblockPinList(pinList);
    					PIN_ID[] roles = unblockPINList.getRoles();
    					int nrRoles = unblockPINList.count();

    					if (nrRoles > 1) {
    						for (int i = 0; i < nrRoles; i++){
    							String pinName = Minidriver_CardMod.getPinName(card, roles[i], unblockPINList);
    							// With several unblock roles, the policy comes from the first role
    							// whose display name equals the entered text; if none matches,
    							// this.policy keeps its earlier value.
    							if (pinName.equals(pucName)) {
    								//The PIN name matched, so use that PIN policy later
    								policy = card.readPinPolicy(roles[i]);
    							break;	
    							}
    						}
    					}
    					else {
    						//Only one unblock role, use its policy
    						policy = card.readPinPolicy(roles[0]);
    					}

    			}
    			else{
    				//Entered name does not start with PUC, take the policy of the card PIN role
    				PIN_ID[] roles = pinList.getRoles();
    				if (roles.length <= 1) {
    					policy = card.readPinPolicy(roles[0]);
    				}
    				else
    				{
    					// With more than one card PIN role, the role is picked by the index
    					// selected in the view; for example, selection 1 reads the policy of
    					// roles[1].
    					int index = this.m_view.getSelectedCardPIN();
    					policy = card.readPinPolicy(roles[index]);
    				}
    			}
    		    // This is reached only when no exception occurred; a failed read leaves the flag
    		    // false, so the next call tries again.
    		    PIN_PUC_POLICY_READ= true;

    		}
    		catch(Exception  e)
    		{
    			//do nothing
    		}

        }

		// Use default approach for validating PIN entered
        IPinPolicy.CValidatePinResult val = this.policy.validatePin(pinStr, pinBox);

		// The policy result is a list of messages that are joined without separators; an empty
		// string means no message was produced.
		for (int i = 0; i < val.arResult.size(); ++i)
			retMessage += val.arResult.get(i).szMsg;
		return retMessage;
    }catch (Exception ex){
    	return "";
    }
   }

    public void OnPerformCardAction() {

        String errorMessage = "<br>";

        String oldPassCode = "";
        String newPasscode = "";
        String confPasscode = "";
        String puc="PUC";
        long nrTries = -1;
        String pucName="";
        PIN_ID[] roles = null;

        PIN_ID[] unblockPinRoles = null;
        Minidriver_CardMod.PIN_SET unblockPINList =null;
        int nrRoles=0;
        int index=-1;

      //Creates the card instance for the current reader
        if(!CardInstance)
            readCard();

        // readCard has already run at this point using whatever m_szCurrentReader holds; it
        // swallows its own errors.
        if (m_szCurrentReader == null)
            return;

        MessageDialogSuccess success = new MessageDialogSuccess(m_view.getFrame(), KeyToolApp.VSEC_VERSION_NAME, true);
        MessageDialogError error = new MessageDialogError(m_view.getFrame(), KeyToolApp.VSEC_VERSION_NAME, true);

        if (card == null)
            return;


        oldPassCode = m_view.getText(4);
        newPasscode = m_view.getText(5);
        confPasscode = m_view.getText(6);

        // An empty old PIN stops the action here, before any card operation.
        if (oldPassCode.length() <= 0) {
            error.displayErrorDialog(error, "<html><b>" + MessageDialogs.T2_OLD_PASSCODE_NOT_PROVIDED);
            return;
        }

        if ((newPasscode.length() <= 0) || !newPasscode.equals(confPasscode))
        {
            error.displayErrorDialog(error, "<html><b>" + MessageDialogs.NEW_AND_CONFIRM_PIN_EMPTY);
            return;
        }



        try {

    		pucName = this.m_view.getText(12);
	    	// In the PUC branch every unblock role whose name matches is changed, and a name that
	    	// matches none fails; with a single unblock role it is changed without a name check.
	    	if (pucName.startsWith(puc)){
				//For a PUC name, change the PIN of the unblock role whose name matches the entered one
	    			unblockPINList = card.getUnblockPinList(pinList);
	    			unblockPinRoles = unblockPINList.getRoles();
	    			nrRoles = unblockPINList.count();

	    			if (nrRoles > 1) {
	    				for (int i = 0; i < nrRoles; i++) {
	    					String pinName = Minidriver_CardMod.getPinName(card, unblockPinRoles[i], unblockPINList);
	    					if (pinName.equals(pucName)) {
	    						card.changeRolePin(unblockPinRoles[i], oldPassCode.getBytes(), newPasscode.getBytes());
	    						index = i;
	    					}
	    				}
	    				if (index < 0)
	    					throw new Exception("No unblock PIN named " + pucName);
	    			}
	    			else {
	    				card.changeRolePin(unblockPinRoles[0], oldPassCode.getBytes(), newPasscode.getBytes());
	    			}

	    	}
	    	else {
	    		roles = pinList.getRoles();
	    		if (roles.length <= 1) {
	    			// index is kept in a method variable so the catch block can ask the same role
	    			// for its tries left.
	    			index = 0;
	    			// PIN text is turned into bytes with the platform default charset.
	    			card.changeRolePin(roles[0], oldPassCode.getBytes(), newPasscode.getBytes());
	    		}
    			else{
					index=this.m_view.getSelectedCardPIN();
					card.changeRolePin(roles[index], oldPassCode.getBytes(), newPasscode.getBytes());
	    		}
	    	}

            success.displaySuccessDialog(success, "<html><b>" + MessageDialogs.T2_PASSCODE_CHANGED);

            m_view.resetText(4);
            m_view.resetText(5);
            m_view.resetText(6);
            m_view.resetText(12);
            // After a success the submit button is hidden and both flags are cleared, so the next
            // action re-creates the card and re-reads the policy.
            this.m_view.PinSubmitBtn.setVisible(false);

            CardInstance= false;
            PIN_PUC_POLICY_READ= false;
            return;
        }
        catch (Exception ex) {
            // Only CardInstance is cleared here, so the card is re-read next time while any
            // cached policy is kept.
            CardInstance= false;
            // The tries count is taken from the same role the change targeted, mirroring the
            // branches above; if no unblock role name matches, nrTries stays -1 and the blocked
            // message is shown. Example: 3 tries left gives the wrong-passcode message, a line
            // break, and the counter message followed by 3.
            try {
            	if (pucName.startsWith(puc)){
            		if (nrRoles > 1) {
    						for (int i = 0; i < nrRoles; i++) {
    							String pinName = Minidriver_CardMod.getPinName(card, unblockPinRoles[i], unblockPINList);
    							if (pinName.equals(pucName))
    								nrTries = card.getRoleTriesLeft(unblockPinRoles[i]);
    						}
    					}
    					else {
    						nrTries = card.getRoleTriesLeft(unblockPinRoles[0]);
    					}
            	}
            	else
            		nrTries = card.getRoleTriesLeft(roles[index]);

                if (nrTries <= 0) {
                    errorMessage += MessageDialogs.SC_BLOCKED_MESSAGE;
                }
                else {
                    errorMessage += MessageDialogs.SC_WRONG_PASSCODE_MESSAGE;
                    errorMessage += "<br>";
                    errorMessage += MessageDialogs.SC_PIN_TRIES_COUNTER_MESSAGE + " " + nrTries;
                }
                this.m_view.PinSubmitBtn.setVisible(false);
            } catch (Exception ex2) {
            }

            error.displayErrorDialog(error, "<html><b>" + errorMessage);
        }
        finally {
            // Closes the card after both success and failure; the early returns above the try do
            // not reach this line.
            this.card.close(true);
        }
    }

    /**
     * Creates the card driver for the current reader and reads its container PIN list.
     * CardInstance becomes true only when all steps succeed. Errors are swallowed and leave no
     * card, so the actions stop until a later read succeeds.
     */
    private void readCard() {
        try {

            pcsc = m_view.app.getCardList().GetCardPcsc(m_szCurrentReader);
            card = CardFactory.createInstance(pcsc, m_resource, m_log);
            pinList = card.getCardContainerPinList(true);
            CardInstance= true;
	      }
	      catch(Exception e)
	      {
	    	  card = null;
	      }
    }

    
}
