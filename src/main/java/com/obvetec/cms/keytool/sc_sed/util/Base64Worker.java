/*
 * Base64 decoding for the licence classes; com.obvetec.util.Base64 does the work.
 */
package com.obvetec.cms.keytool.sc_sed.util;

import com.obvetec.util.Base64;

public class Base64Worker
{
	private Base64Worker()
	{
	}

	public static byte[] decode(char[] text)
	{
		return Base64.decoder(text);
	}
}
