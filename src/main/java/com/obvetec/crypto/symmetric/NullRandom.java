/*
 * Replaces SecureRandom output with a constant: nextBytes, generateSeed and the static getSeed
 * fill every byte with k. Both setSeed overloads ignore their input. The static getInstance
 * returns a new NullRandom whatever algorithm and provider are named.
 */
package com.obvetec.crypto.symmetric;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

public class NullRandom extends SecureRandom
{
	public static final long serialVersionUID = 47029009l;
	
	/**
	 * Shared by all instances; the shown code never assigns it after it is declared.
	 */
	private static byte k=0;
	
	public NullRandom()
	{
		super();
	}
	
	public NullRandom(byte[] seed)
	{
		super(seed);
	}
	
	protected NullRandom(SecureRandomSpi secureRandomSpi,Provider p)
	{
		super(secureRandomSpi,p);
	}
	public byte[] generateSeed(int numBytes)
	{
		byte[] b = new byte[numBytes];
		
		for(int i =0;i<numBytes;i++)
		{
			b[i] = k;
		}
		return b;
	}
	
	public static SecureRandom getInstance(String algoritm,String provider)
	{
		return new NullRandom();
	}
	
	public static byte[] getSeed(int numBytes)
	{
		byte[] b = new byte[numBytes];
		
		for(int i =0;i<numBytes;i++)
		{
			b[i] = k;
		}
		return b;
	}
	
	public synchronized void nextBytes(byte[] bytes)
	{
		for(int i =0;i<bytes.length;i++)
		{
			bytes[i] = k;
		}
	}
	
	public synchronized void setSeed(byte[] seed)
	{
		// do nothing.
	}
	
	public void setSeed(long seed)
	{
		//do nothing.
	}
}
