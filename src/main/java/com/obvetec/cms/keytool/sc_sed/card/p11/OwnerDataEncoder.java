/*
 * Always encodes with a new VsEncodeStrategy, one per call.
 */
package com.obvetec.cms.keytool.sc_sed.card.p11;

/**
 * Use specific strategies to move from string to byte array
 */
public class OwnerDataEncoder {

	public byte[] encode(String data) {
		return (new VsEncodeStrategy()).encode(data);
	}
}
