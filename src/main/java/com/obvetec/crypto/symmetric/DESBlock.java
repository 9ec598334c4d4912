package com.obvetec.crypto.symmetric;

import com.obvetec.util.Base64;

public class DESBlock
{
	private byte[] bytes;
	
	/**
	 * Create a 8 bytes block.
	 * @param inputBytes The byte array.
	 * @param offset Offset in the byte array.
	 * @throws Exception
	 */
	public DESBlock(byte[] inputBytes,int offset) throws Exception
	{
		this.bytes = new byte[LENGTH];
		this.copyFrom(inputBytes,offset);
	}
	
	/**
	 * Create a 8 bytes block from a string. 
	 * @param s the source string.
	 * @param fromBase64 whether the string should be treated as base64 and decoded.
	 * @throws Exception 
	 */
	public DESBlock(String s, boolean fromBase64) throws Exception
	{
		this.bytes = new byte[LENGTH];
		if(fromBase64)
		{
			this.copyFrom(Base64.decoder(s.toCharArray()),0);
		}
		else
		{
			this.copyFrom(s.getBytes(),0);
		}
	}

	/**
	 * Create a 8 bytes block from the start of the byte array; missing bytes are 0.
	 * @param inputBytes
	 * @throws Exception
	 */
	public DESBlock(byte[] inputBytes) throws Exception
	{
		this.bytes = new byte[LENGTH];

		this.copyFrom(inputBytes,0);
	}
	
	public byte[] getBytes() { return this.bytes; }

	public byte[] getComplementBytes() throws Exception
	{
		try
		{
			byte b[] = new byte[LENGTH];
			
			for(int i=0;i<b.length;i++)
			{
				b[i] = (byte)(~this.bytes[i]);
			}
			return b;
		}
		catch(Throwable t)
		{
			throw new Exception("Failed to get complement of DES block.");
		}
	}
	
	private void copyFrom(byte[] inputBytes,int offset) throws Exception
	{
		try
		{
			int i=0;
			for(i=0;i<LENGTH;i++)
			{
				try
				{
					this.bytes[i] = inputBytes[i+offset];
				}
				catch(Throwable t)
				{
					this.bytes[i] = 0;
				}
			}
		}
		catch(Throwable t)
		{
			throw new Exception("Failed to initialize DES block.");
		}
	}

	public int length() { return LENGTH; }

	public String toString()
	{
		try
		{
			return Base64.encode(this.bytes);
		}
		catch(Throwable t)
		{
			return null;
		}
	}
	
    public final static int LENGTH = 8; // block length in bytes!
}
