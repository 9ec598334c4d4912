/*
 * Stand-in for the card's .NET service client library, which no registry serves: the card's
 * access manager service (PINs and admin key, card properties, files, key containers). Each call
 * is marshalled through the Service into one APDU; roles are one-bit role masks.
 */
package net.vx4.lib.smartcard.netcard.services;

import net.vx4.lib.smartcard.netcard.core.Marshal;
import net.vx4.lib.smartcard.netcard.core.Service;

public class SmartCard_AccessManager
{
	private final Service service;

	public SmartCard_AccessManager(Service service)
	{
		this.service = service;
	}

	private byte[] bytes(String method, Object... args)
	{
		Marshal r = service.call(method, args);
		return r == null ? null : r.getBytes();
	}

	private int[] ints(String method, Object... args)
	{
		Marshal r = service.call(method, args);
		return r == null ? null : r.getInts();
	}

	public String get_Version()
	{
		Marshal r = service.call("get_Version");
		return r == null ? null : r.getString();
	}

	public int[] QueryFreeSpace()
	{
		return ints("QueryFreeSpace");
	}

	public int[] QueryKeySizes()
	{
		return ints("QueryKeySizes");
	}

	public byte[] GetChallenge()
	{
		return bytes("GetChallenge");
	}

	public byte[] GetChallengeEx(byte role)
	{
		return bytes("GetChallengeEx", role);
	}

	public void ExternalAuthenticate(byte[] response)
	{
		service.call("ExternalAuthenticate", response);
	}

	public void VerifyPin(byte role, byte[] pin)
	{
		service.call("VerifyPin", role, pin);
	}

	public byte[] AuthenticateEx(byte mode, byte role, byte[] data)
	{
		return bytes("AuthenticateEx", mode, role, data);
	}

	public void DeauthenticateEx(byte roles)
	{
		service.call("DeauthenticateEx", roles);
	}

	public boolean IsAuthenticated(byte role)
	{
		Marshal r = service.call("IsAuthenticated", role);
		return r != null && r.getBoolean();
	}

	public int GetTriesRemaining(byte role)
	{
		Marshal r = service.call("GetTriesRemaining", role);
		return r == null ? 0 : r.getInt();
	}

	public void ChangeReferenceData(byte mode, byte role, byte[] oldData, byte[] newData, int maxTries)
	{
		service.call("ChangeReferenceData", mode, role, oldData, newData, maxTries);
	}

	public void ChangeAuthenticatorEx(byte mode, byte authRole, byte[] authData, byte targetRole, byte[] newData,
			int maxTries)
	{
		service.call("ChangeAuthenticatorEx", mode, authRole, authData, targetRole, newData, maxTries);
	}

	public byte[] GetCardProperty(byte property, byte role)
	{
		return bytes("GetCardProperty", property, role);
	}

	public void SetCardProperty(byte property, byte[] value, byte role)
	{
		service.call("SetCardProperty", property, value, role);
	}

	public byte[] ReadFile(String path, int maxBytes)
	{
		return bytes("ReadFile", path, maxBytes);
	}

	public void WriteFile(String path, byte[] data)
	{
		service.call("WriteFile", path, data);
	}

	public void CreateFile(String path, byte[] accessCondition, int size)
	{
		service.call("CreateFile", path, accessCondition, size);
	}

	public void DeleteFile(String path)
	{
		service.call("DeleteFile", path);
	}

	public void CreateDirectory(String path, byte[] accessCondition)
	{
		service.call("CreateDirectory", path, accessCondition);
	}

	public void DeleteDirectory(String path)
	{
		service.call("DeleteDirectory", path);
	}

	public String[] GetFiles(String path)
	{
		Marshal r = service.call("GetFiles", path);
		return r == null ? null : r.getStrings();
	}

	public void CreateCAPIContainer(byte container, boolean requiresAdmin, byte keyType, int keySize, byte[] keyData)
	{
		service.call("CreateCAPIContainer", container, requiresAdmin, keyType, keySize, keyData);
	}

	public void DeleteCAPIContainer(byte container)
	{
		service.call("DeleteCAPIContainer", container);
	}

	public byte[] GetContainerProperty(byte container, byte property, byte flags)
	{
		return bytes("GetContainerProperty", container, property, flags);
	}

	public byte[] PrivateKeyDecrypt(byte container, byte keyType, byte[] data)
	{
		return bytes("PrivateKeyDecrypt", container, keyType, data);
	}
}
