/*
 * Types of the smart card minidriver interface (enumerations in the order, and so with the
 * ordinals, of the minidriver specification; PIN sets; PIN information) and the display names of
 * PIN purposes and roles, read from the string resource.
 */
package com.obvetec.cards;

import com.obvetec.util.IStringResource;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public final class Minidriver_CardMod
{
	// states of the admin key kept in the card file "akid".
	public static final int KEY_STATE_UNKNOWN = 0;
	public static final int KEY_STATE_DEFAULT_ZEROS = 1;

	public enum SECRET_TYPE
	{
		AlphaNumericPinType, ExternalPinType, ChallengeResponsePinType, EmptyPinType
	}

	public enum SECRET_PURPOSE
	{
		AuthenticationPin, DigitalSignaturePin, EncryptionPin, NonRepudiationPin, AdministratorPin,
		PrimaryCardPin, UnblockOnlyPin
	}

	public enum PIN_CACHE_POLICY_TYPE
	{
		PinCacheNormal, PinCacheTimed, PinCacheNone, PinCacheAlwaysPrompt
	}

	public enum CARD_FILE_ACCESS_CONDITION
	{
		InvalidAc, EveryoneReadUserWriteAc, UserWriteExecuteAc, EveryoneReadAdminWriteAc, UnknownAc,
		UserReadWriteAc, AdminReadWriteAc
	}

	public enum CARD_DIRECTORY_ACCESS_CONDITION
	{
		InvalidDirAc, UserCreateDeleteDirAc, AdminCreateDeleteDirAc
	}

	private Minidriver_CardMod()
	{
	}

	public static SECRET_TYPE lookUp_SECRET_TYPE_ByOrdinal(int ordinal)
	{
		return byOrdinal(SECRET_TYPE.values(), ordinal);
	}

	public static SECRET_PURPOSE lookUp_SECRET_PURPOSE_ByOrdinal(int ordinal)
	{
		return byOrdinal(SECRET_PURPOSE.values(), ordinal);
	}

	public static PIN_CACHE_POLICY_TYPE lookUp_PIN_CACHE_POLICY_TYPE_ByOrdinal(int ordinal)
	{
		return byOrdinal(PIN_CACHE_POLICY_TYPE.values(), ordinal);
	}

	private static <E> E byOrdinal(E[] values, int ordinal)
	{
		if (ordinal < 0 || ordinal >= values.length)
		{
			throw new IllegalArgumentException("No constant with ordinal " + ordinal);
		}
		return values[ordinal];
	}

	/**
	 * A set of roles: role n is the bit 1 << n of one byte, so roles 0 to 7 fit.
	 */
	public static class PIN_SET
	{
		private int m_bits;

		public PIN_SET(int bits)
		{
			m_bits = bits & 0xFF;
		}

		public byte get()
		{
			return (byte) m_bits;
		}

		public void add(byte id)
		{
			add((long) id);
		}

		public void add(long id)
		{
			if (id >= 0 && id < 8)
			{
				m_bits |= 1 << id;
			}
		}

		// adds the roles whose bits are set in bits.
		public void addBits(int bits)
		{
			m_bits |= bits & 0xFF;
		}

		public void del(PIN_ID pin)
		{
			if (isIn(pin))
			{
				m_bits &= ~(1 << pin.get());
			}
		}

		public boolean isIn(PIN_ID pin)
		{
			return pin.get() >= 0 && pin.get() < 8 && (m_bits & (1 << pin.get())) != 0;
		}

		// the roles of the set, lowest first.
		public PIN_ID[] getRoles()
		{
			List<PIN_ID> roles = new ArrayList<PIN_ID>();
			for (int i = 0; i < 8; i++)
			{
				if ((m_bits & (1 << i)) != 0)
				{
					roles.add(new PIN_ID(i));
				}
			}
			return roles.toArray(new PIN_ID[0]);
		}

		public int count()
		{
			return Integer.bitCount(m_bits);
		}

		@Override
		public String toString()
		{
			StringBuilder text = new StringBuilder("{");
			PIN_ID[] roles = getRoles();
			for (int i = 0; i < roles.length; i++)
			{
				text.append(i == 0 ? "" : ", ").append(roles[i].get());
			}
			return text.append("}").toString();
		}
	}

	public static class PIN_CACHE_POLICY
	{
		public long dwVersion;
		public PIN_CACHE_POLICY_TYPE PinCachePolicyType;
		public long dwPinCachePolicyInfo;
	}

	public static class PIN_INFO
	{
		public long dwVersion;
		public SECRET_TYPE PinType;
		public SECRET_PURPOSE PinPurpose;
		public PIN_SET dwChangePermission = new PIN_SET(0);
		public PIN_SET dwUnblockPermission = new PIN_SET(0);
		public PIN_CACHE_POLICY PinCachePolicy = new PIN_CACHE_POLICY();
		public long dwFlags;
	}

	public static String getPinPurposeString(SECRET_PURPOSE purpose, IStringResource resource)
	{
		return resource.getString("Minidriver_CardMod.PinPurpose." + purpose.name());
	}

	public static String getRoleString(PIN_ID pin, IStringResource resource)
	{
		return MessageFormat.format(resource.getString("Minidriver_CardMod.Role"), String.valueOf(pin.get()));
	}

	/**
	 * The card's name for the role; when other roles of set have the same name, " (n)" follows,
	 * n numbering the roles of that name from 1, lowest role first.
	 */
	public static String getPinName(IMinidriverCard card, PIN_ID pin, PIN_SET set)
	{
		String name = card.getRolePinPurposeString(pin);
		int others = 0;
		int before = 0;
		PIN_ID[] roles = set.getRoles();
		for (int i = 0; i < roles.length; i++)
		{
			if (roles[i].get() != pin.get() && card.getRolePinPurposeString(roles[i]).equals(name))
			{
				others++;
				if (roles[i].get() < pin.get())
				{
					before++;
				}
			}
		}
		if (others > 0)
		{
			name += " (" + (before + 1) + ")";
		}
		return name;
	}
}
