/*
 * Finds the argument after the first "-l" flag, in any letter case, and wraps it as LicenseParams.
 * Without that argument, params stays null and isLicenseAvailable reports false.
 */
package com.obvetec.cms.keytool.sc_sed.license;

public class LicenseCliCommand {

	private String[] args = null;

	private LicenseParams params = null;

	public LicenseCliCommand(String[] args) {
		this.args = args;
		parseParams();
	}
	

	public boolean isLicenseAvailable() {
		if (params != null) {
			return true;
		} else {
			return false;
		}
	}

	public LicenseParams getParams() {
		return this.params;
	}

	private void parseParams() {
		int index = -1;

		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-l")) {
				index = i + 1;
				break;
			}
		}

		// A trailing "-l" with no value after it also leaves params null.
		if (index != -1 && index < args.length) {
			this.params = new LicenseParams(args[index]);
		}
	}

}
