/*
 * The PIN policy a card keeps per role in card property 0x80 (14 bytes): [0] tries, [1] least
 * length, [2] most length, [3] allowed character classes (0x01 digits, 0x02 upper case letters,
 * 0x04 lower case letters, 0x08 other characters; 0 allows all), [4] how many classes a PIN must
 * mix, [5] most repeats of one character in a row (0 = any), [8] unblock allowed, [9] single
 * sign-on. The card driver then sets the tries left and the role's rights read elsewhere.
 */
package com.obvetec.cards;

import com.obvetec.util.IStringResource;

import java.text.MessageFormat;

public class CNetPinPolicy implements IPinPolicy
{
	private static final int CLASS_DIGITS = 0x01;
	private static final int CLASS_UPPER = 0x02;
	private static final int CLASS_LOWER = 0x04;
	private static final int CLASS_OTHERS = 0x08;
	private static final String[] CLASS_KEYS = { "PinPolicy.Class.Digits", "PinPolicy.Class.UpperCase",
			"PinPolicy.Class.LowerCase", "PinPolicy.Class.Others" };

	private final IStringResource m_resource;
	private int m_iTries;
	private int m_iMinLength;
	private int m_iMaxLength;
	private int m_iAllowedClasses;
	private int m_iRequiredClasses;
	private int m_iMaxRepeats;
	private boolean m_bUnblockAllowed;
	private boolean m_bChangeNotAllowed;
	private boolean m_bFlag0;
	private boolean m_bChangeOnFirstUse;

	public CNetPinPolicy(IStringResource resource)
	{
		m_resource = resource;
	}

	public void fromBinary(byte[] policy)
	{
		m_iTries = policy[0] & 0xFF;
		m_iMinLength = policy[1] & 0xFF;
		m_iMaxLength = policy[2] & 0xFF;
		m_iAllowedClasses = policy[3] & 0x0F;
		if (m_iAllowedClasses == 0)
		{
			m_iAllowedClasses = CLASS_DIGITS | CLASS_UPPER | CLASS_LOWER | CLASS_OTHERS;
		}
		m_iRequiredClasses = policy[4] & 0xFF;
		m_iMaxRepeats = policy[5] & 0xFF;
		m_bUnblockAllowed = policy[8] != 0;
	}

	// the tries: the most the card allows until setTriesLeft sets those left.
	public int getTriesLeft()
	{
		return m_iTries;
	}

	public void setTriesLeft(int triesLeft)
	{
		m_iTries = triesLeft;
	}

	public void setUnblockAllowed(boolean unblockAllowed)
	{
		m_bUnblockAllowed = unblockAllowed;
	}

	public void setChangeNotAllowed(boolean changeNotAllowed)
	{
		m_bChangeNotAllowed = changeNotAllowed;
	}

	// bit 0 of the role's PIN_INFO flags.
	public void setFlag0(boolean flag0)
	{
		m_bFlag0 = flag0;
	}

	public void setChangeOnFirstUse(boolean changeOnFirstUse)
	{
		m_bChangeOnFirstUse = changeOnFirstUse;
	}

	@Override
	public CValidatePinResult validatePin(String pin, String confirm)
	{
		CValidatePinResult result = new CValidatePinResult();

		result.add(pin.length() >= m_iMinLength && pin.length() <= m_iMaxLength,
				MessageFormat.format(m_resource.getString("PinPolicy.Length"), m_iMinLength, m_iMaxLength));

		int used = 0;
		int longestRun = 0;
		int run = 0;
		for (int i = 0; i < pin.length(); i++)
		{
			used |= classOf(pin.charAt(i));
			run = (i > 0 && pin.charAt(i) == pin.charAt(i - 1)) ? run + 1 : 1;
			longestRun = Math.max(longestRun, run);
		}

		String allowed = "";
		for (int i = 0; i < CLASS_KEYS.length; i++)
		{
			if ((m_iAllowedClasses & (1 << i)) != 0)
			{
				allowed += (allowed.length() == 0 ? "" : ", ") + m_resource.getString(CLASS_KEYS[i]);
			}
		}
		result.add((used & ~m_iAllowedClasses) == 0,
				MessageFormat.format(m_resource.getString("PinPolicy.Classes"), allowed));

		if (m_iRequiredClasses > 1)
		{
			result.add(Integer.bitCount(used) >= m_iRequiredClasses,
					MessageFormat.format(m_resource.getString("PinPolicy.ClassesRequired"), m_iRequiredClasses));
		}
		if (m_iMaxRepeats > 0)
		{
			result.add(longestRun <= m_iMaxRepeats,
					MessageFormat.format(m_resource.getString("PinPolicy.Repeats"), m_iMaxRepeats));
		}
		result.add(pin.equals(confirm), m_resource.getString("PinPolicy.Match"));
		return result;
	}

	private static int classOf(char c)
	{
		if (c >= '0' && c <= '9')
			return CLASS_DIGITS;
		if (c >= 'A' && c <= 'Z')
			return CLASS_UPPER;
		if (c >= 'a' && c <= 'z')
			return CLASS_LOWER;
		return CLASS_OTHERS;
	}
}
