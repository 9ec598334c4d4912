/*
 * Triple-DES in CBC mode; it makes new random DESede keys.
 */
package com.obvetec.crypto.symmetric;

import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class DES3CBC
{
	private final SecureRandom rand;

	public DES3CBC(SecureRandom rand, String cryptoProvider) throws Exception
	{
		ProviderHandler.addJCEProvider(cryptoProvider);
		this.rand = (rand == null) ? new SecureRandom() : rand;
	}

	// a new random three-key DESede key (24 bytes in RAW format).
	public SecretKey getKey() throws Exception
	{
		KeyGenerator generator = KeyGenerator.getInstance(DES3Key.ALGORITHM);
		generator.init(168, this.rand);
		return generator.generateKey();
	}
}
