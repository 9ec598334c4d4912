/*
 * A single, lazily created instance that computes this computer's UUID once and checks licenses
 * against it.
 */
package com.obvetec.cms.keytool.sc_sed.license;

import java.net.InetAddress;
import java.util.UUID;

/**
 * Manages licensing tasks
 */
public class LicenseManager {

	/**
	 * Set once, in the constructor, from the host name.
	 */
	private UUID computerUuid;
	
	
	private static LicenseManager instance;

	public static LicenseManager getInstance() {
		if (instance == null) {
			instance = new LicenseManager();
		}
		return instance;
	}
	
	
	/**
	 * Create a unique ID for this computer based on its host name
	 * 
	 * @return UUID - computers unique ID
	 */
	public static UUID getComputerUUID() {
		UUID uuid = null;
		String dnsName = null; 
		try {
			dnsName = InetAddress.getLocalHost().getHostName();
		} catch (Exception ex) {
			throw new RuntimeException("Could not generate unique ID for this computer");
		}
		
		// nameUUIDFromBytes produces a name-based UUID, so the same host name always maps to the
		// same ID, and renaming the host changes it.
		uuid = UUID.nameUUIDFromBytes(dnsName.getBytes());
		
		return uuid;
	}


	private LicenseManager() {
		this.computerUuid = LicenseManager.getComputerUUID();
	}

	
	public boolean verifyLicense(License license) {
		
		// A license passes only when its token equals this host's ID; a null token throws here.
		if (license.getToken().equals(computerUuid)) {
			return true;
		} else {
			return false;
		}
				
	}
	


}
