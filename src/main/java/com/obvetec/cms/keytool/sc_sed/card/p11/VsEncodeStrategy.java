/*
 * Prepends the marker byte to the string's default-charset bytes, so the output is always one byte
 * longer.
 */
package com.obvetec.cms.keytool.sc_sed.card.p11;

import java.nio.charset.Charset;

/**
 * Encode strategy for strings
 */
public class VsEncodeStrategy implements OwnerDataEncodeStrategy {

	public byte[] encode(String data) {
		byte[] bytes = data.getBytes(Charset.defaultCharset());
		// An empty string yields a single byte, which VsDecodeStrategy's length check rejects.
		byte[] rawData = new byte[bytes.length + 1];
		rawData[0] = VsCodingConstants.FRIST_BYTE;
		System.arraycopy(bytes, 0, rawData, 1, bytes.length);
		return rawData;
	}
}
