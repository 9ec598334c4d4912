/*
 * Unblocks a card PIN role from the unblock page. The card action opens UnblockPasscodeDialog,
 * which asks this panel for the policy of the chosen role on every key release and returns the
 * new PIN and the chosen entry. The role is then unblocked with the card's challenge encrypted
 * under the card's diversified admin key (triple-DES ECB, as on the admin key page). The card is
 * read when the dialog opens and closed when the action ends.
 */
package com.obvetec.cms.keytool;

import com.obvetec.cards.CardFactory;
import com.obvetec.cards.IMinidriverCard;
import com.obvetec.cards.IPinPolicy;
import com.obvetec.cards.Minidriver_CardMod;
import com.obvetec.cards.PIN_ID;
import com.obvetec.cms.keytool.sc_sed.util.CardHelper;
import com.obvetec.crypto.symmetric.DES3ECB;
import com.obvetec.crypto.symmetric.DES3Key;
import com.obvetec.logging.ILogger;
import com.obvetec.pcsc.BasicPCSC;
import com.obvetec.util.IStringResource;

public class TabPanelUnblockUserPin extends ITabPanel
{
	/**
	 * Names of the card's container PIN roles, in the order of the card's container PIN list;
	 * KeyToolView fills it when a card is read, and UnblockPasscodeDialog shows it.
	 */
	public String[] ArrayOfCardPINs = new String[0];

	private IMinidriverCard card = null;
	private Minidriver_CardMod.PIN_SET pinList = null;
	private IPinPolicy policy = null;
	private int policyIndex = -1;

	public TabPanelUnblockUserPin(KeyToolView view, IStringResource resource, ILogger log)
	{
		super(view, resource, log);
	}

	//When the Unblock button is pressed on the unblock page
	@Override
	public void OnPerformCardAction()
	{
		if (m_szCurrentReader == null)
			return;

		MessageDialogSuccess success = new MessageDialogSuccess(m_view.getFrame(), KeyToolApp.VSEC_VERSION_NAME, true);
		MessageDialogError error = new MessageDialogError(m_view.getFrame(), KeyToolApp.VSEC_VERSION_NAME, true);
		try
		{
			if (!readCard())
				return;

			UnblockPasscodeDialog dialog = new UnblockPasscodeDialog(m_view.getFrame(), KeyToolApp.VSEC_VERSION_NAME, true, this);
			dialog.displayDialog(dialog);

			String newPin = dialog.NEW_UNBLOCK_USER_PIN;
			if (newPin == null || newPin.length() == 0)
				return;

			PIN_ID role = selectedRole(dialog.CARD_PIN_TYPE);
			card.lockCard();
			try
			{
				byte[] challenge = card.getChallenge();
				byte[] adminKey = CardHelper.calculateNewAdminKey(card.get_CSN_CSN());
				DES3Key key = new DES3Key(adminKey, null);
				DES3ECB des3Encr = new DES3ECB(null);
				des3Encr.setKey(key);
				byte[] auResp = des3Encr.encrypt(challenge);
				card.unblockRolePin(role, auResp, newPin.getBytes(), -1);
				success.displaySuccessDialog(success, "<html><b>" + MessageDialogs.T3_PASSCODE_UNBLOCKED);
			}
			catch (Exception ex)
			{
				// The admin response is what the card refused, so its counter is reported.
				String errorMessage = "<br>";
				try
				{
					long adminTriesLeft = card.getAdminTriesLeft();
					if (adminTriesLeft <= 0)
					{
						errorMessage += MessageDialogs.SC_BLOCKED_MESSAGE;
					}
					else
					{
						errorMessage += MessageDialogs.SC_WRONG_ADMIN_KEY_MESSAGE;
						errorMessage += "<br>";
						errorMessage += MessageDialogs.SC_ADMIN_KEY_COUNTER_MESSAGE_1 + " " + adminTriesLeft + ".";
					}
				}
				catch (Exception ex2)
				{
				}
				error.displayErrorDialog(error, "<html><b>" + errorMessage);
			}
			finally
			{
				card.unlockCard();
			}
		}
		finally
		{
			closeCard();
		}
	}

	//Checks the entered PIN against the policy of the role chosen in the unblock dialog
	@Override
	public String OnPerformCardActionUnblockPin(String request, String pinStr, String pinBox, int unblock)
	{
		String retMessage = "";
		try
		{
			if (!request.equals("pinpolicycheck"))
				return "";
			if (!readCard())
				return "";

			int index = (unblock < 0) ? 0 : unblock;
			if (policy == null || policyIndex != index)
			{
				policy = card.readPinPolicy(selectedRole(index));
				policyIndex = index;
			}

			IPinPolicy.CValidatePinResult val = policy.validatePin(pinStr, pinBox);
			for (int i = 0; i < val.arResult.size(); ++i)
				retMessage += val.arResult.get(i).szMsg;
			return retMessage;
		}
		catch (Exception ex)
		{
			return "";
		}
	}

	/**
	 * The dialog lists the container PIN roles in the order of the card's list, so its index
	 * selects the role directly; no choice means the first role.
	 */
	private PIN_ID selectedRole(int index)
	{
		PIN_ID[] roles = pinList.getRoles();
		if (index < 0 || index >= roles.length)
			index = 0;
		return roles[index];
	}

	private boolean readCard()
	{
		if (card != null)
			return true;
		try
		{
			BasicPCSC pcsc = m_view.app.getCardList().GetCardPcsc(m_szCurrentReader);
			IMinidriverCard c = CardFactory.createInstance(pcsc, m_resource, m_log);
			if (c == null)
				return false;
			pinList = c.getCardContainerPinList(true);
			card = c;
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private void closeCard()
	{
		if (card != null)
			card.close(true);
		card = null;
		policy = null;
		policyIndex = -1;
		// The PIN page keeps its own driver on the same reader connection; let it reconnect.
		TabPanelChangeUserPin.CardInstance = false;
	}
}
