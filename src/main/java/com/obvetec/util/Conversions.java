/*
 * Windows-style word and byte helpers (a WORD is an unsigned 16-bit value, a DWORD an unsigned
 * 32-bit one) and hex text conversions.
 */
package com.obvetec.util;

public class Conversions
{
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private Conversions()
	{
	}

	// the WORD hi:lo, e.g. makeWord(0x34, 0x12) = 0x1234.
	public static int makeWord(int lo, int hi)
	{
		return ((hi & 0xFF) << 8) | (lo & 0xFF);
	}

	// the 32 bits hiWord:loWord.
	public static int makeInt(int loWord, int hiWord)
	{
		return ((hiWord & 0xFFFF) << 16) | (loWord & 0xFFFF);
	}

	// the DWORD hiWord:loWord, never negative.
	public static long makeLong(int loWord, int hiWord)
	{
		return makeInt(loWord, hiWord) & 0xFFFFFFFFL;
	}

	public static byte loByte(int w)
	{
		return (byte) w;
	}

	public static byte hiByte(int w)
	{
		return (byte) (w >> 8);
	}

	public static int loWord(int dw)
	{
		return dw & 0xFFFF;
	}

	public static int hiWord(int dw)
	{
		return (dw >>> 16) & 0xFFFF;
	}

	public static String byteArrayToHexString(byte[] bytes)
	{
		char[] text = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++)
		{
			text[2 * i] = HEX[(bytes[i] >> 4) & 0x0F];
			text[2 * i + 1] = HEX[bytes[i] & 0x0F];
		}
		return new String(text);
	}

	// two hex digits a byte, either case; anything else is refused.
	public static byte[] hexStringToByteArray(String hex)
	{
		if (hex.length() % 2 != 0)
		{
			throw new IllegalArgumentException("Odd number of hex digits: " + hex);
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			int hi = hexDigit(hex.charAt(2 * i));
			int lo = hexDigit(hex.charAt(2 * i + 1));
			if (hi < 0 || lo < 0)
			{
				throw new IllegalArgumentException("Not a hex string: " + hex);
			}
			bytes[i] = (byte) ((hi << 4) | lo);
		}
		return bytes;
	}

	private static int hexDigit(char c)
	{
		if (c >= '0' && c <= '9') return c - '0';
		if (c >= 'A' && c <= 'F') return c - 'A' + 10;
		if (c >= 'a' && c <= 'f') return c - 'a' + 10;
		return -1;
	}

	// length rounded up to a multiple of align.
	public static int makeAligned(int length, int align)
	{
		return ((length + align - 1) / align) * align;
	}
}
