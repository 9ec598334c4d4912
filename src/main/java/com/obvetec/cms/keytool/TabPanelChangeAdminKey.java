/*
 * Changes a card's admin key from the card page: it checks the three key fields, authenticates
 * with the old key by triple-DES encrypting a card challenge, and writes the new key. The card is
 * locked for the whole exchange and is closed and unlocked afterwards on every path that reaches
 * the card. On failure, the card's remaining admin tries are read to build the error text.
 */
package com.obvetec.cms.keytool;

import com.obvetec.cards.CCmsOperatorCard;
import com.obvetec.cards.CardFactory;
import com.obvetec.cards.IMinidriverCard;
import com.obvetec.crypto.symmetric.DES3ECB;
import com.obvetec.crypto.symmetric.DES3Key;
import com.obvetec.logging.ILogger;
import com.obvetec.pcsc.BasicPCSC;
import com.obvetec.util.Conversions;
import com.obvetec.util.IStringResource;

public class TabPanelChangeAdminKey extends ITabPanel
{
	public TabPanelChangeAdminKey(KeyToolView view, IStringResource resource, ILogger log)
	{
		super(view, resource, log);
	}

	//When Submit button is pressed on the card page
	public void OnPerformCardAction()
	{	if (m_szCurrentReader == null)
			return;
		MessageDialogSuccess success = new MessageDialogSuccess(m_view.getFrame(), "vSEC:CMS® U2.3", true);      
		MessageDialogError error = new MessageDialogError(m_view.getFrame(), "vSEC:CMS® U2.3", true);     
		BasicPCSC pcsc = m_view.app.getCardList().GetCardPcsc(m_szCurrentReader);
		IMinidriverCard card = CardFactory.createInstance(pcsc, m_resource, m_log);
		// If no card driver can be created for the reader, the action ends silently with no
		// dialog.
		if (card == null)
			return;

		String adminKeyOld="";
		String adminKeyNew="";
		String adminKeyNewRep="";
		
		// Fields 1, 2 and 3 hold the old key, the new key and its repetition as text, which is
		// later parsed by hexStringToByteArray.
		adminKeyOld = m_view.getText(1);
		adminKeyNew = m_view.getText(2);
		adminKeyNewRep = m_view.getText(3);
		
		if(adminKeyOld.length() > 0)
		{
			// 48 characters is the hex form of a 24-byte triple-DES key; longer input passes this
			// check, and shorter input gets the length error without touching the card.
			if (adminKeyOld.length() >= 48)
			{
				// The mismatch check runs before the new key's length check, so two different
				// short keys report a mismatch; both new-key fields are cleared but the old key is
				// kept.
				if (!adminKeyNew.equals(adminKeyNewRep))
				{
					error.displayErrorDialog(error, "<html><b>" +MessageDialogs.T1_NEW_ADMIN_KEY_NOT_MATCH);
					m_view.resetText(2);
					m_view.resetText(3);
					return;
				}
				else if (adminKeyNew.length()<48)
				{
					error.displayErrorDialog(error, "<html><b>" +MessageDialogs.T1_NEW_ADMIN_KEY_LENGTH_NOT_CORRECT);
					m_view.resetText(2);
					m_view.resetText(3);
					return;
				}
				else
				{
					// The lock is taken before the try, so the finally always pairs it with close
					// and unlockCard, including the early return for an operator card.
					card.lockCard();
					try
					{
						try
						{
							if (CCmsOperatorCard.isCmsOperatorCard(card))
							{
								error.displayErrorDialog(error, "<html><b>" +MessageDialogs.T1_CARD_IS_OT_CARD);
								m_view.resetText(2);
								m_view.resetText(3);
								return;
							}
							// Authentication is challenge-response: the card's challenge is
							// encrypted in ECB mode with the old key, and the result goes to
							// SetAdminKey together with the new key.
							byte[] challenge = card.getChallenge();
							byte[] oldKey = Conversions.hexStringToByteArray(adminKeyOld);
							byte[] newKey = Conversions.hexStringToByteArray(adminKeyNew);
							DES3Key key = new DES3Key(oldKey, null);
							DES3ECB des3Encr = new DES3ECB(null);
							des3Encr.setKey(key);
							byte[] auResp = des3Encr.encrypt(challenge);
							card.SetAdminKey(auResp, newKey, -1);
							if (adminKeyNew.equals("000000000000000000000000000000000000000000000000"))
								card.setAdminKeyIsDefault(newKey, true);
							else
								card.setAdminKeyIsDefault(newKey, false);
							success.displaySuccessDialog(success, "<html><b>" +MessageDialogs.T1_KEY_CHANGED);
							m_view.resetText(1);
							m_view.resetText(2);
							m_view.resetText(3);
							return;
						}
						catch (Exception ex)
						{
							// Any failure from the challenge, key parsing, encryption or
							// SetAdminKey lands here. If the tries count cannot be read either,
							// the dialog shows only the line break. Example: with 2 tries left,
							// the text ends in COUNTER_MESSAGE_1, a space, 2, a full stop and
							// COUNTER_MESSAGE_2.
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
									errorMessage += MessageDialogs.SC_ADMIN_KEY_COUNTER_MESSAGE_1;
									errorMessage += " ";
									errorMessage += adminTriesLeft;
									errorMessage += ". ";
									errorMessage += MessageDialogs.SC_ADMIN_KEY_COUNTER_MESSAGE_2;
								}
							}
							catch (Exception ex2)
							{
							}
							error.displayErrorDialog(error, "<html><b>" +errorMessage);
							return;
						}
						
					}
					finally
					{
						// Runs after every return inside the try, and close always comes before
						// unlock.
						card.close(true);
						card.unlockCard();
					}
				}
			}
			else
			{
				error.displayErrorDialog(error, "<html><b>" +MessageDialogs.T1_ADMIN_KEY_LENGTH_NOT_CORRECT);
				return;
			}
		}
		else
		{
			// An empty old key gets the same length error as one that is too short.
			error.displayErrorDialog(error, "<html><b>" +MessageDialogs.T1_ADMIN_KEY_LENGTH_NOT_CORRECT);
		}
	}

}
