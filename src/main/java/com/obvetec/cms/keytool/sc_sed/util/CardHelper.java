/*
 * Derives a card's diversified admin key from its serial number (CSN): the first 24 bytes of the
 * SHA-256 of the CSN's bytes. A CSN that is not hex, such as "not initialized" before the card
 * was identified, is refused.
 */
package com.obvetec.cms.keytool.sc_sed.util;

import com.obvetec.cms.keytool.sc_sed.card.ScSedCompatCard;
import com.obvetec.util.Conversions;

import java.security.MessageDigest;
import java.util.Arrays;

public class CardHelper
{
	private static final int ADMIN_KEY_LENGTH = 24;

	private CardHelper()
	{
	}

	public static byte[] calculateNewAdminKey(String csn) throws Exception
	{
		byte[] csnBytes = Conversions.hexStringToByteArray(csn);
		if (csnBytes.length == 0)
		{
			throw new IllegalArgumentException("Empty card serial number.");
		}
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(csnBytes);
		byte[] key = Arrays.copyOf(digest, ADMIN_KEY_LENGTH);
		Arrays.fill(digest, (byte) 0);
		return key;
	}

	public static byte[] calculateNewAdminKey(ScSedCompatCard card) throws Exception
	{
		return calculateNewAdminKey(card.get_CSN_CSN());
	}
}
