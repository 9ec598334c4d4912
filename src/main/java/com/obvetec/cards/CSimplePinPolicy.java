/*
 * The policy of a card that keeps none: 4 to 8 characters, and the two entries match.
 */
package com.obvetec.cards;

import com.obvetec.util.IStringResource;

import java.text.MessageFormat;

/**
 * Both rules are always reported, passed or not, so "12345" confirmed as "1234" gives two items:
 * length OK (5 lies in 4 to 8), match FAILED.
 */
public class CSimplePinPolicy implements IPinPolicy
{
	/**
	 * Both bounds are inclusive: a PIN of 4 or 8 characters passes, one of 3 or 9 fails.
	 */
	private static final int MIN_LENGTH = 4;
	private static final int MAX_LENGTH = 8;

	private final IStringResource m_resource;

	public CSimplePinPolicy(IStringResource resource)
	{
		m_resource = resource;
	}

	@Override
	public CValidatePinResult validatePin(String pin, String confirm)
	{
		CValidatePinResult result = new CValidatePinResult();
		result.add(pin.length() >= MIN_LENGTH && pin.length() <= MAX_LENGTH,
				MessageFormat.format(m_resource.getString("PinPolicy.Length"), MIN_LENGTH, MAX_LENGTH));
		result.add(pin.equals(confirm), m_resource.getString("PinPolicy.Match"));
		return result;
	}
}
