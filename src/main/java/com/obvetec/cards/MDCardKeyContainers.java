/*
 * The key containers of a card as the container map "mscp\cmapfile" lists them. Each record of
 * the map is 86 bytes (minidriver specification): the container name in 40 UTF-16LE characters,
 * flags (0x01 valid, 0x02 default), a reserved byte, then the signature and key-exchange key sizes
 * in bits as little-endian words. Record n is container n on the card, with its certificates in
 * "mscp\kxcNN" (key exchange) and "mscp\kscNN" (signature), NN the number in two hex digits. The
 * indexes taken here count the valid records only. The map is read from the card on every call.
 */
package com.obvetec.cards;

import com.obvetec.logging.ILogger;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

public class MDCardKeyContainers
{
	static final String CSP_DIR = "mscp";
	private static final String CONTAINER_MAP_FILE = "cmapfile";
	static final String ROOT_CERTS_FILE = "msroots";
	public static final int AT_KEYEXCHANGE = 1;
	public static final int AT_SIGNATURE = 2;

	private static final int RECORD_SIZE = 86;
	private static final int NAME_SIZE = 80;
	private static final int FLAG_VALID = 0x01;
	private static final int FLAG_DEFAULT = 0x02;

	private final IMinidriverCard m_card;
	private final ILogger m_log;

	public MDCardKeyContainers(IMinidriverCard card, ILogger log)
	{
		m_card = card;
		m_log = log;
	}

	public long GetContainerCount() throws Exception
	{
		byte[] map = readMap();
		long count = 0;
		for (int record = 0; record < map.length / RECORD_SIZE; record++)
		{
			if (isValid(map, record))
				count++;
		}
		return count;
	}

	/**
	 * Fills container with the index-th valid container: its record number, the role of its PIN
	 * and its certificate for keySpec (AT_KEYEXCHANGE or AT_SIGNATURE) when the card holds one.
	 */
	public MDCardKeyContainer GetContainer(int index, MDCardKeyContainer container, int keySpec) throws Exception
	{
		int record = recordOf(readMap(), index);
		container.m_iRecord = record;
		container.m_bPinId = (byte) m_card.getContainerPin((byte) record).get();
		String certFile = certFileName(keySpec, record);
		container.m_certData = listCspDir().contains(certFile) ? m_card.ReadFile(CSP_DIR, certFile) : null;
		return container;
	}

	/**
	 * Deletes the index-th valid container from the card and clears its record; with
	 * alsoCertificates also its certificate files: both for keySpec 0, else the one of keySpec.
	 */
	public void DelContainer(int index, byte keySpec, boolean alsoCertificates) throws Exception
	{
		byte[] map = readMap();
		int record = recordOf(map, index);
		log("DelContainer", "record " + record);
		m_card.DeleteContainer((byte) record);
		if (alsoCertificates)
		{
			List<String> files = listCspDir();
			for (int spec = AT_KEYEXCHANGE; spec <= AT_SIGNATURE; spec++)
			{
				String certFile = certFileName(spec, record);
				if ((keySpec == 0 || keySpec == spec) && files.contains(certFile))
				{
					m_card.DeleteFile(CSP_DIR, certFile);
				}
			}
		}
		Arrays.fill(map, record * RECORD_SIZE, (record + 1) * RECORD_SIZE, (byte) 0);
		m_card.WriteFile(CSP_DIR, CONTAINER_MAP_FILE, map);
	}

	// the PKCS#7 bytes of "mscp\msroots"; empty when the card has no such file.
	public byte[] readRootCerts() throws Exception
	{
		if (!listCspDir().contains(ROOT_CERTS_FILE))
			return new byte[0];
		return m_card.ReadFile(CSP_DIR, ROOT_CERTS_FILE);
	}

	/**
	 * Stores an RSA key with its certificate as a new key-exchange container in the first free
	 * record of the map and returns the record number.
	 */
	public int AddContainer(RSAPrivateCrtKey key, X509Certificate cert) throws Exception
	{
		byte[] map = readMap();
		int records = map.length / RECORD_SIZE;
		int record = 0;
		boolean hasDefault = false;
		while (record < records && isValid(map, record))
		{
			record++;
		}
		for (int i = 0; i < records; i++)
		{
			hasDefault |= isValid(map, i) && (map[i * RECORD_SIZE + NAME_SIZE] & FLAG_DEFAULT) != 0;
		}
		int bits = (key.getModulus().bitLength() + 7) / 8 * 8;
		log("AddContainer", "record " + record + ", " + bits + " bits");

		m_card.CreateContainer((byte) record, false, AT_KEYEXCHANGE, bits, keyBlob(key, bits));
		writeCspFile(certFileName(AT_KEYEXCHANGE, record), cert.getEncoded());

		if (record == records)
		{
			map = Arrays.copyOf(map, (records + 1) * RECORD_SIZE);
		}
		int pos = record * RECORD_SIZE;
		Arrays.fill(map, pos, pos + RECORD_SIZE, (byte) 0);
		byte[] name = ("{" + UUID.randomUUID().toString().toUpperCase() + "}").getBytes(StandardCharsets.UTF_16LE);
		System.arraycopy(name, 0, map, pos, name.length);
		map[pos + NAME_SIZE] = (byte) (hasDefault ? FLAG_VALID : FLAG_VALID | FLAG_DEFAULT);
		map[pos + 84] = (byte) bits;
		map[pos + 85] = (byte) (bits >> 8);
		m_card.WriteFile(CSP_DIR, CONTAINER_MAP_FILE, map);
		return record;
	}

	/**
	 * The private key blob NetCard.CreateContainer reads: a 12-byte header, the bit length (bytes
	 * 12 to 15) and public exponent (16 to 19), then modulus, p, q, dmp, dmq, iqmp and d, each
	 * little-endian, the modulus and d of bits/8 bytes, the others of half that.
	 */
	static byte[] keyBlob(RSAPrivateCrtKey key, int bits)
	{
		int len = bits / 8;
		int half = len / 2;
		byte[] blob = new byte[20 + 2 * len + 5 * half];
		blob[0] = 0x07; // PRIVATEKEYBLOB
		blob[1] = 0x02;
		blob[5] = (byte) 0xA4; // CALG_RSA_KEYX
		blob[8] = 'R';
		blob[9] = 'S';
		blob[10] = 'A';
		blob[11] = '2';
		int pos = putLE(blob, 12, BigInteger.valueOf(bits), 4);
		pos = putLE(blob, pos, key.getPublicExponent(), 4);
		pos = putLE(blob, pos, key.getModulus(), len);
		pos = putLE(blob, pos, key.getPrimeP(), half);
		pos = putLE(blob, pos, key.getPrimeQ(), half);
		pos = putLE(blob, pos, key.getPrimeExponentP(), half);
		pos = putLE(blob, pos, key.getPrimeExponentQ(), half);
		pos = putLE(blob, pos, key.getCrtCoefficient(), half);
		putLE(blob, pos, key.getPrivateExponent(), len);
		return blob;
	}

	// writes value little-endian into size bytes at pos and returns the position after them.
	private static int putLE(byte[] dst, int pos, BigInteger value, int size)
	{
		byte[] be = value.toByteArray();
		for (int i = 0; i < size && i < be.length; i++)
		{
			dst[pos + i] = be[be.length - 1 - i];
		}
		return pos + size;
	}

	private void writeCspFile(String fileName, byte[] content) throws Exception
	{
		if (!listCspDir().contains(fileName))
		{
			m_card.CreateFile(CSP_DIR, fileName, content.length,
					Minidriver_CardMod.CARD_FILE_ACCESS_CONDITION.EveryoneReadUserWriteAc, true);
		}
		m_card.WriteFile(CSP_DIR, fileName, content);
	}

	static String certFileName(int keySpec, int record)
	{
		return (keySpec == AT_KEYEXCHANGE ? "kxc" : "ksc") + String.format("%02x", record);
	}

	private List<String> listCspDir() throws Exception
	{
		return Arrays.asList(m_card.ListFiles(CSP_DIR));
	}

	private byte[] readMap() throws Exception
	{
		return m_card.ReadFile(CSP_DIR, CONTAINER_MAP_FILE);
	}

	private static boolean isValid(byte[] map, int record)
	{
		return (map[record * RECORD_SIZE + NAME_SIZE] & FLAG_VALID) != 0;
	}

	private static int recordOf(byte[] map, int index)
	{
		int valid = 0;
		for (int record = 0; record < map.length / RECORD_SIZE; record++)
		{
			if (isValid(map, record) && valid++ == index)
				return record;
		}
		throw new NoSuchElementException("No key container " + index);
	}

	private void log(String function, String msg)
	{
		if (m_log != null)
			m_log.WriteLog(5, "[MDCardKeyContainers." + function + "] " + msg);
	}
}
