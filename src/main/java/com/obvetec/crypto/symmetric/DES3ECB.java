/*
 * Triple-DES in ECB mode without padding under a DES3Key: the data must be a whole number of
 * 8-byte blocks.
 */
package com.obvetec.crypto.symmetric;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DES3ECB
{
	// the random source handed to the cipher; a new SecureRandom when none is given.
	public SecureRandom rand;

	private final String transformation;
	private DES3Key key = null;

	public DES3ECB(SecureRandom rand)
	{
		this(rand, "DESede/ECB/NoPadding");
	}

	protected DES3ECB(SecureRandom rand, String transformation)
	{
		this.rand = (rand == null) ? new SecureRandom() : rand;
		this.transformation = transformation;
	}

	public void setKey(DES3Key key)
	{
		this.key = key;
	}

	public byte[] encrypt(byte[] data) throws Exception
	{
		return run(Cipher.ENCRYPT_MODE, data);
	}

	public byte[] decrypt(byte[] data) throws Exception
	{
		return run(Cipher.DECRYPT_MODE, data);
	}

	private byte[] run(int mode, byte[] data) throws Exception
	{
		if (this.key == null)
		{
			throw new Exception("DES3ECB: no key set.");
		}
		Cipher cipher = Cipher.getInstance(this.transformation);
		cipher.init(mode, new SecretKeySpec(this.key.getEncoded(), DES3Key.ALGORITHM), this.rand);
		return cipher.doFinal(data);
	}
}
