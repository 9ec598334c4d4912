/*
 * An operator card of the card management system carries the file "cmsop" in its root.
 */
package com.obvetec.cards;

import java.util.Arrays;

public class CCmsOperatorCard
{
	private CCmsOperatorCard()
	{
	}

	public static boolean isCmsOperatorCard(IMinidriverCard card) throws Exception
	{
		return Arrays.asList(card.ListFiles("root")).contains("cmsop");
	}
}
