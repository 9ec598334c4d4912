/*
 * Base64 text to bytes and back; java.util.Base64 does the work. The decoder accepts text broken
 * into lines.
 */
package com.obvetec.util;

public class Base64
{
	private Base64()
	{
	}

	public static byte[] decoder(char[] text)
	{
		return java.util.Base64.getMimeDecoder().decode(new String(text));
	}

	public static String encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
