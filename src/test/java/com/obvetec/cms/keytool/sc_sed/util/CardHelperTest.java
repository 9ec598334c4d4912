/*
 * Checks that calculateNewAdminKey derives a 24-byte key from the hex digits of a CSN, ignoring
 * letter case. It also checks that the method refuses a card that has not yet been identified.
 */
package com.obvetec.cms.keytool.sc_sed.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obvetec.cards.NetCard;
import com.obvetec.cms.keytool.sc_sed.card.ScSedNetCard;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CardHelperTest
{
	@Test
	void adminKeyIsDerivedFromTheCsnBytes() throws Exception
	{
		byte[] key = CardHelper.calculateNewAdminKey("0123456789ABCDEF");
		assertEquals(24, key.length);
		// Lower-case digits give the same key, so the CSN is hex-decoded and not hashed as text.
		assertArrayEquals(key, CardHelper.calculateNewAdminKey("0123456789abcdef"));
		byte[] sha = MessageDigest.getInstance("SHA-256").digest(new byte[] { 0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF });
		// SHA-256 gives 32 bytes, and copyOf keeps the first 24, the same length as DES3ECBTest's
		// triple-DES key.
		assertArrayEquals(Arrays.copyOf(sha, 24), key);
		// A change in the last hex digit alone gives a different key.
		assertFalse(Arrays.equals(key, CardHelper.calculateNewAdminKey("0123456789ABCDEE")));
	}

	@Test
	void aCardNotYetIdentifiedIsRefused()
	{
		// before IdentifyCard the card's CSN reads "not initialized".
		ScSedNetCard card = new ScSedNetCard(new NetCard(null, null));
		assertThrows(IllegalArgumentException.class, () -> CardHelper.calculateNewAdminKey(card));
		assertThrows(IllegalArgumentException.class, () -> CardHelper.calculateNewAdminKey(""));
	}
}
