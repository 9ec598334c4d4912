/*
 * Checks the byte and word helpers in Conversions with traced values, and checks hex conversion
 * both ways, including the inputs that are refused.
 */
package com.obvetec.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ConversionsTest
{
	@Test
	void wordsAndBytesInTheOrderNetCardUses()
	{
		// an answer's namespace id (bytes 0-3) and exception id (bytes 4-5), read as
		// NetCard.CardTransport.throwIfError does: System (13786396) and a 16-bit id above 0x7FFF.
		byte[] answer = { 0x00, (byte) 0xD2, 0x5D, 0x1C, (byte) 0xD4, (byte) 0xB0 };
		// makeWord takes the low byte first: makeWord(0x1C, 0x5D) is 0x5D1C and makeWord(0xD2,
		// 0x00) is 0x00D2. makeInt takes the low word first, so the result is 0x00D25D1C, which is
		// 13786396: the bytes are read big-endian.
		assertEquals(13786396, Conversions.makeInt(Conversions.makeWord(answer[3], answer[2]),
				Conversions.makeWord(answer[1], answer[0])));
		// makeWord(0xB0, 0xD4) is 0xD4B0, which is 54448 and not negative, so the word is
		// unsigned.
		assertEquals(54448, Conversions.makeWord(answer[5], answer[4]));

		// PIN_INFO's DWORDs (getPinInfo) are little-endian and never negative.
		byte[] pin = { 0x2C, 0x01, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
		// makeWord(0x2C, 0x01) is 0x012C, which is 300, and a high word of 0 leaves 300.
		assertEquals(300L, Conversions.makeLong(Conversions.makeWord(pin[0], pin[1]), Conversions.makeWord(pin[2], pin[3])));
		// Four 0xFF bytes give 4294967295 as a long, not -1.
		assertEquals(0xFFFFFFFFL, Conversions.makeLong(Conversions.makeWord(pin[4], pin[5]), Conversions.makeWord(pin[6], pin[7])));

		// the akid file: written by writeAdminKeyState, read back by setAdminKeyIsDefault.
		int flag = 0x8765ABCD;
		byte[] akid = { Conversions.loByte(Conversions.loWord(flag)), Conversions.hiByte(Conversions.loWord(flag)),
				Conversions.loByte(Conversions.hiWord(flag)), Conversions.hiByte(Conversions.hiWord(flag)) };
		// The int is split low byte first, so the file holds CD AB 65 87.
		assertArrayEquals(new byte[] { (byte) 0xCD, (byte) 0xAB, 0x65, (byte) 0x87 }, akid);
		// Rebuilding the bytes gives back 0x8765ABCD, which is a negative int, with the sign bit
		// intact.
		assertEquals(flag, Conversions.makeInt(Conversions.makeWord(akid[0], akid[1]), Conversions.makeWord(akid[2], akid[3])));

		// NetCard.pinMask: role 3 is bit 2.
		assertEquals(4, Conversions.loByte(1 << (3 - 1)));
		// makeAligned rounds up to the next multiple: 9 becomes 16, and 8 is already aligned and
		// stays 8.
		assertEquals(16, Conversions.makeAligned(9, 8));
		assertEquals(8, Conversions.makeAligned(8, 8));
	}

	@Test
	void hexBothWaysAndNonHexRefused()
	{
		byte[] bytes = { 0x00, (byte) 0xD5, (byte) 0xE6, (byte) 0xDB, 0x0F };
		// Upper case, two digits per byte with no separators, and a leading zero byte is kept.
		assertEquals("00D5E6DB0F", Conversions.byteArrayToHexString(bytes));
		// Input of mixed case decodes to the same bytes.
		assertArrayEquals(bytes, Conversions.hexStringToByteArray("00d5E6db0f"));
		assertEquals("", Conversions.byteArrayToHexString(new byte[0]));
		// This is the same text that CardHelperTest says an unidentified card's CSN reads.
		assertThrows(IllegalArgumentException.class, () -> Conversions.hexStringToByteArray("not initialized"));
		assertThrows(IllegalArgumentException.class, () -> Conversions.hexStringToByteArray("0G"));
		// Three digits cannot make whole bytes, so an odd length is refused.
		assertThrows(IllegalArgumentException.class, () -> Conversions.hexStringToByteArray("ABC"));
	}
}
