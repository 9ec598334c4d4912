/*
 * Command-line entry point that prints this computer's host-name-based UUID as a license request.
 * It exits with -1 if the host name cannot be read.
 */
package com.obvetec.cms.keytool.sc_sed.license;

public class LicenseGenerator {

	public static void main(String[] args) {
		
		String uuidStr = null;
		try {
			uuidStr = LicenseManager.getComputerUUID().toString();
		}catch(Exception ex) {
			System.out.println("Your computer does not have a networks card or DNS name. License request could not be generated. Exiting...");
			System.exit(-1);
		}
		
		System.out.println("Here is a license request, copy value and send it to ExampleVendor representative");
		System.out.println(uuidStr);
	}
}
