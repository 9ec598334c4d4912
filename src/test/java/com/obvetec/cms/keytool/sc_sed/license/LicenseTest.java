/*
 * Writes licence XML into a temporary sc_sed.lic file and checks how LicenseLoader, LicenseManager
 * and LicenseGenerator handle it. A random signature with this computer's token fails the
 * signature check, both on load and on a feature getter. A file without a token element fails with
 * some other exception. The token check is tested apart from the signature, on a License parsed
 * straight from XML. The last test checks the line that LicenseGenerator.main prints last.
 */
package com.obvetec.cms.keytool.sc_sed.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvetec.cms.keytool.sc_sed.license.xml.LicenseEntity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.simpleframework.xml.core.Persister;

// No key signs these files: every test stays behind the signature check.
class LicenseTest
{
	/**
	 * With a null token the token element is left out, which is what the incomplete case needs.
	 */
	private static String licence(String signature, UUID token)
	{
		return "<license signature=\"" + signature + "\">\n"
			+ "  <changepin>enable</changepin>\n  <certificates>enable</certificates>\n"
			+ "  <cardinformation>enable</cardinformation>\n  <information>enable</information>\n"
			+ "  <cardsettings>enable</cardsettings>\n  <reset>enable</reset>\n  <unblock>enable</unblock>\n"
			+ (token == null ? "" : "  <token><id>" + token + "</id></token>\n")
			+ "</license>\n";
	}

	/**
	 * Each call overwrites the same file, so a loader must be used before the next call writes new
	 * text.
	 */
	private static LicenseLoader loader(Path dir, String text) throws Exception
	{
		Files.write(dir.resolve("sc_sed.lic"), text.getBytes("UTF-8"));
		return new LicenseLoader(new LicenseParams(dir.toString()));
	}

	@Test
	void unsignedOrIncompleteLicenceIsRefused(@TempDir Path dir) throws Exception
	{
		byte[] made = new byte[128];
		// 128 random bytes per run, so the signature changes every time.
		new SecureRandom().nextBytes(made);
		UUID here = LicenseManager.getComputerUUID();

		// This computer's token under a signature the built-in key did not make.
		LicenseLoader unsigned = loader(dir, licence(Base64.getEncoder().encodeToString(made), here));
		assertThrows(LicenseSignatureVerificationException.class, () -> unsigned.loadLicense());
		// getReset throws the same exception, so the signature check also guards the feature
		// getters.
		assertThrows(LicenseSignatureVerificationException.class, () -> unsigned.getReset());

		// Without the token element the file does not load at all.
		LicenseLoader noToken = loader(dir, licence(Base64.getEncoder().encodeToString(made), null));
		Exception e = assertThrows(Exception.class, () -> noToken.loadLicense());
		// The missing token fails before the signature is checked, with an exception of another
		// type.
		assertFalse(e instanceof LicenseSignatureVerificationException, e.toString());
	}

	@Test
	void licenceTokenMustBeThisComputers() throws Exception
	{
		LicenseManager manager = LicenseManager.getInstance();
		UUID here = LicenseManager.getComputerUUID();
		// nameUUIDFromBytes gives the same name-based UUID on every run, one that differs from
		// this computer's.
		UUID other = UUID.nameUUIDFromBytes("another-computer".getBytes());

		// The token as the loader maps it from the file, before any check.
		License fromFile = new License(new Persister().read(LicenseEntity.class, licence("x", here)));
		assertEquals(here, fromFile.getToken());
		// The signature here is just "x", and verifyLicense still accepts the licence because the
		// token matches.
		assertTrue(manager.verifyLicense(fromFile));
		assertFalse(manager.verifyLicense(new License(other)));
	}

	@Test
	void licenseGeneratorPrintsThisComputersUuid() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try
		{
			LicenseGenerator.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		// trim drops the final line break, and \R splits on any line-break form, so lines.length -
		// 1 is the last line printed.
		String[] lines = printed.toString("UTF-8").trim().split("\\R");
		assertEquals(LicenseManager.getComputerUUID().toString(), lines[lines.length - 1]);
	}
}
