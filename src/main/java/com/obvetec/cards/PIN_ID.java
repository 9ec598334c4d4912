/*
 * The number of a card role (PIN), as the minidriver specification counts them: 0 everyone,
 * 1 the user, 2 the administrator, 3 to 7 further PINs. In a PIN_SET role n is the bit 1 << n.
 */
package com.obvetec.cards;

public class PIN_ID
{
	private final long m_id;

	public PIN_ID(long id)
	{
		m_id = id;
	}

	public PIN_ID(int id)
	{
		m_id = id;
	}

	public long get()
	{
		return m_id;
	}

	// the set that holds this role only, e.g. role 2 gives the set value 0x04.
	public static Minidriver_CardMod.PIN_SET get_PIN_SET(PIN_ID pin)
	{
		return get_PIN_SET((byte) pin.get());
	}

	public static Minidriver_CardMod.PIN_SET get_PIN_SET(byte id)
	{
		Minidriver_CardMod.PIN_SET set = new Minidriver_CardMod.PIN_SET(0);
		set.add(id);
		return set;
	}

	@Override
	public String toString()
	{
		return String.valueOf(m_id);
	}
}
