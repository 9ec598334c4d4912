/*
 * Wraps an IMinidriverCard and implements ScSedCompatCard by forwarding each card call declared
 * here to that card with the same arguments. It returns the card's result and lets its exceptions
 * pass through unchanged. No call adds checks, state or conversion, so behavior and errors are
 * exactly those of the wrapped card. Subclasses supply the sc_sed operations declared by
 * ScSedCompatCard and any card methods not forwarded here, such as UserAuthenticated and the SSO
 * settings. They may also override a forwarder, as ScSedNetCard does with LoginAdmin.
 */
package com.obvetec.cms.keytool.sc_sed.card;

import com.obvetec.cards.IMinidriverCard;
import com.obvetec.cards.IPinPolicy;
import com.obvetec.cards.Minidriver_CardMod;
import com.obvetec.cards.PIN_ID;

public abstract class BaseScSedCompatCard<C extends IMinidriverCard> implements ScSedCompatCard
{
    /**
     * Protected so subclasses can reach members of the concrete card type C, such as the m_am
     * object ScSedNetCard uses for card properties and external authentication; it is the only
     * state this class holds.
     */
    protected C minidriverCard;
    /**
     * Keeps the given card as is; nothing is checked, so a null card only surfaces as a
     * NullPointerException on the first forwarded call.
     */
    public BaseScSedCompatCard(C card)
    {
        minidriverCard = card;
    }
    @Override
    public boolean supported(byte[] atr) {
        return minidriverCard.supported(atr);
    }

    @Override
    public boolean IdentifyCard(byte[] atr) {
        return minidriverCard.IdentifyCard(atr);
    }

    @Override
    public void close(boolean resetCard) {
        minidriverCard.close(resetCard);
    }

    /**
     * lockCard and unlockCard are forwarded separately, so callers must pair them;
     * ScSedNetCard.changeAdminKey unlocks in a finally block so that a failed key change does not
     * leave the card locked.
     */
    @Override
    public void lockCard() {
        minidriverCard.lockCard();
    }

    @Override
    public void unlockCard() {
        minidriverCard.unlockCard();
    }

    @Override
    public String get_CSN_CARDID() {
        return minidriverCard.get_CSN_CARDID();
    }

    @Override
    public String get_CSN_CSN() {
        return minidriverCard.get_CSN_CSN();
    }

    /**
     * ScSedNetCard encrypts this challenge with a 3DES admin key to build the response for
     * LoginAdmin and SetAdminKey, fetching a fresh one for every admin login or key change.
     */
    @Override
    public byte[] getChallenge() throws Exception {
        return minidriverCard.getChallenge();
    }

    @Override
    public void unblockUserPin(byte[] unblockPinData, byte[] newPinData, int iUnblockType) throws Exception {
        minidriverCard.unblockUserPin(unblockPinData, newPinData, iUnblockType);
    }

    @Override
    public long getUserTriesLeft() throws Exception {
        return minidriverCard.getUserTriesLeft();
    }

    @Override
    public long getAdminTriesLeft() throws Exception {
        return minidriverCard.getAdminTriesLeft();
    }

    /**
     * ScSedNetCard.reset uses this to set the user PIN back to DEFAULT_USER_PIN, passing the
     * caller's current PIN as the first argument.
     */
    @Override
    public void changeUserPin(byte[] oldUserPin, byte[] newUserPin) throws Exception {
        minidriverCard.changeUserPin(oldUserPin, newUserPin);
    }

    @Override
    public void LoginUser(byte[] userPinData) throws Exception 
    {
        minidriverCard.LoginUser(userPinData);
    }

    /**
     * Forwards to the wrapped card's own LoginAdmin; ScSedNetCard overrides this to send the
     * response to m_am.ExternalAuthenticate instead, and its LoginAdminKey and LoginAdminUsingKey
     * reach that override.
     */
    @Override
    public void LoginAdmin(byte[] externalAuthData) throws Exception 
    {
        minidriverCard.LoginAdmin(externalAuthData);
    }

    /**
     * ScSedNetCard passes the encrypted challenge as the first argument, the new key as the second
     * and -1 as the third; all are handed on untouched.
     */
    @Override
    public void SetAdminKey(byte[] oldAdminKeyData, byte[] newAdminKeyData, int keyVersionNumber) throws Exception {
        minidriverCard.SetAdminKey(oldAdminKeyData, newAdminKeyData, keyVersionNumber);
    }

    @Override
    public void BlockUserPin() throws Exception {
        minidriverCard.BlockUserPin();
    }

    /**
     * File calls take a directory name and then a file name; ScSedNetCard reads, creates, writes
     * and deletes the owner data files in OWNER_DATA_DIR_NAME through these forwarders.
     */
    @Override
    public byte[] ReadFile(String dirPath, String fileName) throws Exception {
        return minidriverCard.ReadFile(dirPath, fileName);
    }

    @Override
    public void WriteFile(String dirPath, String fileName, byte[] content)throws Exception {
        minidriverCard.WriteFile(dirPath, fileName, content);
    }

    /**
     * ScSedNetCard calls this with the exact encoded length as the size and only then calls
     * WriteFile for the same name.
     */
    @Override
    public void CreateFile(String dirPath, String fileName, long fileSize,
            Minidriver_CardMod.CARD_FILE_ACCESS_CONDITION accCond, boolean flexible) throws Exception {
        minidriverCard.CreateFile(dirPath, fileName, fileSize, accCond, flexible);
    }

    @Override
    public void DeleteFile(String dirPath, String fileName) throws Exception {
        minidriverCard.DeleteFile(dirPath, fileName);
    }

    @Override
    public void CreateDirectory(String dirPath, boolean createRequiresAdmin, boolean createFlexible)
            throws Exception {
        minidriverCard.CreateDirectory(dirPath, createRequiresAdmin, createFlexible);
    }

    @Override
    public void DeleteDirectory(String dirPath) throws Exception {
        minidriverCard.DeleteDirectory(dirPath);
    }

    /**
     * ScSedNetCard.hasFiles turns this listing into a set to test for names, so every file
     * existence check it makes goes through here.
     */
    @Override
    public String[] ListFiles(String dirPath) throws Exception {
        return minidriverCard.ListFiles(dirPath);
    }

    @Override
    public void CreateContainer(byte keyNumber, boolean createRequiresAdmin, long keyType, long keySize, byte[] keyBlob) throws Exception {
        minidriverCard.CreateContainer(keyNumber, createRequiresAdmin, keyType, keySize, keyBlob);
    }

    @Override
    public void DeleteContainer(byte keyNumber) throws Exception 
    {
        minidriverCard.DeleteContainer(keyNumber);
    }

    @Override
    public byte[] rsaDecrypt(byte containerId, int algId, byte[] data) throws Exception {
        return minidriverCard.rsaDecrypt(containerId, algId, data);
    }

    /**
     * The two readPinPolicy overloads, like the pairs for getChallenge, unblockRolePin and
     * LoginRole, map one to one onto the wrapped card's overloads; none supplies a default for the
     * extra argument.
     */
    @Override
    public IPinPolicy readPinPolicy(PIN_ID pin) throws Exception {
        return minidriverCard.readPinPolicy(pin);
    }

    @Override
    public IPinPolicy readPinPolicy(PIN_ID pin, boolean readTries) throws Exception {
        return minidriverCard.readPinPolicy(pin, readTries);
    }

    @Override
    public CFreeSpaces getFreeSpaces() throws Exception {
        return minidriverCard.getFreeSpaces();
    }

    /**
     * ScSedNetCard.changeAdminKey calls this after every key change, passing true only when the
     * new key equals DEFAULT_ADMIN_KEY.
     */
    @Override
    public void setAdminKeyIsDefault(byte[] adminkey, boolean isDefaultKey) throws Exception {
        minidriverCard.setAdminKeyIsDefault(adminkey, isDefaultKey);
    }

    @Override
    public Minidriver_CardMod.PIN_SET getCardContainerPinList(boolean ignoreSSOFlag) throws Exception {
        return minidriverCard.getCardContainerPinList(ignoreSSOFlag);
    }

    @Override
    public Minidriver_CardMod.PIN_SET getUnblockPinList(Minidriver_CardMod.PIN_SET roleIds) throws Exception {
        return minidriverCard.getUnblockPinList(roleIds);
    }

    @Override
    public Minidriver_CardMod.PIN_SET getUnblockBy(PIN_ID pin) throws Exception {
        return minidriverCard.getUnblockBy(pin);
    }

    @Override
    public PIN_ID getContainerPin(byte containerIndex) throws Exception {
        return minidriverCard.getContainerPin(containerIndex);
    }

    @Override
    public Minidriver_CardMod.PIN_INFO getPinInfo(PIN_ID pin) throws Exception {
        return minidriverCard.getPinInfo(pin);
    }

    @Override
    public long getPinStrength(PIN_ID pin) throws Exception {
        return minidriverCard.getPinStrength(pin);
    }

    @Override
    public String getRolePinPurposeString(PIN_ID pin) {
        return minidriverCard.getRolePinPurposeString(pin);
    }

    @Override
    public Minidriver_CardMod.PIN_SET getPinsNotInitialized() {
        return minidriverCard.getPinsNotInitialized();
    }

    @Override
    public long capabilities() {
        return minidriverCard.capabilities();
    }

    @Override
    public long getCardProperty(long propId, PIN_ID pinId) throws Exception {
        return minidriverCard.getCardProperty(propId, pinId);
    }

    @Override
    public long getRoleTriesLeft(PIN_ID pin) throws Exception {
        return minidriverCard.getRoleTriesLeft(pin);
    }

    @Override
    public byte[] getChallenge(PIN_ID pin) throws Exception {
        return minidriverCard.getChallenge(pin);
    }

    @Override
    public void unblockRolePin(PIN_ID unblockPin, byte[] unblockData, byte[] newPinValue, int iUnblockType)
            throws Exception {
        minidriverCard.unblockRolePin(unblockPin, unblockData, newPinValue, iUnblockType);
    }

    @Override
    public void unblockRolePin(PIN_ID unblockPin, PIN_ID puk, byte[] unblockData,
            byte[] newPinValue, int iUnblockType) throws Exception {
        minidriverCard.unblockRolePin(unblockPin, puk, unblockData, newPinValue, iUnblockType);
    }

    @Override
    public void changeRolePin(PIN_ID pin, byte[] oldPinValue, byte[] newPinValue) throws Exception {
        minidriverCard.changeRolePin(pin, oldPinValue, newPinValue);
    }

    @Override
    public void LoginRole(PIN_ID pin, byte[] pinData) throws Exception {
        minidriverCard.LoginRole(pin, pinData);
    }

    @Override
    public void LoginRole(PIN_ID pin, byte[] pinData, boolean isPinHashed) throws Exception {
        minidriverCard.LoginRole(pin, pinData, isPinHashed);
    }

    @Override
    public void BlockRolePin(PIN_ID pin, byte[] pinData) throws Exception {
        minidriverCard.BlockRolePin(pin, pinData);
    }

    @Override
    public boolean supportsPinPolicy() {
        return minidriverCard.supportsPinPolicy();
    }

}
