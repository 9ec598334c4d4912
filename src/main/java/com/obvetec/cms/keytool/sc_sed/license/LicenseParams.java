/*
 * Supplies the license file path and the RSA public key used to verify license signatures. The
 * key's modulus and exponent are parsed once, when the class loads, from an embedded Base64 DER
 * sequence and shared by every instance.
 */
package com.obvetec.cms.keytool.sc_sed.license;

import com.obvetec.cms.keytool.sc_sed.util.Base64Worker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

public class LicenseParams {

	private static final BigInteger modulus;
	private static final BigInteger publicExponent;

	private String licenseDir = null;

	static {
		ASN1InputStream in = null;
		String pubkey_raw = "MIGJAoGBAL9A4j4JymoIflf8EncVCM3KRUKoDSbfjTjLRrsF4HI/sixPExU9V5Q/9mu34Yu9Ll/fZTBs6AUBGCR80emcHxTuDk9/8vSUkpbNIxfZ7RS4CHXwTEtm7Nz0rjdSlIv6j21Hw7+STM8rQZqaQVt0J9JSYL4OSlXBvSDxKwGxHDUfAgMBAAE=";
		in = new ASN1InputStream(new ByteArrayInputStream(Base64Worker.decode(pubkey_raw.toCharArray())));
		ASN1Sequence pubKey = null;
		try {
			// The decoded bytes are read as one ASN.1 sequence whose first element is the modulus
			// and whose second is the public exponent.
			pubKey = (ASN1Sequence) in.readObject();
		} catch (IOException ioex) {
			;
		}

		ASN1Integer mod = (ASN1Integer) pubKey.getObjectAt(0);
		ASN1Integer expo = (ASN1Integer) pubKey.getObjectAt(1);
		modulus = mod.getValue();
		publicExponent = expo.getValue();
	}

	public LicenseParams(String licenseDir) {
		this.licenseDir = licenseDir;
	}

	/**
	 * Returns a new spec on each call, built from the shared static values.
	 */
	public RSAPublicKeySpec getPublicKeySpec() {
		return new RSAPublicKeySpec(modulus, publicExponent);
	}

	public String getLicenseFile() {
		
		// The separator is added only when it is missing, so "dir" and "dir" plus a separator both
		// give the same path. The stored directory is changed in place, so later calls find it
		// already terminated.
		if (!licenseDir.endsWith(File.separator)) {
			licenseDir += File.separator;
		}
		
		return licenseDir + "sc_sed.lic";
	}

}
