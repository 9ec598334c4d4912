/*
 * Stand-in for the wire codec of the card's .NET service client library, which no registry
 * serves. The stand-in card (standin.reader) uses the same codec, so both ends agree.
 * A call is one APDU: CLA 0x80, INS 0xC2, P1 P2 0, data = method name in UTF-8, a 0 byte, then
 * the arguments (byte and boolean 1 byte, int 4 bytes big-endian, byte[] and String a 4-byte
 * length, -1 for null, then the bytes / UTF-8; String[] and int[] a count, then the items).
 * The answer is a 4-byte namespace id and a 2-byte exception id, both 0 on success, then the
 * return value in the same encoding.
 */
package net.vx4.lib.smartcard.netcard.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.smartcardio.CommandAPDU;

public final class Marshal
{
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final byte[] in;
	private int pos;

	public Marshal()
	{
		in = null;
	}

	public Marshal(byte[] data, int offset)
	{
		in = data;
		pos = offset;
	}

	public static CommandAPDU command(String method, Object... args)
	{
		Marshal m = new Marshal();
		byte[] name = method.getBytes(StandardCharsets.UTF_8);
		m.out.write(name, 0, name.length);
		m.out.write(0);
		for (Object arg : args)
		{
			m.put(arg);
		}
		byte[] data = m.toBytes();
		// extended length once the data no longer fits a short APDU
		return new CommandAPDU(0x80, 0xC2, 0, 0, data, data.length > 255 ? 65536 : 256);
	}

	// reads the method name of a command's data and leaves the reader on the first argument.
	public String method()
	{
		int start = pos;
		while (in[pos] != 0)
		{
			pos++;
		}
		return new String(in, start, pos++ - start, StandardCharsets.UTF_8);
	}

	public static byte[] answer(int namespaceId, int exceptionId, byte[] value)
	{
		Marshal m = new Marshal();
		m.putInt(namespaceId);
		m.out.write(exceptionId >> 8);
		m.out.write(exceptionId);
		m.out.write(value, 0, value.length);
		return m.toBytes();
	}

	public Marshal put(Object v)
	{
		if (v == null)
		{
			putInt(-1);
		}
		else if (v instanceof Byte)
		{
			out.write((Byte) v);
		}
		else if (v instanceof Boolean)
		{
			out.write((Boolean) v ? 1 : 0);
		}
		else if (v instanceof Integer)
		{
			putInt((Integer) v);
		}
		else if (v instanceof String)
		{
			put(((String) v).getBytes(StandardCharsets.UTF_8));
		}
		else if (v instanceof byte[])
		{
			byte[] b = (byte[]) v;
			putInt(b.length);
			out.write(b, 0, b.length);
		}
		else if (v instanceof String[])
		{
			putInt(((String[]) v).length);
			for (String s : (String[]) v)
			{
				put(s);
			}
		}
		else if (v instanceof int[])
		{
			putInt(((int[]) v).length);
			for (int i : (int[]) v)
			{
				putInt(i);
			}
		}
		else
		{
			throw new IllegalArgumentException("no wire encoding for " + v.getClass().getName());
		}
		return this;
	}

	private void putInt(int v)
	{
		out.write(v >> 24);
		out.write(v >> 16);
		out.write(v >> 8);
		out.write(v);
	}

	public byte[] toBytes()
	{
		return out.toByteArray();
	}

	public byte getByte()
	{
		return in[pos++];
	}

	public boolean getBoolean()
	{
		return in[pos++] != 0;
	}

	public int getInt()
	{
		int v = ((in[pos] & 0xFF) << 24) | ((in[pos + 1] & 0xFF) << 16) | ((in[pos + 2] & 0xFF) << 8) | (in[pos + 3] & 0xFF);
		pos += 4;
		return v;
	}

	public byte[] getBytes()
	{
		int len = getInt();
		if (len < 0)
		{
			return null;
		}
		byte[] b = new byte[len];
		System.arraycopy(in, pos, b, 0, len);
		pos += len;
		return b;
	}

	public String getString()
	{
		byte[] b = getBytes();
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	public String[] getStrings()
	{
		int n = getInt();
		if (n < 0)
		{
			return null;
		}
		String[] s = new String[n];
		for (int i = 0; i < n; i++)
		{
			s[i] = getString();
		}
		return s;
	}

	public int[] getInts()
	{
		int n = getInt();
		if (n < 0)
		{
			return null;
		}
		int[] v = new int[n];
		for (int i = 0; i < n; i++)
		{
			v[i] = getInt();
		}
		return v;
	}
}
