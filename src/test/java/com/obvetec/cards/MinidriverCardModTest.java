/*
 * Checks Minidriver_CardMod's PIN role sets and enum lookups without a card. A PIN_SET keeps each
 * role as a bit, with role n at 1 << n, and the first test builds one both from masks and from add
 * and del calls. The name test drives getPinName through a dynamic proxy in place of a card, so no
 * reader is needed.
 */
package com.obvetec.cards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MinidriverCardModTest
{
	/**
	 * Turns the roles into their long values so assertArrayEquals can compare them with a plain
	 * array.
	 */
	private static long[] ids(PIN_ID[] roles)
	{
		long[] ids = new long[roles.length];
		for (int i = 0; i < roles.length; i++)
			ids[i] = roles[i].get();
		return ids;
	}

	@Test
	void pinSetsUseBitOneShiftedByTheRole()
	{
		// Role 2 gives 1 << 2 = 0x04, and role 0 gives 0x01, so role n maps to bit n with no
		// offset.
		assertEquals(0x04, PIN_ID.get_PIN_SET(new PIN_ID(2)).get());
		assertEquals(0x01, PIN_ID.get_PIN_SET((byte) 0).get());

		// getUnblockPinList: addBits adds the bits to an empty set: roles 1 and 2 in card form (role n
		// = bit n-1) shifted left once, role 2 masked off.
		Minidriver_CardMod.PIN_SET set = new Minidriver_CardMod.PIN_SET(0);
		// Worked: 0x03 << 1 = 0x06, and 0xFF ^ 0x04 = 0xFB, so 0x06 & 0xFB = 0x02, which leaves
		// only role 1.
		set.addBits((0x03 << 1) & (0xFF ^ PIN_ID.get_PIN_SET((byte) 2).get()));
		// 0x80 is bit 7, so role 7 joins the set and the byte becomes 0x82.
		set.addBits(0x80);
		assertArrayEquals(new long[] { 1, 7 }, ids(set.getRoles()));
		assertEquals(2, set.count());
		assertTrue(set.isIn(new PIN_ID(7L)));
		assertFalse(set.isIn(new PIN_ID(3)));
		// Role 8 would need bit 8, which lies outside the set's byte, so it is never a member.
		assertFalse(set.isIn(new PIN_ID(8)));
		assertEquals((byte) 0x82, set.get());

		// Role 3 is given as a long and role 8 as a byte; after the calls only roles 3 and 7
		// remain, so adding role 8 leaves the set unchanged.
		set.add(3L);
		set.add((byte) 8);
		set.del(new PIN_ID(1));
		assertArrayEquals(new long[] { 3, 7 }, ids(set.getRoles()));
		// toString lists the roles in ascending order inside braces, separated by a comma and a
		// space.
		assertEquals("{3, 7}", set.toString());
	}

	@Test
	void ordinalsFollowTheMinidriverSpecification()
	{
		assertEquals(Minidriver_CardMod.SECRET_PURPOSE.UnblockOnlyPin, Minidriver_CardMod.lookUp_SECRET_PURPOSE_ByOrdinal(6));
		assertEquals(Minidriver_CardMod.SECRET_TYPE.ChallengeResponsePinType, Minidriver_CardMod.lookUp_SECRET_TYPE_ByOrdinal(2));
		assertEquals(Minidriver_CardMod.PIN_CACHE_POLICY_TYPE.PinCacheTimed,
				Minidriver_CardMod.lookUp_PIN_CACHE_POLICY_TYPE_ByOrdinal(1));
		// Ordinal 7 is one past UnblockOnlyPin, so the lookup throws instead of returning null.
		assertThrows(IllegalArgumentException.class, () -> Minidriver_CardMod.lookUp_SECRET_PURPOSE_ByOrdinal(7));
	}

	@Test
	void pinNamesNumberRolesOfTheSameName()
	{
		Map<Long, String> names = Map.of(1L, "Primary Card PIN", 3L, "PUC", 5L, "PUC");
		// Every call on the proxy returns the name mapped to the PIN_ID in its first argument,
		// which is all getPinName uses here.
		IMinidriverCard card = (IMinidriverCard) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IMinidriverCard.class }, (proxy, method, args) -> names.get(((PIN_ID) args[0]).get()));
		// 0x2A has bits 1, 3 and 5 set, so the set holds roles 1, 3 and 5.
		Minidriver_CardMod.PIN_SET set = new Minidriver_CardMod.PIN_SET(0x2A);

		assertEquals("Primary Card PIN", Minidriver_CardMod.getPinName(card, new PIN_ID(1), set));
		// Roles 3 and 5 share a name, so getPinName numbers them in role order, while the unique
		// name of role 1 stays bare.
		assertEquals("PUC (1)", Minidriver_CardMod.getPinName(card, new PIN_ID(3), set));
		assertEquals("PUC (2)", Minidriver_CardMod.getPinName(card, new PIN_ID(5), set));
	}
}
