/*
 * Triple-DES in ECB mode with PKCS#7 padding (the JCE's PKCS5Padding on 8-byte blocks).
 */
package com.obvetec.crypto.symmetric;

import java.security.SecureRandom;

public class DES3ECBP7 extends DES3ECB
{
	public DES3ECBP7(SecureRandom rand)
	{
		super(rand, "DESede/ECB/PKCS5Padding");
	}
}
