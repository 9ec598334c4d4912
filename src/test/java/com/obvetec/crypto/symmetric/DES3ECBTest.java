/*
 * Checks DES3ECB and DES3ECBP7 against the JDK's DESede cipher under one fixed 24-byte key,
 * without padding and with PKCS#7 padding. It also checks that a generated DES3Key written to a
 * properties file loads back to the same bytes.
 */
package com.obvetec.crypto.symmetric;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DES3ECBTest
{
	private static final byte[] KEY = new byte[24];
	static
	{
		for (int i = 0; i < KEY.length; i++)
		{
			// For example, i = 1 gives 0x12, i = 16 gives 0x10, and i = 23 gives 0x11 * 7 + 23 =
			// 0x8E. The key is fixed so the JDK cipher and the class share it.
			KEY[i] = (byte) (0x11 * (i % 16) + i);
		}
	}

	private static byte[] jdk(String transformation, int mode, byte[] data) throws Exception
	{
		Cipher c = Cipher.getInstance(transformation);
		c.init(mode, new SecretKeySpec(KEY, "DESede"));
		return c.doFinal(data);
	}

	@Test
	void ecbWithoutPaddingMatchesTheJdk() throws Exception
	{
		byte[] challenge = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
		DES3ECB des = new DES3ECB(null);
		des.setKey(new DES3Key(KEY, null));

		byte[] enc = des.encrypt(challenge);
		assertArrayEquals(jdk("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE, challenge), enc);
		assertArrayEquals(challenge, des.decrypt(enc));
		// Five bytes are not a whole number of 8-byte blocks, and without padding encryption
		// throws.
		assertThrows(Exception.class, () -> des.encrypt(new byte[5]));
	}

	@Test
	void ecbWithPkcs7PaddingMatchesTheJdk() throws Exception
	{
		DES3ECB plain = new DES3ECB(null);
		// The padding cipher is built over the plain cipher's rand field.
		DES3ECBP7 des = new DES3ECBP7(plain.rand);
		des.setKey(new DES3Key(KEY, null));

		byte[] pin = "12345".getBytes("US-ASCII");
		byte[] enc = des.encrypt(pin);
		// Five bytes pad to one block with three bytes of 0x03. For 8-byte blocks the JDK's
		// PKCS5Padding is the same scheme as PKCS#7.
		assertEquals(8, enc.length);
		assertArrayEquals(jdk("DESede/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, pin), enc);
		assertArrayEquals(pin, des.decrypt(enc));

		// a whole block gains a whole block of padding: 08 08 08 08 08 08 08 08.
		byte[] block = "12345678".getBytes("US-ASCII");
		plain.setKey(new DES3Key(KEY, null));
		// Decrypting with the unpadded cipher keeps the padding visible: 8 data bytes followed by
		// eight bytes of 0x08.
		byte[] padded = plain.decrypt(des.encrypt(block));
		assertEquals(16, padded.length);
		assertEquals(8, padded[15]);
		assertEquals(8, padded[8]);
	}

	@Test
	void generatedKeyLoadsBackFromItsFile(@TempDir Path dir) throws Exception
	{
		DES3Key key = new DES3Key((String) null);
		String file = dir.resolve("key.properties").toString();
		key.toFile(file);
		assertArrayEquals(key.getEncoded(), new DES3Key(file, 0, null).getEncoded());
	}
}
