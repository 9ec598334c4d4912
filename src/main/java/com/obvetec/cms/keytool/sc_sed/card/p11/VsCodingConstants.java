package com.obvetec.cms.keytool.sc_sed.card.p11;

/**
 * Constants for decoding the owner name data.
 */
public interface VsCodingConstants {

    // first byte indicates the Vs encoding strategy
    public static final byte FRIST_BYTE = 0x01;

}
