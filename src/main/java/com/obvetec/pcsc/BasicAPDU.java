/*
 * One APDU exchanged with a reader: the bytes and a status. A command carries the whole APDU
 * with status 0; an answer carries the response data and its status word (SW1 SW2).
 */
package com.obvetec.pcsc;

public class BasicAPDU
{
	private final byte[] bytes;
	private final int status;

	public BasicAPDU(byte[] bytes, int status)
	{
		this.bytes = bytes;
		this.status = status;
	}

	public byte[] getBytes()
	{
		return this.bytes;
	}

	public int getStatus()
	{
		return this.status;
	}
}
