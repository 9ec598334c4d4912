/*
 * Decodes data written by VsEncodeStrategy: it checks and strips the leading marker byte, then
 * reads the rest in the platform default charset.
 */
package com.obvetec.cms.keytool.sc_sed.card.p11;

import java.nio.charset.Charset;

/**
 * Decode strategy for strings
 */
public class VsDecodeStrategy implements OwnerDataDecodeStrategy {

    public boolean validateFormat(byte[] rawData) {
        if (rawData.length > 1 && rawData[0] == VsCodingConstants.FRIST_BYTE) {
            return true;
        }
        return false;
    }

    public String decode(byte[] rawData) {
        // validateFormat requires at least two bytes, so after accepted input this array holds at
        // least one byte.
        byte[] data = new byte[rawData.length - 1];
        System.arraycopy(rawData, 1, data, 0, data.length);
        return new String(data, Charset.defaultCharset());
    }
}
