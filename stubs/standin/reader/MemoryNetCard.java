/*
 * Stand-in for the .NET smart card itself (a device): an in-memory card, fresh in each process,
 * that answers the service calls of the card's client library in the wire format of
 * net.vx4.lib.smartcard.netcard.core.Marshal.
 * Roles are one-bit masks: 0x01 user PIN "0000", 0x02 admin key of 24 zero bytes, 0x04 PUC
 * "12345678". Per role it keeps the card properties 7 (PIN info: type, purpose, roles that may
 * change or unblock it, cache policy, flags), 0x80 (PIN policy, byte 0 the tries limit), 0xFA
 * (change PIN on first use) and 10 (PIN strength) as bytes. The admin proves itself with the last
 * challenge encrypted by 3DES-ECB under the admin key, another role with its PIN or with
 * SHA-1(challenge | PIN) for a challenge it got encrypted under SHA-1(PIN) zero-padded to 24
 * bytes. Files are named "dir\name" (a plain name in the root); "root" lists the root.
 * Key containers hold an imported RSA key (PrivateKeyDecrypt is raw RSA, little-endian like the
 * key blob). Access conditions are not enforced, and the tries-limit argument of the PIN changes
 * is not used.
 * The system property standin.card.serial (hex) sets the serial number.
 */
package standin.reader;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.vx4.lib.smartcard.netcard.core.Marshal;

final class MemoryNetCard
{
	static final byte[] ATR = { 0x3B, 0x16, (byte) 0x96, 0x41, 0x73, 0x74, 0x72, 0x69, 0x64 };
	private static final String SERIAL_PROPERTY = "standin.card.serial";
	private static final String DEFAULT_SERIAL = "4A1D07C3E95B2680";
	private static final String VERSION = "7.0.0.1";
	private static final int CAPACITY = 65536;
	private static final int MAX_CONTAINERS = 15;
	// minimum, maximum, default and step of the RSA key sizes in bits
	private static final int[] KEY_SIZES = { 512, 2048, 1024, 256 };
	// admin key state in "akid": default (all zeros) key
	private static final int KEY_STATE_DEFAULT_ZEROS = 1;

	private static final int USER = 0x01, ADMIN = 0x02, PUC = 0x04;
	private static final int PIN_INFO = 7, PIN_POLICY = 0x80, CHANGE_PIN_FIRST = 0xFA, PIN_STRENGTH = 10;

	// card-side exceptions: namespace ids and exception ids
	private static final int SYSTEM = 13786396, SYSTEM_IO = 14018267;
	private static final int UNAUTHORIZED_ACCESS = 18071, ARGUMENT = 43916, INVALID_OPERATION = 64180,
			NOT_SUPPORTED = 43636, OUT_OF_MEMORY = 57678;
	private static final int FILE_NOT_FOUND = 2027, DIRECTORY_NOT_FOUND = 38746, IO = 15294;

	private static MemoryNetCard card;

	private final SecureRandom random = new SecureRandom();
	private final byte[] serial;
	private final Map<String, byte[]> files = new TreeMap<String, byte[]>();
	private final Set<String> dirs = new TreeSet<String>();
	private final Map<Integer, byte[]> secrets = new HashMap<Integer, byte[]>();
	private final Map<Integer, Integer> tries = new HashMap<Integer, Integer>();
	private final Map<Integer, byte[]> challenges = new HashMap<Integer, byte[]>();
	private final Map<Integer, byte[]> properties = new HashMap<Integer, byte[]>();
	private final Set<Integer> authenticated = new HashSet<Integer>();
	private final Map<Integer, KeyContainer> containers = new TreeMap<Integer, KeyContainer>();

	private static final class CardError extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
		final int namespaceId, exceptionId;

		CardError(int namespaceId, int exceptionId)
		{
			super(null, null, false, false);
			this.namespaceId = namespaceId;
			this.exceptionId = exceptionId;
		}
	}

	private static final class KeyContainer
	{
		int keyType, keyBytes, storedBytes;
		BigInteger modulus, privateExponent;
	}

	static synchronized MemoryNetCard getCard()
	{
		if (card == null)
		{
			card = new MemoryNetCard();
		}
		return card;
	}

	private MemoryNetCard()
	{
		String hex = System.getProperty(SERIAL_PROPERTY, DEFAULT_SERIAL);
		serial = new byte[hex.length() / 2];
		for (int i = 0; i < serial.length; i++)
		{
			serial[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		UUID id = UUID.nameUUIDFromBytes(serial);
		files.put("cardid", ByteBuffer.allocate(16).putLong(id.getMostSignificantBits())
				.putLong(id.getLeastSignificantBits()).array());
		files.put("cardcf", new byte[6]);
		files.put("akid", new byte[] { KEY_STATE_DEFAULT_ZEROS, 0, 0, 0 });
		dirs.add("mscp");
		files.put("mscp\\cmapfile", new byte[0]);
		// PIN info: type (0 alphanumeric, 2 challenge-response), purpose (4 administrator,
		// 5 primary card PIN, 6 unblock only), the roles that may change (own bit) or unblock it.
		// Policy: tries, min length, max length, classes allowed (1 digits), classes required,
		// repeats, 0, 0, unblock allowed, single sign-on, 0, 0, 0, 0.
		addRole(USER, "0000".getBytes(StandardCharsets.US_ASCII), 0, 5, USER | ADMIN | PUC,
				new byte[] { 3, 4, 8, 0x01, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0 }, 3);
		addRole(ADMIN, new byte[24], 2, 4, ADMIN,
				new byte[] { 5, 24, 24, 0x0F, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, 2);
		addRole(PUC, "12345678".getBytes(StandardCharsets.US_ASCII), 0, 6, PUC | ADMIN,
				new byte[] { 3, 8, 8, 0x01, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0 }, 3);
	}

	private void addRole(int role, byte[] secret, int type, int purpose, int changers, byte[] policy, int strength)
	{
		secrets.put(role, secret);
		tries.put(role, (int) policy[0]);
		properties.put(key(PIN_INFO, role), new byte[] { (byte) type, (byte) purpose, (byte) changers, 0, 0, 0, 0, 0, 0,
				0, 0, 0 });
		properties.put(key(PIN_POLICY, role), policy);
		properties.put(key(CHANGE_PIN_FIRST, role), new byte[1]);
		properties.put(key(PIN_STRENGTH, role), new byte[] { (byte) strength });
	}

	// a card reset ends every logon and drops the challenges.
	synchronized void reset()
	{
		authenticated.clear();
		challenges.clear();
	}

	synchronized byte[] process(byte[] command)
	{
		Marshal in = new Marshal(command, 0);
		Marshal out = new Marshal();
		try
		{
			call(in.method(), in, out);
			return Marshal.answer(0, 0, out.toBytes());
		}
		catch (CardError e)
		{
			return Marshal.answer(e.namespaceId, e.exceptionId, new byte[0]);
		}
		catch (RuntimeException e)
		{
			return Marshal.answer(SYSTEM, ARGUMENT, new byte[0]);
		}
	}

	private void call(String method, Marshal in, Marshal out)
	{
		switch (method)
		{
		case "get_SerialNumber":
			out.put(serial.clone());
			break;
		case "get_Version":
			out.put(VERSION);
			break;
		case "QueryFreeSpace":
			out.put(new int[] { containers.size(), MAX_CONTAINERS, freeBytes() });
			break;
		case "QueryKeySizes":
			out.put(KEY_SIZES.clone());
			break;
		case "GetChallenge":
			out.put(newChallenge(ADMIN));
			break;
		case "GetChallengeEx":
			out.put(newChallenge(role(in.getByte())));
			break;
		case "ExternalAuthenticate":
			checkAdmin(in.getBytes());
			authenticated.add(ADMIN);
			break;
		case "VerifyPin":
		{
			int role = role(in.getByte());
			checkPin(role, in.getBytes());
			authenticated.add(role);
			break;
		}
		case "AuthenticateEx":
			out.put(authenticateEx(in.getByte(), role(in.getByte()), in.getBytes()));
			break;
		case "DeauthenticateEx":
		{
			int roles = in.getByte() & 0xFF;
			authenticated.removeIf(role -> (role & roles) != 0);
			break;
		}
		case "IsAuthenticated":
			out.put(authenticated.contains(role(in.getByte())));
			break;
		case "GetTriesRemaining":
			out.put(tries.get(role(in.getByte())));
			break;
		case "ChangeReferenceData":
			changeReferenceData(in.getByte(), role(in.getByte()), in.getBytes(), in.getBytes());
			break;
		case "ChangeAuthenticatorEx":
			changeAuthenticatorEx(in.getByte(), role(in.getByte()), in.getBytes(), role(in.getByte()), in.getBytes());
			break;
		case "GetCardProperty":
		{
			int id = in.getByte() & 0xFF;
			out.put(property(id, role(in.getByte())).clone());
			break;
		}
		case "SetCardProperty":
		{
			int id = in.getByte() & 0xFF;
			byte[] value = notNull(in.getBytes());
			int role = role(in.getByte());
			property(id, role);
			properties.put(key(id, role), value.clone());
			break;
		}
		case "ReadFile":
		{
			byte[] data = file(in.getString());
			int max = in.getInt();
			out.put(max > 0 && max < data.length ? Arrays.copyOf(data, max) : data.clone());
			break;
		}
		case "WriteFile":
		{
			String path = in.getString();
			byte[] data = notNull(in.getBytes());
			reserve(data.length - file(path).length);
			files.put(path, data.clone());
			break;
		}
		case "CreateFile":
		{
			String path = in.getString();
			in.getBytes(); // access condition, not enforced
			int size = in.getInt();
			checkNew(path);
			if (size < 0)
			{
				throw new CardError(SYSTEM, ARGUMENT);
			}
			reserve(size);
			files.put(path, new byte[size]);
			break;
		}
		case "DeleteFile":
			if (files.remove(in.getString()) == null)
			{
				throw new CardError(SYSTEM_IO, FILE_NOT_FOUND);
			}
			break;
		case "CreateDirectory":
		{
			String path = in.getString();
			checkNew(path);
			dirs.add(path);
			break;
		}
		case "DeleteDirectory":
		{
			String path = in.getString();
			if (!dirs.contains(path))
			{
				throw new CardError(SYSTEM_IO, DIRECTORY_NOT_FOUND);
			}
			if (list(path).length > 0)
			{
				throw new CardError(SYSTEM_IO, IO);
			}
			dirs.remove(path);
			break;
		}
		case "GetFiles":
		{
			String path = in.getString();
			if (!"root".equals(path) && !dirs.contains(path))
			{
				throw new CardError(SYSTEM_IO, DIRECTORY_NOT_FOUND);
			}
			out.put(list("root".equals(path) ? "" : path));
			break;
		}
		case "CreateCAPIContainer":
		{
			byte index = in.getByte();
			in.getBoolean(); // whether creating needs the admin, not enforced
			createContainer(index, in.getByte(), in.getInt(), in.getBytes());
			break;
		}
		case "DeleteCAPIContainer":
			if (containers.remove(in.getByte() & 0xFF) == null)
			{
				throw new CardError(SYSTEM, ARGUMENT);
			}
			break;
		case "GetContainerProperty":
		{
			container(in.getByte());
			if (in.getByte() != 1)
			{
				throw new CardError(SYSTEM, ARGUMENT);
			}
			// property 1: the role guarding the container's key
			out.put(new byte[] { USER });
			break;
		}
		case "PrivateKeyDecrypt":
			out.put(decrypt(container(in.getByte()), in.getByte(), in.getBytes()));
			break;
		default:
			throw new CardError(SYSTEM, NOT_SUPPORTED);
		}
	}

	private static Integer key(int property, int role)
	{
		return (property << 8) | role;
	}

	private static byte[] notNull(byte[] data)
	{
		if (data == null)
		{
			throw new CardError(SYSTEM, ARGUMENT);
		}
		return data;
	}

	// one of the card's roles, given as its mask.
	private int role(byte mask)
	{
		int role = mask & 0xFF;
		if (!secrets.containsKey(role))
		{
			throw new CardError(SYSTEM, ARGUMENT);
		}
		return role;
	}

	private byte[] property(int id, int role)
	{
		byte[] value = properties.get(key(id, role));
		if (value == null)
		{
			throw new CardError(SYSTEM, ARGUMENT);
		}
		return value;
	}

	private static CardError unauthorized()
	{
		return new CardError(SYSTEM, UNAUTHORIZED_ACCESS);
	}

	private byte[] newChallenge(int role)
	{
		byte[] challenge = new byte[8];
		random.nextBytes(challenge);
		challenges.put(role, challenge);
		return challenge.clone();
	}

	// a blocked role is refused; a wrong proof costs a try, a right one restores the tries.
	private void prove(int role, boolean right)
	{
		int left = tries.get(role);
		if (left <= 0)
		{
			throw unauthorized();
		}
		if (!right)
		{
			tries.put(role, left - 1);
			throw unauthorized();
		}
		tries.put(role, (int) property(PIN_POLICY, role)[0]);
	}

	private byte[] takeChallenge(int role)
	{
		byte[] challenge = challenges.remove(role);
		if (challenge == null)
		{
			throw new CardError(SYSTEM, INVALID_OPERATION);
		}
		return challenge;
	}

	private void checkPin(int role, byte[] pin)
	{
		prove(role, Arrays.equals(secrets.get(role), pin));
	}

	// the last challenge encrypted under the admin key.
	private void checkAdmin(byte[] response)
	{
		byte[] challenge = takeChallenge(ADMIN);
		prove(ADMIN, Arrays.equals(des3(Cipher.ENCRYPT_MODE, "NoPadding", secrets.get(ADMIN), challenge), response));
	}

	// SHA-1 of the role's last challenge and its PIN, optionally zero-padded.
	private void checkSession(int role, byte[] session)
	{
		byte[] expected = sha1(takeChallenge(role), secrets.get(role));
		prove(role, session != null && session.length >= expected.length
				&& Arrays.equals(Arrays.copyOf(expected, session.length), session));
	}

	private byte[] pinKey(int role)
	{
		return Arrays.copyOf(sha1(secrets.get(role)), 24);
	}

	private byte[] authenticateEx(byte mode, int role, byte[] data)
	{
		switch (mode)
		{
		case 0:
			checkPin(role, data);
			break;
		case 1:
			return des3(Cipher.ENCRYPT_MODE, "NoPadding", pinKey(role), newChallenge(role));
		case 2:
			checkSession(role, data);
			break;
		default:
			throw new CardError(SYSTEM, ARGUMENT);
		}
		authenticated.add(role);
		return null;
	}

	// mode 0 changes the role's secret proven by the old one (the admin's by a challenge
	// response), mode 1 unblocks the role with an admin challenge response.
	private void changeReferenceData(byte mode, int role, byte[] proof, byte[] secret)
	{
		if (mode == 0 && role != ADMIN)
		{
			checkPin(role, proof);
		}
		else if (mode == 0 || mode == 1)
		{
			mayChange(ADMIN, role);
			checkAdmin(proof);
		}
		else
		{
			throw new CardError(SYSTEM, ARGUMENT);
		}
		setSecret(role, secret, mode == 0);
	}

	// mode 1 sets the target's secret in plain, mode 2 sends it encrypted (3DES-ECB, PKCS#7)
	// under the prover's PIN key; the prover answers the admin challenge or its own session.
	private void changeAuthenticatorEx(byte mode, int prover, byte[] proof, int target, byte[] secret)
	{
		if (mode != 1 && mode != 2)
		{
			throw new CardError(SYSTEM, ARGUMENT);
		}
		mayChange(prover, target);
		if (prover == ADMIN)
		{
			checkAdmin(proof);
		}
		else
		{
			checkSession(prover, proof);
		}
		if (mode == 2)
		{
			secret = des3(Cipher.DECRYPT_MODE, "PKCS5Padding", pinKey(prover), notNull(secret));
		}
		setSecret(target, secret, prover == target);
	}

	// byte 2 of the target's PIN info lists the roles that may change or unblock it.
	private void mayChange(int prover, int target)
	{
		if ((property(PIN_INFO, target)[2] & prover) == 0)
		{
			throw unauthorized();
		}
	}

	private void setSecret(int role, byte[] secret, boolean byOwner)
	{
		if (secret == null || secret.length == 0 || (role == ADMIN && secret.length != 24))
		{
			throw new CardError(SYSTEM, ARGUMENT);
		}
		secrets.put(role, secret.clone());
		tries.put(role, (int) property(PIN_POLICY, role)[0]);
		if (byOwner)
		{
			// the owner has changed it: no longer to be changed on first use
			property(CHANGE_PIN_FIRST, role)[0] = 0;
		}
	}

	private byte[] file(String path)
	{
		byte[] data = files.get(path);
		if (data == null)
		{
			throw new CardError(SYSTEM_IO, FILE_NOT_FOUND);
		}
		return data;
	}

	private static String parent(String path)
	{
		int i = path.lastIndexOf('\\');
		return i < 0 ? "" : path.substring(0, i);
	}

	// a new file or directory needs a free name in an existing directory.
	private void checkNew(String path)
	{
		String parent = parent(path);
		if (!parent.isEmpty() && !dirs.contains(parent))
		{
			throw new CardError(SYSTEM_IO, DIRECTORY_NOT_FOUND);
		}
		if (path.isEmpty() || files.containsKey(path) || dirs.contains(path))
		{
			throw new CardError(SYSTEM_IO, IO);
		}
	}

	// the names of the files and directories in a directory ("" is the root).
	private String[] list(String dir)
	{
		Set<String> names = new TreeSet<String>();
		for (String path : files.keySet())
		{
			if (parent(path).equals(dir))
			{
				names.add(path.substring(dir.isEmpty() ? 0 : dir.length() + 1));
			}
		}
		for (String path : dirs)
		{
			if (parent(path).equals(dir))
			{
				names.add(path.substring(dir.isEmpty() ? 0 : dir.length() + 1));
			}
		}
		return names.toArray(new String[0]);
	}

	private int freeBytes()
	{
		int used = 0;
		for (byte[] data : files.values())
		{
			used += data.length;
		}
		for (KeyContainer c : containers.values())
		{
			used += c.storedBytes;
		}
		return CAPACITY - used;
	}

	private void reserve(int bytes)
	{
		if (bytes > freeBytes())
		{
			throw new CardError(SYSTEM, OUT_OF_MEMORY);
		}
	}

	private KeyContainer container(byte index)
	{
		KeyContainer c = containers.get(index & 0xFF);
		if (c == null)
		{
			throw new CardError(SYSTEM, ARGUMENT);
		}
		return c;
	}

	private static BigInteger littleEndian(byte[] data, int offset, int length)
	{
		byte[] big = new byte[length];
		for (int i = 0; i < length; i++)
		{
			big[i] = data[offset + length - 1 - i];
		}
		return new BigInteger(1, big);
	}

	// key data: p, q, iqmp, dmp, dmq (half the key length each), d, modulus (the key length),
	// public exponent (4 bytes), all little-endian.
	private void createContainer(byte index, byte keyType, int keySize, byte[] keyData)
	{
		int n = index & 0xFF;
		if (n >= MAX_CONTAINERS || keySize < KEY_SIZES[0] || keySize > KEY_SIZES[1] || keySize % KEY_SIZES[3] != 0)
		{
			throw new CardError(SYSTEM, ARGUMENT);
		}
		if (containers.containsKey(n))
		{
			throw new CardError(SYSTEM, INVALID_OPERATION);
		}
		int len = keySize / 8, half = len / 2;
		if (notNull(keyData).length != 4 + 2 * len + 5 * half)
		{
			throw new CardError(SYSTEM, ARGUMENT);
		}
		reserve(keyData.length);
		KeyContainer c = new KeyContainer();
		c.keyType = keyType;
		c.keyBytes = len;
		c.storedBytes = keyData.length;
		c.privateExponent = littleEndian(keyData, 5 * half, len);
		c.modulus = littleEndian(keyData, 5 * half + len, len);
		containers.put(n, c);
	}

	private static byte[] decrypt(KeyContainer c, byte keyType, byte[] data)
	{
		if (keyType != c.keyType || notNull(data).length != c.keyBytes)
		{
			throw new CardError(SYSTEM, ARGUMENT);
		}
		BigInteger m = littleEndian(data, 0, data.length);
		if (m.compareTo(c.modulus) >= 0)
		{
			throw new CardError(SYSTEM, ARGUMENT);
		}
		byte[] big = m.modPow(c.privateExponent, c.modulus).toByteArray();
		byte[] result = new byte[c.keyBytes];
		for (int i = 0; i < result.length && i < big.length; i++)
		{
			result[i] = big[big.length - 1 - i];
		}
		return result;
	}

	private static byte[] sha1(byte[]... parts)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			for (byte[] part : parts)
			{
				digest.update(part);
			}
			return digest.digest();
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static byte[] des3(int mode, String padding, byte[] key, byte[] data)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("DESede/ECB/" + padding);
			cipher.init(mode, new SecretKeySpec(key, "DESede"));
			return cipher.doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			throw new CardError(SYSTEM, ARGUMENT);
		}
	}
}
