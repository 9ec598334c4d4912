package com.obvetec.cms.keytool.sc_sed.card.p11;

/**
 * Encoder strategy for owner data.
 */
public interface OwnerDataEncodeStrategy {

	/**
	 * Encodes the given string to byte array.
	 *
	 * @param data The string to encode.
	 * @return The encoded data.
	 */
	public byte[] encode(String data);
}
