/*
 * Runs the card classes against the card in the first reader, which CardFactory opens as a
 * NetCard. Each test closes the card in a finally block so the next test can open it again. The
 * tests cover PIN roles and policy, the user PIN retry counter, the admin key state file, the
 * transport's answer handling, the mapping of a missing file, and the key container and root
 * certificate files. Tests that add containers or certificates delete them again, but the
 * wrong-PIN test leaves the user PIN blocked.
 */
package com.obvetec.cards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvetec.pcsc.BasicAPDU;
import com.obvetec.pcsc.BasicPCSC;
import com.obvetec.util.Conversions;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Date;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.junit.jupiter.api.Test;

// through CardFactory and NetCard on the stand-in reader's card
class NetCardOnStandInTest
{
	/**
	 * The instanceof check makes sure later expectations really run against NetCard code and not
	 * another card class.
	 */
	private static IMinidriverCard openCard() throws Exception
	{
		IMinidriverCard card = ReaderCard.open();
		assertTrue(card instanceof NetCard);
		return card;
	}

	private static KeyPair rsaKeys() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit key gives a 128-byte modulus, which is why the raw RSA test pads to 128
		// bytes.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	/**
	 * Builds a self-signed X.509 v3 certificate by hand: issuer and subject are both CN=name, and
	 * the DER body is signed with SHA256withRSA. The certificate is then parsed by the JDK
	 * factory, so callers get a standard X509Certificate.
	 */
	private static X509Certificate certificate(KeyPair keys, String name) throws Exception
	{
		V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
		AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
		tbs.setSerialNumber(new ASN1Integer(1));
		tbs.setIssuer(new X500Name("CN=" + name));
		tbs.setSubject(new X500Name("CN=" + name));
		// The fixed start and end times keep every generated certificate valid for the whole test
		// run.
		tbs.setStartDate(new Time(new Date(0)));
		tbs.setEndDate(new Time(new Date(4102444800000L)));
		// The same algorithm identifier goes into the body here and into the outer sequence below,
		// as a certificate must carry it in both places.
		tbs.setSignature(algorithm);
		tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
		TBSCertificate body = tbs.generateTBSCertificate();
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(body.getEncoded());
		ASN1EncodableVector cert = new ASN1EncodableVector();
		cert.add(body);
		cert.add(algorithm);
		cert.add(new DERBitString(signature.sign()));
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(new DERSequence(cert).getEncoded()));
	}

	/**
	 * Reverses BigInteger's big-endian bytes into a fixed-length array and pads the high end with
	 * zeros. Example: 0x1234567 gives {01 23 45 67}, which becomes {67 45 23 01 00 ...}. When
	 * toByteArray adds a leading sign byte to a 128-byte value, the length bound drops that byte.
	 */
	private static byte[] littleEndian(BigInteger value, int length)
	{
		byte[] big = value.toByteArray();
		byte[] little = new byte[length];
		for (int i = 0; i < length && i < big.length; i++)
			little[i] = big[big.length - 1 - i];
		return little;
	}

	@Test
	void rolesAndPolicyOfTheUserPin() throws Exception
	{
		// With no reader name, CardFactory returns null instead of a card.
		assertNull(CardFactory.createInstance(new BasicPCSC(null), null, null));
		IMinidriverCard card = openCard();
		try
		{
			// Only role 1 guards the containers, and role 3 is the one that unblocks it.
			Minidriver_CardMod.PIN_SET pins = card.getCardContainerPinList(true);
			assertEquals("{1}", pins.toString());
			Minidriver_CardMod.PIN_SET unblock = card.getUnblockPinList(pins);
			assertEquals("{3}", unblock.toString());
			// TabPanelChangeUserPin takes a name starting with PUC for an unblock role
			assertTrue(Minidriver_CardMod.getPinName(card, new PIN_ID(3), unblock).startsWith("PUC"));

			// the card's policy for role 1: 4 to 8 digits
			IPinPolicy policy = card.readPinPolicy(new PIN_ID(1));
			assertTrue(policy instanceof CNetPinPolicy);
			// Each rule result for 0000 must start with OK followed by the $$$ separator, and the
			// failing message is printed with the assertion.
			for (IPinPolicy.CRuleResult rule : policy.validatePin("0000", "0000").arResult)
				assertTrue(rule.szMsg.startsWith("OK$$$"), rule.szMsg);
			// A letter in the PIN fails the second rule result while the others are not checked
			// here.
			assertTrue(policy.validatePin("00a0", "00a0").arResult.get(1).szMsg.startsWith("FAILED$$$"));
		}
		finally
		{
			card.close(true);
		}
	}

	@Test
	void wrongUserPinsCountDownToBlocked() throws Exception
	{
		IMinidriverCard card = openCard();
		try
		{
			// This assumes the user PIN starts with 3 tries: each wrong PIN lowers the count to 2,
			// then 1, then 0.
			for (long left = 2; left >= 0; left--)
			{
				assertThrows(Exception.class, () -> card.LoginUser("9999".getBytes()));
				assertEquals(left, card.getUserTriesLeft());
			}
			// blocked: the right PIN is refused as well
			assertThrows(Exception.class, () -> card.LoginUser("0000".getBytes()));
			assertEquals(0, card.getUserTriesLeft());
		}
		finally
		{
			card.close(true);
		}
	}

	@Test
	void adminKeyStateIsNotWrittenUnderAWrongKey() throws Exception
	{
		IMinidriverCard card = openCard();
		try
		{
			// A 24-byte key of 0x55 bytes, which must differ from the card's admin key for the
			// call to fail.
			byte[] wrongKey = new byte[24];
			Arrays.fill(wrongKey, (byte) 0x55);
			assertThrows(Exception.class, () -> card.setAdminKeyIsDefault(wrongKey, false));
			// The akid file must still hold its earlier state byte followed by three zeros, so a
			// failed key check writes nothing.
			assertArrayEquals(new byte[] { Minidriver_CardMod.KEY_STATE_DEFAULT_ZEROS, 0, 0, 0 }, card.ReadFile(null, "akid"));
		}
		finally
		{
			card.close(true);
		}
	}

	@Test
	void markedTenByteAnswerKeepsItsDataBeforeTheStatus() throws Exception
	{
		// This reader ignores the command and always answers with the same bytes and status
		// 0x9000, so the transport can be tested without a card.
		BasicPCSC reader = new BasicPCSC(null)
		{
			@Override
			public BasicAPDU Execute(BasicAPDU apdu)
			{
				return new BasicAPDU(Conversions.hexStringToByteArray("00D5E6DB07EB0000"), 0x9000);
			}
		};
		// CardTransport is an inner class, so a NetCard on this reader is built only to create it.
		ResponseAPDU answer = new NetCard(reader, null, null).new CardTransport(reader, null).transmitPDU(new CommandAPDU(0x80, 0xC2, 0, 0));
		assertEquals(0x9000, answer.getSW());
		// The exact data expected here fixes how transmitPDU must shape this raw answer before the
		// status word.
		assertEquals("FFD5E6DB07EB", Conversions.byteArrayToHexString(answer.getData()));
	}

	@Test
	void missingFileIsFileNotFound() throws Exception
	{
		IMinidriverCard card = openCard();
		try
		{
			// the card's System.IO exception is turned into the Java one by the transport
			assertThrows(FileNotFoundException.class, () -> card.ReadFile("mscp", "kxc77"));
		}
		finally
		{
			card.close(true);
		}
	}

	@Test
	void containerMapReadBackAfterDelete() throws Exception
	{
		IMinidriverCard card = openCard();
		try
		{
			MDCardKeyContainers map = new MDCardKeyContainers(card, null);
			// Deleting index 0 until the count is zero empties the map, so the next additions get
			// indexes 0 and 1.
			while (map.GetContainerCount() > 0)
				map.DelContainer(0, (byte) 0, true);
			KeyPair first = rsaKeys();
			KeyPair second = rsaKeys();
			assertEquals(0, map.AddContainer((RSAPrivateCrtKey) first.getPrivate(), certificate(first, "first")));
			assertEquals(1, map.AddContainer((RSAPrivateCrtKey) second.getPrivate(), certificate(second, "second")));

			// the card decrypts with the key the blob carried (raw RSA, little-endian)
			RSAPublicKey key = (RSAPublicKey) second.getPublic();
			BigInteger message = BigInteger.valueOf(0x1234567);
			// Raw RSA by hand: m^e mod n is computed in Java and sent little-endian in 128 bytes.
			// The card must return m in the same form, which proves that record 1 holds the second
			// private key.
			byte[] encrypted = littleEndian(message.modPow(key.getPublicExponent(), key.getModulus()), 128);
			assertArrayEquals(littleEndian(message, 128), card.rsaDecrypt((byte) 1, MDCardKeyContainers.AT_KEYEXCHANGE, encrypted));

			map.DelContainer(0, (byte) 0, true);
			// Index 0 of the map now refers to the remaining container, but its record number
			// stays 1, so map indexes and card records differ after a delete.
			assertEquals(1, map.GetContainerCount());
			MDCardKeyContainer left = map.GetContainer(0, new MDCardKeyContainer(), MDCardKeyContainers.AT_KEYEXCHANGE);
			assertEquals(1, left.getRecordNumber());
			assertEquals(1, left.getPinId());
			assertEquals("CN=second", left.getCertificate().getSubjectX500Principal().getName());
			// Only a key-exchange certificate was stored, so the signature slot of the container
			// has no certificate.
			assertNull(map.GetContainer(0, new MDCardKeyContainer(), MDCardKeyContainers.AT_SIGNATURE).getCertificate());
			// Deleting the container also removes its certificate file from mscp.
			assertFalse(Arrays.asList(card.ListFiles("mscp")).contains("kxc00"));
			assertEquals("{1}", card.getCardContainerPinList(false).toString());

			// the freed record is taken first
			assertEquals(0, map.AddContainer((RSAPrivateCrtKey) first.getPrivate(), certificate(first, "again")));
			assertEquals("CN=again", map.GetContainer(0, new MDCardKeyContainer(), 1).getCertificate().getSubjectX500Principal().getName());
			// Cleanup leaves the card with no containers for the other tests.
			while (map.GetContainerCount() > 0)
				map.DelContainer(0, (byte) 0, true);
		}
		finally
		{
			card.close(true);
		}
	}

	@Test
	void rootCertificatesWrittenBack() throws Exception
	{
		IMinidriverCard card = openCard();
		try
		{
			// The root certificate data is read through the container map and handed to the root
			// certificate list, which writes each change back to the card.
			MDCardKeyContainers map = new MDCardKeyContainers(card, null);
			MDCardRootSubCerts roots = new MDCardRootSubCerts(card);
			roots.setData(map.readRootCerts());
			while (roots.getCertCount() > 0)
				roots.removeRootSubCertificate(0);
			KeyPair keys = rsaKeys();
			roots.addRootSubCertificate(certificate(keys, "root"));
			roots.addRootSubCertificate(certificate(keys, "sub"));
			// After removing index 0, only the sub certificate should remain.
			roots.removeRootSubCertificate(0);

			// A fresh object filled from a new read proves the change reached the card and not
			// just the first object's memory.
			MDCardRootSubCerts back = new MDCardRootSubCerts(card);
			back.setData(map.readRootCerts());
			assertEquals(1, back.getCertCount());
			assertEquals("CN=sub", back.getCertificate(0).getSubjectX500Principal().getName());
			back.removeRootSubCertificate(0);
			back.setData(map.readRootCerts());
			// Removing the last certificate leaves an empty list on the card, not a missing or
			// stale one.
			assertEquals(0, back.getCertCount());
		}
		finally
		{
			card.close(true);
		}
	}
}
