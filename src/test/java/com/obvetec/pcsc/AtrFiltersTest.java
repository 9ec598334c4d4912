package com.obvetec.pcsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvetec.cards.NetCard;
import com.obvetec.util.Conversions;

import org.junit.jupiter.api.Test;

class AtrFiltersTest
{
	@Test
	void theNetCardPatternMatchesUnderItsMask() throws Exception
	{
		// as CardList takes it; a second NetCard adds the same pattern again.
		new NetCard(null, null);
		AtrFilters filters = new AtrFilters();
		filters.Add(NetCard.getSupportedAtrList());
		assertEquals(1, filters.getCnt());
		assertEquals(1, NetCard.getSupportedAtrList().getCnt());

		assertTrue(filters.DoesAnyMatch(Conversions.hexStringToByteArray("3B1696417374726964")));
		// bytes outside the mask (ff ff 00 ...) may differ.
		assertTrue(filters.DoesAnyMatch(Conversions.hexStringToByteArray("3B1600000000000000")));
		// a difference under the mask, or another length, does not match.
		assertFalse(filters.DoesAnyMatch(Conversions.hexStringToByteArray("3B1796417374726964")));
		assertFalse(filters.DoesAnyMatch(Conversions.hexStringToByteArray("3B169641737472696400")));
		assertFalse(filters.DoesAnyMatch(Conversions.hexStringToByteArray("3B16964173747269")));
	}

	@Test
	void aMaskOfAnotherLengthIsRefused()
	{
		AtrFilters filters = new AtrFilters();
		assertThrows(Exception.class, () -> filters.Add("3B16", "FF", "short mask"));
		assertEquals(0, filters.getCnt());
	}
}
