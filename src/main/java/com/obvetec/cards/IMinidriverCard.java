/*
 * A smart card as the minidriver model sees it: roles (PINs) with their tries, policies and
 * unblock rights, an admin key logged on by challenge-response, a file system of directories and
 * files, and key containers numbered from 0. NetCard implements it for one card through PC/SC;
 * the sc_sed adapters forward to it.
 */
package com.obvetec.cards;

public interface IMinidriverCard
{
	/**
	 * Free space on the card: key containers at most and still free, and bytes free.
	 */
	public static class CFreeSpaces
	{
		public long m_dwMaxKeyContainers;
		public long m_dwBytesAvaiable;
		public long m_dwKeyContainerAvailable;
	}

	// card session
	public boolean supported(byte[] atr);
	public boolean IdentifyCard(byte[] atr);
	public void close(boolean resetCard);
	public void lockCard();
	public void unlockCard();
	public String get_CSN_CARDID();
	public String get_CSN_CSN();
	public long capabilities();

	// user PIN (role 1) and admin key (role 2)
	public byte[] getChallenge() throws Exception;
	public void unblockUserPin(byte[] unblockPinData, byte[] newPinData, int iUnblockType) throws Exception;
	public long getUserTriesLeft() throws Exception;
	public long getAdminTriesLeft() throws Exception;
	public void changeUserPin(byte[] oldUserPin, byte[] newUserPin) throws Exception;
	public void LoginUser(byte[] userPinData) throws Exception;
	public boolean UserAuthenticated(byte authId) throws Exception;
	public void LoginAdmin(byte[] externalAuthData) throws Exception;
	public void SetAdminKey(byte[] oldAdminKeyData, byte[] newAdminKeyData, int keyVersionNumber) throws Exception;
	public void setAdminKeyIsDefault(byte[] adminkey, boolean isDefaultKey) throws Exception;
	public void BlockUserPin() throws Exception;

	// single sign-on settings of the user PIN
	public void setSSOTimeout(int timeout);
	public void setSSOSetting(boolean sso);
	public boolean getSSOSetting();
	public boolean getSSOTimeoutSetting();
	public String getSSOTimeoutValue();

	// files and directories
	public byte[] ReadFile(String dirPath, String fileName) throws Exception;
	public void WriteFile(String dirPath, String fileName, byte[] content) throws Exception;
	public void CreateFile(String dirPath, String fileName, long fileSize,
			Minidriver_CardMod.CARD_FILE_ACCESS_CONDITION accCond, boolean flexible) throws Exception;
	public void DeleteFile(String dirPath, String fileName) throws Exception;
	public void CreateDirectory(String dirPath, boolean createRequiresAdmin, boolean createFlexible) throws Exception;
	public void DeleteDirectory(String dirPath) throws Exception;
	public String[] ListFiles(String dirPath) throws Exception;
	public CFreeSpaces getFreeSpaces() throws Exception;

	// key containers
	public void CreateContainer(byte keyNumber, boolean createRequiresAdmin, long keyType, long keySize,
			byte[] keyBlob) throws Exception;
	public void DeleteContainer(byte keyNumber) throws Exception;
	public byte[] rsaDecrypt(byte containerId, int algId, byte[] data) throws Exception;
	public PIN_ID getContainerPin(byte containerIndex) throws Exception;

	// roles
	public Minidriver_CardMod.PIN_SET getCardContainerPinList(boolean ignoreSSOFlag) throws Exception;
	public Minidriver_CardMod.PIN_SET getUnblockPinList(Minidriver_CardMod.PIN_SET roleIds) throws Exception;
	public Minidriver_CardMod.PIN_SET getUnblockBy(PIN_ID pin) throws Exception;
	public Minidriver_CardMod.PIN_SET getPinsNotInitialized();
	public Minidriver_CardMod.PIN_INFO getPinInfo(PIN_ID pin) throws Exception;
	public long getPinStrength(PIN_ID pin) throws Exception;
	public String getRolePinPurposeString(PIN_ID pin);
	public long getCardProperty(long propId, PIN_ID pinId) throws Exception;
	public long getRoleTriesLeft(PIN_ID pin) throws Exception;
	public byte[] getChallenge(PIN_ID pin) throws Exception;
	public void unblockRolePin(PIN_ID unblockPin, byte[] unblockData, byte[] newPinValue, int iUnblockType)
			throws Exception;
	public void unblockRolePin(PIN_ID unblockPin, PIN_ID puk, byte[] unblockData, byte[] newPinValue,
			int iUnblockType) throws Exception;
	public void changeRolePin(PIN_ID pin, byte[] oldPinValue, byte[] newPinValue) throws Exception;
	public void LoginRole(PIN_ID pin, byte[] pinData) throws Exception;
	public void LoginRole(PIN_ID pin, byte[] pinData, boolean isPinHashed) throws Exception;
	public void BlockRolePin(PIN_ID pin, byte[] pinData) throws Exception;
	public IPinPolicy readPinPolicy(PIN_ID pin) throws Exception;
	public IPinPolicy readPinPolicy(PIN_ID pin, boolean readTries) throws Exception;
	public boolean supportsPinPolicy();
}
