/*
 * Contract for one owner data byte layout: recognize it, then decode.
 */
package com.obvetec.cms.keytool.sc_sed.card.p11;

/**
 * Decode strategy interface.
 */
public interface OwnerDataDecodeStrategy {

    public boolean validateFormat(byte[] rawData);
    public String decode(byte[] rawData);

}
