/*
 * Starts CardList watching with an observer that counts down a latch once any card is available.
 * The test then waits up to 10 seconds for the latch. It checks that exactly one physical reader
 * is present, that its card can be fetched by name, and the count of available cards reported for
 * that name.
 */
package com.obvetec.pcsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CardListTest
{
	@Test
	void watchingListsTheReaderHoldingASupportedCard() throws Exception
	{
		CardList list = new CardList(null);
		CountDownLatch found = new CountDownLatch(1);
		// The observer may run on a thread other than the test's, and the latch is what lets the
		// test thread wait for it.
		list.addObserver((o, arg) ->
		{
			if (list.GetAvailableCardsCnt(null) > 0)
			{
				found.countDown();
			}
		});
		list.startWatching();
		try
		{
			assertTrue(found.await(10, TimeUnit.SECONDS));
			assertTrue(list.isReaderAvailable());
			assertEquals(1, list.getPhysicalReadersCount());
			String reader = list.GetCardReaderName(0, null);
			assertNotNull(list.GetCardPcsc(reader));
			assertEquals(0, list.GetAvailableCardsCnt(reader));
		}
		finally
		{
			// Stopped in finally so watching ends even when an assertion fails.
			list.stopWatching();
		}
	}
}
