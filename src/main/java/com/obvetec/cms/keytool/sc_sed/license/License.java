/*
 * Holds a license token, a UUID that LicenseManager compares with this computer's host-name-based
 * ID.
 */
package com.obvetec.cms.keytool.sc_sed.license;

import com.obvetec.cms.keytool.sc_sed.license.xml.LicenseEntity;

import java.util.UUID;

public class License {
	public License(UUID token) {
		this.token = token;
	}
	
	public License(LicenseEntity entity) {
		this.token = UUID.fromString(entity.getToken().getId());
	}

	private UUID token;

	public UUID getToken() {
		return token;
	}
	
	public String getCertificate() {
		return null;
	}

}
