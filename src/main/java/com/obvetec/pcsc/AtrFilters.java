/*
 * A list of ATR patterns, each with a mask of the same length and a name. An ATR matches a
 * pattern when it has the pattern's length and agrees with it on every bit the mask sets. The
 * name only labels the pattern in an error.
 */
package com.obvetec.pcsc;

import com.obvetec.util.Conversions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AtrFilters
{
	private static class AtrFilter
	{
		final byte[] atr;
		final byte[] mask;

		AtrFilter(byte[] atr, byte[] mask)
		{
			this.atr = atr;
			this.mask = mask;
		}

		boolean matches(byte[] candidate)
		{
			if (candidate == null || candidate.length != atr.length)
			{
				return false;
			}
			for (int i = 0; i < atr.length; i++)
			{
				if (((candidate[i] ^ atr[i]) & mask[i]) != 0)
				{
					return false;
				}
			}
			return true;
		}
	}

	private final List<AtrFilter> filters = new ArrayList<AtrFilter>();

	// hexAtr and hexMask are hex strings of the same length; adding a pattern and mask already
	// listed changes nothing.
	public synchronized void Add(String hexAtr, String hexMask, String name) throws Exception
	{
		byte[] atr = Conversions.hexStringToByteArray(hexAtr);
		byte[] mask = Conversions.hexStringToByteArray(hexMask);
		if (atr.length == 0 || atr.length != mask.length)
		{
			throw new Exception("AtrFilters: ATR and mask differ in length (" + name + ").");
		}
		add(new AtrFilter(atr, mask));
	}

	public void Add(AtrFilters other)
	{
		for (AtrFilter f : other.snapshot())
		{
			add(f);
		}
	}

	public synchronized boolean DoesAnyMatch(byte[] atr)
	{
		for (AtrFilter f : this.filters)
		{
			if (f.matches(atr))
			{
				return true;
			}
		}
		return false;
	}

	public synchronized int getCnt()
	{
		return this.filters.size();
	}

	private synchronized void add(AtrFilter filter)
	{
		for (AtrFilter f : this.filters)
		{
			if (Arrays.equals(f.atr, filter.atr) && Arrays.equals(f.mask, filter.mask))
			{
				return;
			}
		}
		this.filters.add(filter);
	}

	private synchronized List<AtrFilter> snapshot()
	{
		return new ArrayList<AtrFilter>(this.filters);
	}
}
