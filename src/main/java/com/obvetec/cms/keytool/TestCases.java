/*
 * Standalone check run from main. It watches the PC/SC readers, takes the card in the first
 * reader, and for each container PIN role tries to unblock that PIN with a triple-DES challenge
 * response and the new PIN 0000.
 */
package com.obvetec.cms.keytool;

import com.obvetec.cards.CardFactory;
import com.obvetec.cards.IMinidriverCard;
import com.obvetec.cards.Minidriver_CardMod;
import com.obvetec.cards.PIN_ID;
import com.obvetec.crypto.symmetric.DES3ECB;
import com.obvetec.crypto.symmetric.DES3Key;
import com.obvetec.pcsc.BasicPCSC;
import com.obvetec.pcsc.CardList;

public class TestCases {
	private static CardList cardList = null;

	public static void main(String[] args)
	{
		try {
			cardList = new CardList(null);
			cardList.startWatching();
			//Wait for initial reader scan to complete. Otherwise we will get no cards.
			Thread.sleep(2000);
		} catch (Throwable th) {
			// If the card list cannot start, main exits without output.
			return;
		}
		
		int cards = cardList.GetAvailableCardsCnt("");
		if (cards == 0) {
			System.err.println("No card found!");
			return;
		}

		String readerName = cardList.GetCardReaderName(0, "");
		BasicPCSC pcsc = cardList.GetCardPcsc(readerName);
		IMinidriverCard card = CardFactory.createInstance(pcsc, null, null);
		
		card.capabilities();
		
		try {
			Minidriver_CardMod.PIN_SET pinList = card.getCardContainerPinList(true);
			PIN_ID[] roles = pinList.getRoles();
			for (int i = 0; i < roles.length; i++) {
				try {
					// A fresh challenge is fetched for each role, so every response is computed
					// against its own challenge; a failure is printed with the role name and the
					// loop goes on.
					byte[] challenge = card.getChallenge();
					DES3Key key = new DES3Key(new byte[24], null);
					DES3ECB des3Encr = new DES3ECB(null);
					des3Encr.setKey(key);
					byte[] adminResp = des3Encr.encrypt(challenge);
					card.unblockRolePin(roles[i], adminResp, "0000".getBytes(), -1);
				} catch (Exception ex) {
					System.err.println("changeRolePin(" + roles[i].toString() + "):" + ex.getMessage());
				}
			}
		} catch (Throwable th) {
			System.err.println("getCardContainerPinList:" + th.getMessage());
		}
	}
}
