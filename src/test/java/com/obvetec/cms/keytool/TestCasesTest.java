package com.obvetec.cms.keytool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvetec.cards.CardFactory;
import com.obvetec.cards.IMinidriverCard;
import com.obvetec.pcsc.BasicPCSC;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class TestCasesTest
{
	@Test
	void unblocksTheBlockedUserPinAndPrintsNothing() throws Exception
	{
		BasicPCSC reader = new BasicPCSC(BasicPCSC.getReaderList(null).get(0), null);
		IMinidriverCard card = CardFactory.createInstance(reader, null, null);
		while (card.getUserTriesLeft() > 0)
		{
			try
			{
				card.LoginUser("9999".getBytes());
			}
			catch (Exception wrongPin)
			{
			}
		}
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
			System.setErr(err);
		}
		assertEquals("", printed.toString());

		card = CardFactory.createInstance(reader, null, null);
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
