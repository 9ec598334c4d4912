/*
 * Blocks the user PIN on the card and runs TestCases.main with System.err captured, expecting
 * nothing to be printed. It then logs in with "0000" and expects three tries left afterwards.
 */
package com.obvetec.cms.keytool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvetec.cards.IMinidriverCard;
import com.obvetec.cards.ReaderCard;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class TestCasesTest
{
	@Test
	void unblocksTheBlockedUserPinAndPrintsNothing() throws Exception
	{
		IMinidriverCard card = ReaderCard.open();
		ReaderCard.blockUserPin(card);
		// The card is closed before main runs, so main opens the card itself.
		card.close(true);

		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try
		{
			TestCases.main(new String[0]);
		}
		finally
		{
			// System.err is restored in finally, so a throwing main does not leave other tests
			// writing into the buffer.
			System.setErr(err);
		}
		assertEquals("", printed.toString());

		card = ReaderCard.open();
		try
		{
			card.LoginUser("0000".getBytes());
			assertEquals(3, card.getUserTriesLeft());
		}
		finally
		{
			card.close(true);
		}
	}
}
