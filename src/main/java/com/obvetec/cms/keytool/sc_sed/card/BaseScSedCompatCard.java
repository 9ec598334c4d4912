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
    public boolean supported(byte[] arg0) {
        return minidriverCard.supported(arg0);
    }

    @Override
    public boolean IdentifyCard(byte[] arg0) {
        return minidriverCard.IdentifyCard(arg0);
    }

    @Override
    public void close(boolean arg0) {
        minidriverCard.close(arg0);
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
    public void unblockUserPin(byte[] arg0, byte[] arg1, int arg2) throws Exception {
        minidriverCard.unblockUserPin(arg0, arg1, arg2);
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
    public void changeUserPin(byte[] arg0, byte[] arg1) throws Exception {
        minidriverCard.changeUserPin(arg0, arg1);
    }

    /**
     * Forwards to the wrapped card's own LoginAdmin; ScSedNetCard overrides this to send the
     * response to m_am.ExternalAuthenticate instead, and its LoginAdminKey and LoginAdminUsingKey
     * reach that override.
     */
    @Override
    public void LoginUser(byte[] arg0) throws Exception 
    {
        minidriverCard.LoginUser(arg0);
    }

    @Override
    public void LoginAdmin(byte[] arg0) throws Exception 
    {
        minidriverCard.LoginAdmin(arg0);
    }

    /**
     * ScSedNetCard passes the encrypted challenge as the first argument, the new key as the second
     * and -1 as the third; all are handed on untouched.
     */
    @Override
    public void SetAdminKey(byte[] arg0, byte[] arg1, int arg2) throws Exception {
        minidriverCard.SetAdminKey(arg0, arg1, arg2);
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
    public byte[] ReadFile(String arg0, String arg1) throws Exception {
        return minidriverCard.ReadFile(arg0, arg1);
    }

    @Override
    public void WriteFile(String arg0, String arg1, byte[] arg2)throws Exception {
        minidriverCard.WriteFile(arg0, arg1, arg2);
    }

    /**
     * ScSedNetCard calls this with the exact encoded length as the size and only then calls
     * WriteFile for the same name.
     */
    @Override
    public void CreateFile(String arg0, String arg1, long arg2,
            Minidriver_CardMod.CARD_FILE_ACCESS_CONDITION arg3, boolean arg4) throws Exception {
        minidriverCard.CreateFile(arg0, arg1, arg2, arg3, arg4);
    }

    @Override
    public void DeleteFile(String arg0, String arg1) throws Exception {
        minidriverCard.DeleteFile(arg0, arg1);
    }

    @Override
    public void CreateDirectory(String arg0, boolean arg1, boolean arg2)
            throws Exception {
        minidriverCard.CreateDirectory(arg0, arg1, arg2);
    }

    @Override
    public void DeleteDirectory(String arg0) throws Exception {
        minidriverCard.DeleteDirectory(arg0);
    }

    /**
     * ScSedNetCard.hasFiles turns this listing into a set to test for names, so every file
     * existence check it makes goes through here.
     */
    @Override
    public String[] ListFiles(String arg0) throws Exception {
        return minidriverCard.ListFiles(arg0);
    }

    @Override
    public void CreateContainer(byte arg0, boolean arg1, long arg2, long arg3, byte[] arg4) throws Exception {
        minidriverCard.CreateContainer(arg0, arg1, arg2, arg3, arg4);
    }

    @Override
    public void DeleteContainer(byte arg0) throws Exception 
    {
        minidriverCard.DeleteContainer(arg0);
    }

    @Override
    public byte[] rsaDecrypt(byte arg0, int arg1, byte[] arg2) throws Exception {
        return minidriverCard.rsaDecrypt(arg0, arg1, arg2);
    }

    /**
     * The two readPinPolicy overloads, like the pairs for getChallenge, unblockRolePin and
     * LoginRole, map one to one onto the wrapped card's overloads; none supplies a default for the
     * extra argument.
     */
    @Override
    public IPinPolicy readPinPolicy(PIN_ID arg0) throws Exception {
        return minidriverCard.readPinPolicy(arg0);
    }

    @Override
    public IPinPolicy readPinPolicy(PIN_ID arg0, boolean arg1) throws Exception {
        return minidriverCard.readPinPolicy(arg0, arg1);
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
    public void setAdminKeyIsDefault(byte[] arg0, boolean arg1) throws Exception {
        minidriverCard.setAdminKeyIsDefault(arg0, arg1);
    }

    @Override
    public Minidriver_CardMod.PIN_SET getCardContainerPinList(boolean arg0) throws Exception {
        return minidriverCard.getCardContainerPinList(arg0);
    }

    @Override
    public Minidriver_CardMod.PIN_SET getUnblockPinList(Minidriver_CardMod.PIN_SET arg0) throws Exception {
        return minidriverCard.getUnblockPinList(arg0);
    }

    @Override
    public Minidriver_CardMod.PIN_SET getUnblockBy(PIN_ID arg0) throws Exception {
        return minidriverCard.getUnblockBy(arg0);
    }

    @Override
    public PIN_ID getContainerPin(byte arg0) throws Exception {
        return minidriverCard.getContainerPin(arg0);
    }

    @Override
    public Minidriver_CardMod.PIN_INFO getPinInfo(PIN_ID arg0) throws Exception {
        return minidriverCard.getPinInfo(arg0);
    }

    @Override
    public long getPinStrength(PIN_ID arg0) throws Exception {
        return minidriverCard.getPinStrength(arg0);
    }

    @Override
    public String getRolePinPurposeString(PIN_ID arg0) {
        return minidriverCard.getRolePinPurposeString(arg0);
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
    public long getCardProperty(long arg0, PIN_ID arg1) throws Exception {
        return minidriverCard.getCardProperty(arg0, arg1);
    }

    @Override
    public long getRoleTriesLeft(PIN_ID arg0) throws Exception {
        return minidriverCard.getRoleTriesLeft(arg0);
    }

    @Override
    public byte[] getChallenge(PIN_ID arg0) throws Exception {
        return minidriverCard.getChallenge(arg0);
    }

    @Override
    public void unblockRolePin(PIN_ID arg0, byte[] arg1, byte[] arg2, int arg3)
            throws Exception {
        minidriverCard.unblockRolePin(arg0, arg1, arg2, arg3);
    }

    @Override
    public void unblockRolePin(PIN_ID arg0, PIN_ID arg1, byte[] arg2,
            byte[] arg3, int arg4) throws Exception {
        minidriverCard.unblockRolePin(arg0, arg1, arg2, arg3, arg4);
    }

    @Override
    public void changeRolePin(PIN_ID arg0, byte[] arg1, byte[] arg2) throws Exception {
        minidriverCard.changeRolePin(arg0, arg1, arg2);
    }

    @Override
    public void LoginRole(PIN_ID arg0, byte[] arg1) throws Exception {
        minidriverCard.LoginRole(arg0, arg1);
    }

    @Override
    public void LoginRole(PIN_ID arg0, byte[] arg1, boolean arg2) throws Exception {
        minidriverCard.LoginRole(arg0, arg1, arg2);
    }

    @Override
    public void BlockRolePin(PIN_ID arg0, byte[] arg1) throws Exception {
        minidriverCard.BlockRolePin(arg0, arg1);
    }

    @Override
    public boolean supportsPinPolicy() {
        return minidriverCard.supportsPinPolicy();
    }

}
