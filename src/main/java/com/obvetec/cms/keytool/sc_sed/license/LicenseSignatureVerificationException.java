/*
 * Thrown by LicenseLoader when a license file's signature does not verify.
 */
package com.obvetec.cms.keytool.sc_sed.license;

public class LicenseSignatureVerificationException extends Exception {

	public LicenseSignatureVerificationException() {
		super();
	}
}
