/*
 * Opens the card in the first reader (the stand-in card) through CardFactory, outside the window,
 * and blocks its user PIN.
 */
package com.obvetec.cards;

import com.obvetec.pcsc.BasicPCSC;

public class ReaderCard
{
	public static IMinidriverCard open() throws Exception
	{
		return CardFactory.createInstance(new BasicPCSC(BasicPCSC.getReaderList(null).get(0), null), null, null);
	}

	// wrong user PINs until none is left
	public static void blockUserPin(IMinidriverCard card) throws Exception
	{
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
	}
}
