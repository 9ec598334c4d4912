/*
 * Makes the card driver for the card in a reader: a NetCard when it identifies the card (its ATR
 * is supported and the card answers), else null.
 */
package com.obvetec.cards;

import com.obvetec.logging.ILogger;
import com.obvetec.pcsc.BasicPCSC;
import com.obvetec.util.IStringResource;

public class CardFactory
{
	private CardFactory()
	{
	}

	public static IMinidriverCard createInstance(BasicPCSC pcsc, IStringResource resource, ILogger log)
	{
		try
		{
			byte[] atr = pcsc.getATR();
			NetCard card = new NetCard(pcsc, resource, log);
			if (card.IdentifyCard(atr))
			{
				return card;
			}
		}
		catch (Exception e)
		{
			if (log != null)
			{
				log.WriteLog(3, "[CardFactory.createInstance] failed: " + e.getMessage());
			}
		}
		return null;
	}
}
