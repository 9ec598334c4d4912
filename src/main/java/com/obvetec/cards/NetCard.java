/*
 * Drives one smart card through PC/SC for the IMinidriverCard interface by calling a card-side
 * access manager object (m_am). IdentifyCard must run first: it opens the connection and creates
 * the CardTransport, the Service, the content manager and m_am, and every later call depends on
 * them. Most operations call m_am and then transport.throwIfError, which checks the body of the
 * most recent card response for an encoded card-side exception and throws the matching Java
 * exception. Role numbers become one-bit role masks through pinMask. Challenge-response logons
 * derive keys with SHA-1 and use them with triple-DES in ECB mode.
 */
package com.obvetec.cards;

import com.appoxy.kittycache.KittyCache;
import com.obvetec.cms.keytool.sc_sed.util.CardHelper;
import com.obvetec.crypto.symmetric.DES3ECB;
import com.obvetec.crypto.symmetric.DES3ECBP7;
import com.obvetec.crypto.symmetric.DES3Key;
import com.obvetec.logging.ILogger;
import com.obvetec.pcsc.AtrFilters;
import com.obvetec.pcsc.BasicAPDU;
import com.obvetec.pcsc.BasicPCSC;
import com.obvetec.util.BundleStringResource;
import com.obvetec.util.Conversions;
import com.obvetec.util.IStringResource;

import java.io.FileNotFoundException;
import java.nio.BufferOverflowException;
import java.security.MessageDigest;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import net.vx4.lib.smartcard.netcard.core.ExceptionType;
import net.vx4.lib.smartcard.netcard.core.Service;
import net.vx4.lib.smartcard.netcard.core.TransportProvider;
import net.vx4.lib.smartcard.netcard.services.SmartCard_AccessManager;
import net.vx4.lib.smartcard.netcard.services.SmartCard_ContentManager;

/**
 * Nearly every public method has the same shape: log "into", call m_am, call
 * transport.throwIfError, log success. On ClassCastException it calls throwIfError again, so a
 * recognised card-side exception in the last response replaces the cast failure. If none is
 * recognised, the original exception is rethrown. All shared state lives in the instance fields
 * below, so one instance serves one card session at a time.
 */
public class NetCard implements IMinidriverCard {
    //member variables
    private String cardIdValue = "not initialized";
    /**
     * Both identifier strings hold the placeholder until IdentifyCard reads the card. close
     * restores the placeholder, so get_CSN_CARDID and get_CSN_CSN never touch the card themselves.
     */
    private String csnValue = "not initialized";
    /**
     * Nesting counter for lockCard and unlockCard. Only the change from 0 to 1 begins a PC/SC
     * transaction, and only the change back to 0 ends it.
     */
    private int lockDepth = 0;
    public ILogger m_log = null;
    /**
     * Must be set, through the second constructor or by assigning this public field, before
     * IdentifyCard, lockCard, unlockCard or close. Each of them dereferences it without a null
     * check.
     */
    public BasicPCSC m_pcsc = null;
    /**
     * Default bundle, replaced only when a constructor receives a non-null resource. It is passed
     * to the pin policy objects and to the purpose and role string lookups.
     */
    private IStringResource stringResource = new BundleStringResource("com/obvetec/cms/keytool/Bundle");
    /**
     * These four stay null until IdentifyCard succeeds. Card operations dereference them without
     * checks, so calling those operations earlier fails with a NullPointerException.
     */
    private CardTransport transport = null;
    private Service service = null;
    private SmartCard_ContentManager contentManager = null;
    public SmartCard_AccessManager m_am = null;
    /**
     * Created in each constructor with the argument 5000. readPinPolicy fills it with hex strings
     * of policy bytes, keyed by a Long of 0x30000 ORed with the role number.
     */
    private KittyCache cache = null;
    /**
     * Used as the card property id for request 16 in getCardProperty. It is an instance field, not
     * static, although its value never changes.
     */
    public final byte CARD_PROP_CHANGE_PIN_FIRST = (byte)0xFA;
    public static final byte USER_PIN_ROLE = 1;
    /**
     * The AtrFilterList with the supported card ATR's.
     */
    private static AtrFilters supportedAtrs = new AtrFilters();

    public static AtrFilters getSupportedAtrList() {
        return supportedAtrs;
    }

    //static constructor
    static {
        // Runs once when the class loads. Both constructors call initAtrList again and pass the
        // same pattern, mask and label each time.
        initAtrList();
    }

    //static methods
    private static void initAtrList() {
    //.NET card
    try {
    	// The first argument is the ATR pattern and the second is a mask of the same length. Any
    	// exception from Add is swallowed, so a rejected entry leaves the list without it and no
    	// error is reported.
    	supportedAtrs.Add("3B1696417374726964","ffff00000000000000", "Gemalto .NET card");
    } catch (Exception e) {
    	}

    }

    //constructors
    public NetCard(IStringResource stringResource, ILogger log) {
        if (stringResource != null) {
            this.stringResource = stringResource;
        }
        m_log = log;
        // Each instance gets its own cache, so policy bytes cached for one card session are never
        // seen by another instance.
        this.cache = new KittyCache(5000);
        initAtrList();
    }

    public NetCard(BasicPCSC c, IStringResource stringResource, ILogger log) {
        if (stringResource != null) {
            this.stringResource = stringResource;
        }
        m_log = log;
        this.cache = new KittyCache(5000);
        initAtrList();
        m_pcsc = c;
    }

    /**
     * Only compares the ATR with the static list and sends nothing to the card.
     */
    @Override
    public boolean supported(byte[] atr) {
        if (!supportedAtrs.DoesAnyMatch(atr)) {
            return false;
        }

        return true;
    }

    //public methods

    //IMinidriverCard methods
    @Override
    public void lockCard() {

        // Opens the PC/SC transaction on the outermost call only. Inner calls just raise the
        // counter, so helpers that lock again inside a locked section do not start a second
        // transaction.
        if (lockDepth == 0)
            m_pcsc.BeginTransaction();


        lockDepth++;
    }

    @Override
    public void unlockCard() {

        // Decrements first and ends the transaction only when the count reaches exactly zero. Each
        // lockCard must therefore be matched by exactly one unlockCard.
        lockDepth--;
        if (lockDepth == 0)
            m_pcsc.EndTransaction();
    }

    @Override
    public boolean IdentifyCard(byte[] atr) {

        try {
            // The connection is opened before the ATR check, so an unsupported ATR returns false
            // with the connection still open.
            m_pcsc.OpenCardConnection();
            if (!this.supported(atr)) {
                return false;
            }
            m_pcsc.getBasicChannel();
            // The transport and service must exist before the content manager and m_am can be
            // taken from the service. Those two must exist before readCardId and readCsn can run.
            transport = new CardTransport(m_pcsc, m_log);
            service = Service.getInstance(transport);
            contentManager = service.getContentManager();
            m_am = service.getAccessManager();
            // readCardId never throws; it returns "not available" on failure. readCsn does throw,
            // and that exception makes IdentifyCard return false.
            cardIdValue = readCardId();
            csnValue = readCsn();
        } catch (Exception e) {
            if (m_log != null) {
                m_log.WriteLog(3,
                               "[NetCard.IdentifyCard] failed: " + e.getMessage());
            }
            return false;
        }

        return true;
    }

    @Override
    public void close(boolean resetCard) {
        // The identifier fields are reset before the connection closes, so they return the
        // placeholder even if CloseCardConnection throws.
        cardIdValue = "not initialized";
        csnValue = "not initialized";
        if (m_log != null)
            m_log.WriteLog(3,
                           "[NetCard.close] reset=" + resetCard);
        m_pcsc.CloseCardConnection(resetCard);
    }

    @Override
    public String get_CSN_CARDID() {
        return cardIdValue;
    }

    @Override
    public String get_CSN_CSN() {
        return csnValue;
    }

    /**
     * Get a challenge from the card.
     * @return the challenge
     * @throws Exception if the operation fails
     */
    @Override
    public byte[] getChallenge() throws Exception {

        log("getChallenge", "into");

        // The result comes back as Object and is cast only after throwIfError. A card-side
        // exception therefore surfaces as its mapped Java exception instead of a
        // ClassCastException.
        Object c = m_am.GetChallenge();
        transport.throwIfError();
        return (byte[])c;
    }

    @Override
    public void unblockUserPin(byte[] unblockPinData, byte[] newPinData,
                               int iUnblockType) throws Exception {

        log("unblockUserPin", "into");

        try {
            // A first argument of 1 with role 1 is used here to unblock. changeUserPin passes 0
            // with role 1, and SetAdminKey passes 0 with role 2. iUnblockType goes to the card
            // unchanged.
            m_am.ChangeReferenceData((byte) 1,
                                              USER_PIN_ROLE,
                                              unblockPinData, newPinData,
                                              iUnblockType);
            transport.throwIfError();
            log("unblockUserPin", "succeeded");
        } catch (Exception e) {
            log("unblockUserPin", "failed: " + e.getMessage());
            throw e;
        }

    }

    @Override
    public long getUserTriesLeft() throws Exception {
        log("getUserTriesLeft", "into");

        try {
            // Role 1 here is the user role. getAdminTriesLeft asks for role 2, and
            // getRoleTriesLeft passes a pinMask value instead.
            long retValue =
                    m_am.GetTriesRemaining(USER_PIN_ROLE);
            log("getUserTriesLeft", "succeeded");
            return retValue;
        } catch (Exception e) {
            log("getUserTriesLeft", "failed: " + e.getMessage());
            throw e;
        }
    }

    @Override
    public void setSSOTimeout(int timeout) {
        log("setSSOTimeout", "into");
        log("setSSOTimeout", "SSO Settings timeout seconds : " + timeout);
        byte[] key = null;

        // The admin logon uses a key derived by CardHelper from the current serial number. Any
        // failure is logged through java.util.logging only, and the method still goes on to the
        // property write.
        try {
            String currentCSN = readCsn();
            key = CardHelper.calculateNewAdminKey(currentCSN);
            LoginAdminUsingKey(key);
        } catch (Exception ex) {
            Logger.getLogger(NetCard.class.getName()).log(Level.SEVERE, null,
                                                          ex);
        }

        // Property 7 for role 1 is the same block that getPinInfo reads. Byte 3 is what it returns
        // as PinCachePolicyType and bytes 4 to 7 are what it returns as dwPinCachePolicyInfo. This
        // method rewrites only those five bytes and sends the rest back unchanged.
        byte[] newSettings =
            m_am.GetCardProperty((byte) 7,
                                         USER_PIN_ROLE);
        if (timeout > 0) {
            newSettings[3] = 1;
            // The timeout is stored big-endian. For example, 300 is 0x0000012C, which gives bytes
            // 00 00 01 2C. Using >>> or >> makes no difference because the cast keeps only the low
            // 8 bits.
            newSettings[4] = (byte)(timeout >>> 24);
            newSettings[5] = (byte)(timeout >> 16);
            newSettings[6] = (byte)(timeout >> 8);
            newSettings[7] = (byte)(timeout);
        } else {
            // A timeout of zero or less clears the flag byte and all four timeout bytes, so
            // getSSOTimeoutSetting then returns false and getSSOTimeoutValue returns "0".
            newSettings[3] = 0;
            newSettings[4] = 0;
            newSettings[5] = 0;
            newSettings[6] = 0;
            newSettings[7] = 0;
        }
        m_am.SetCardProperty((byte) 7,
                             newSettings, USER_PIN_ROLE);
    }

    @Override
    public void setSSOSetting(boolean sso) {
        log("setSSOTimeout", "into");
        byte[] key = null;

        try {
            String currentCSN = readCsn();
            key = CardHelper.calculateNewAdminKey(currentCSN);
            LoginAdminUsingKey(key);
        } catch (Exception ex) {
            Logger.getLogger(NetCard.class.getName()).log(Level.SEVERE, null,
                                                          ex);
        }
        // Property 0x80 for role 1 carries at byte 9 the flag that getSSOSetting and
        // UserAuthenticated test. Only that byte is changed before the block is written back.
        byte[] newSettings =
            m_am.GetCardProperty((byte) 0x80,
                                         USER_PIN_ROLE);
        if (sso) {
            newSettings[9] = 1;
        } else {
            newSettings[9] = 0;
        }


        m_am.SetCardProperty((byte) 0x80,
                             newSettings, USER_PIN_ROLE);


    }

    @Override
    public boolean getSSOSetting() {
        log("getSSOSetting", "into");
        // Reads without any admin logon. Only the write paths in setSSOSetting and setSSOTimeout
        // log in first.
        byte[] currentSettings =
            m_am.GetCardProperty((byte) 0x80,
                                         USER_PIN_ROLE);

        // Any byte value other than 1, including non-zero values, is reported as false.
        if (currentSettings[9] == 1) {
            return true;
        }
        return false;
    }

    @Override
    public boolean getSSOTimeoutSetting() {
        log("getSSOTimeoutSetting", "into");
        byte[] currentSettings =
            m_am.GetCardProperty((byte) 7,
                                         USER_PIN_ROLE);
        // Tests the same byte 3 that setSSOTimeout sets to 1 or 0.
        if (currentSettings[3] == 1) {
            return true;
        }
        return false;
    }

    @Override
    public String getSSOTimeoutValue() {
        log("getSSOTimeoutValue", "into");
        byte[] currentSettings =
            m_am.GetCardProperty((byte) 7,
                                         USER_PIN_ROLE);
        // Rebuilds the big-endian int that setSSOTimeout wrote. The & 0xff masks stop sign
        // extension, so bytes 00 00 01 2C give 300. A value with the top bit set in byte 4 comes
        // back as a negative decimal string.
        int retval = (currentSettings[4] & 0xff) << 24 |
                 (currentSettings[5] & 0xff) << 16 |
                 (currentSettings[6] & 0xff) << 8 | (currentSettings[7] & 0xff);
        return String.valueOf(retval);
    }

    @Override
    public long getAdminTriesLeft() throws Exception {

        log("getAdminTriesLeft", "into");

        try {
            long retValue =
                    m_am.GetTriesRemaining((byte) 2);
            log("getAdminTriesLeft", "succeeded");
            return retValue;
        } catch (Exception e) {
            log("getAdminTriesLeft", "failed: " + e.getMessage());
            throw e;
        }
    }

    @Override
    public void changeUserPin(byte[] oldUserPin, byte[] newUserPin) throws Exception {
        log("changeUserPin", "into");

        try {
            // The -1 in the last argument is passed where the unblock paths pass iUnblockType.
            m_am.ChangeReferenceData((byte) 0,
                                              USER_PIN_ROLE, oldUserPin, newUserPin,
                                              -1);
            transport.throwIfError();
            log("changeUserPin", "succeeded");
        } catch (Exception e) {
            log("changeUserPin", "failed: " + e.getMessage());
            throw e;
        }
    }

    @Override
    public void LoginUser(byte[] userPinData) throws Exception {
        log("LoginUser", "into");
        try {
            // Sends the PIN bytes to role 1 unchanged. There is no throwIfError after it, so only
            // exceptions thrown by VerifyPin itself reach the caller.
            m_am.VerifyPin(USER_PIN_ROLE, userPinData);
            log("LoginUser", "succeeded");
        } catch (Exception e) {
            log("LoginUser", "failed: " + e.getMessage());
            throw e;
        }
    }

    @Override
    public boolean UserAuthenticated(byte authId) throws Exception {
        log("UserAuthenticated", "into");
        try {
            boolean ret = false;
            // Asks the card whether the role is authenticated only when byte 9 of that role's
            // property 0x80 block is 1. Otherwise it returns false without asking.
            byte[] sc_prop =
                m_am.GetCardProperty((byte) 0x80,
                                             authId);
            if (sc_prop[9] == 1) {
                ret = m_am.IsAuthenticated(authId);
            }
            log("UserAuthenicated", "succeeded");
            return ret;
        } catch (Exception e) {
            log("UserAuthenticated", "failed: " + e.getMessage());
            throw e;
        }

    }

    /**
     * Admin challenge-response: the card's fresh challenge is encrypted with the given triple-DES
     * key in ECB mode and sent back as external authentication data. The challenge must be fetched
     * immediately before LoginAdmin so that the response matches it.
     */
    public void LoginAdminUsingKey(byte[] key) throws Exception {
        byte[] c = getChallenge();
        byte[] encC;
        DES3Key tmpKey = new DES3Key(key, null);
        DES3ECB tmpcipher = new DES3ECB(null);

        tmpcipher.setKey(tmpKey);
        encC = tmpcipher.encrypt(c);

        LoginAdmin(encC);
    }

    @Override
    public void LoginAdmin(byte[] externalAuthData) throws Exception {

        log("LoginAdmin", "into");
        try {
            m_am.ExternalAuthenticate(externalAuthData);
            log("LoginAdmin", "succeeded");
        } catch (Exception e) {
            log("LoginAdmin", "failed: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Role 2 with first argument 0, the same call shape changeUserPin uses for role 1.
     * keyVersionNumber fills the slot the unblock paths use for the unblock type.
     */
    @Override
    public void SetAdminKey(byte[] oldAdminKeyData, byte[] newAdminKeyData,
                            int keyVersionNumber) throws Exception {

        log("SetAdminKey", "into");
        try {
            m_am.ChangeReferenceData((byte) 0,
                                         (byte) 2,
                                         oldAdminKeyData, newAdminKeyData,
                                         keyVersionNumber);
            log("SetAdminKey", "succeeded");
        } catch (Exception e) {
            log("SetAdminKey", "failed: " + e.getMessage());
            throw e;
        }

    }

    @Override
    public void BlockUserPin() throws Exception {
        log("BlockUserPin", "into");

        // This is a fixed wrong-PIN value. Its first byte is changed after every attempt so that
        // consecutive attempts differ.
        byte[] blockExamplePin =
        { (byte)1, (byte)2, (byte)3, (byte)0xfe, (byte)0x55, (byte)0x66,
          (byte)0x77, (byte)0x8e };

        // Loops until the card reports zero tries left for role 1. Any exception from LoginUser or
        // getUserTriesLeft leaves the loop and propagates to the caller.
        do {
            LoginUser(blockExamplePin);
            blockExamplePin[0]++;
        } while (getUserTriesLeft() > 0);
    }

    /**
     * Joins the directory and file with a backslash. For example, ("dir", "file") gives
     * "dir\file", while a null or empty directory gives just "file". A null or empty file name
     * throws before any card call.
     */
    private static String buildFileName(String dirPath,
                                        String fileName) throws Exception {

        String fileSpec = "";

        if (fileName == null || fileName.length() == 0) {
            throw new Exception("CNetCard.buildFilename: invalid parameter: fileName.");
        }

        if (dirPath != null && dirPath.length() > 0)
            fileSpec = dirPath + "\\";

        return fileSpec + fileName;

    }

    @Override
    public byte[] ReadFile(String dirPath,
                           String fileName) throws Exception {

        // The name is built here for logging first, so an invalid file name throws before the card
        // is contacted.
        log("ReadFile", String.format("into (%s)", buildFileName(dirPath,
                                                                 fileName)));

        try {
            byte[] result =
                m_am.ReadFile(buildFileName(dirPath,
                                                         fileName),
                                           0);
            // Runs even after a normal return, because a card-side exception may come back without
            // m_am throwing.
            transport.throwIfError();
            log("ReadFile", "succeeded");
            return result;
        } catch (ClassCastException e) {
            log("ReadFile", "failed: " + e.getMessage());
            transport.throwIfError();
            throw e;
        } catch (Exception e) {
            log("ReadFile", "failed: " + e.getMessage());
            throw e;
        }
    }

    @Override
    public void WriteFile(String dirPath, String fileName,
                               byte[] content) throws Exception {
        
        log("WriteFile", String.format("into (%s)", buildFileName(dirPath,fileName)));

        try {
            m_am.WriteFile(buildFileName(dirPath,
                                              fileName),
                                content);
            transport.throwIfError();
            log("WriteFile", "succeeded");
        } catch (ClassCastException e) {
            // Unlike the other file methods, WriteFile checks the transport on every exception
            // type, so a recognised card-side exception always takes precedence over the local
            // one.
            log("WriteFile", "failed1: " + e.getMessage());
            transport.throwIfError();
            throw e;
        } catch (Exception e) {
            log("WriteFile", "failed2: " + e.getMessage());
            transport.throwIfError();
            throw e;
        } catch (java.lang.OutOfMemoryError ooMemErr) {
            log("WriteFile", "OutOfMemoryError: " + ooMemErr.getMessage());
            transport.throwIfError();
            throw ooMemErr;
        }
    }

    @Override
    public void CreateFile(String dirPath, String fileName,
                           long fileSize, Minidriver_CardMod.CARD_FILE_ACCESS_CONDITION accCond,
                           boolean flexible) throws Exception {
        //todo: handle flexible parameter.

        log("CreateFile", String.format("into (%s)", buildFileName(dirPath,fileName)));

        try {
            // map the access condition to the card's access bytes
            byte[] access_condition = new byte[3];
            // Turns each supported access condition into three card access bytes. InvalidAc,
            // UnknownAc and any other value throw inside the try, so they are logged and rethrown
            // before CreateFile is ever sent.
            switch (accCond) {
                case InvalidAc:
                    throw new Exception("getAc: AC not supported: InvalidAc");
                case EveryoneReadUserWriteAc:
                    access_condition[0] = 6;
                    access_condition[1] = 6;
                    access_condition[2] = 4;
                    break;
                case UserWriteExecuteAc:
                    access_condition[0] = 2;
                    access_condition[1] = 3;
                    access_condition[2] = 0;
                    break;
                case EveryoneReadAdminWriteAc:
                    access_condition[0] = 6;
                    access_condition[1] = 4;
                    access_condition[2] = 4;
                    break;
                case UnknownAc:
                    throw new Exception("getAc: AC not supported: UnknownAc");
                case UserReadWriteAc:
                    access_condition[0] = 2;
                    access_condition[1] = 6;
                    access_condition[2] = 0;
                    break;
                case AdminReadWriteAc:
                    access_condition[0] = 6;
                    access_condition[1] = 0;
                    access_condition[2] = 0;
                    break;
                default:
                    throw new Exception("getAc: AC not supported: ");
            }
            // fileSize is narrowed to int, so sizes above Integer.MAX_VALUE wrap around before
            // they reach the card.
            m_am.CreateFile(buildFileName(dirPath,
                                               fileName),
                                 access_condition,
                                 (int)fileSize);
            transport.throwIfError();
            log("CreateFile", "succeeded");
        } catch (ClassCastException e) {
            log("CreateFile", "failed: " + e.getMessage());
            transport.throwIfError();
            throw e;
        } catch (Exception e) {
            log("CreateFile", "failed: " + e.getMessage());
            throw e;
        }
    }


    @Override
    public void DeleteFile(String dirPath, String containerName) throws Exception {
        log("DeleteFile", String.format("into (%s)", buildFileName(dirPath,containerName)));

        try {
            m_am.DeleteFile(buildFileName(dirPath,
                                               containerName));
            transport.throwIfError();
            log("DeleteFile", "succeeded");
        } catch (ClassCastException e) {
            log("DeleteFile", "failed: " + e.getMessage());
            transport.throwIfError();
            throw e;
        } catch (Exception e) {
            log("DeleteFile", "failed: " + e.getMessage());
            throw e;
        }
    }

    @Override
    public void CreateDirectory(String dirPath, boolean createRequiresAdmin,
                                boolean createFlexible) throws Exception {
        //todo: handle createFlexible parameter.

        log("CreateDirectory",
            String.format("into (%s, %s)", dirPath, createRequiresAdmin ? "true" : "false"));

        try {
            // The boolean chooses between the only two conditions that the switch below accepts.
            Minidriver_CardMod.CARD_DIRECTORY_ACCESS_CONDITION accCond = createRequiresAdmin
                    ? Minidriver_CardMod.CARD_DIRECTORY_ACCESS_CONDITION.AdminCreateDeleteDirAc
                    : Minidriver_CardMod.CARD_DIRECTORY_ACCESS_CONDITION.UserCreateDeleteDirAc;
            // map the access condition to the card's access bytes
            byte[] access_condition = new byte[3];
            switch (accCond) {
                case InvalidDirAc:
                    throw new Exception("getAc: AC not supported: InvalidDirAc");
                case UserCreateDeleteDirAc:
                    access_condition[0] = 6;
                    access_condition[1] = 6;
                    access_condition[2] = 4;
                    break;
                case AdminCreateDeleteDirAc:
                    access_condition[0] = 6;
                    access_condition[1] = 4;
                    access_condition[2] = 4;
                    break;
                default:
                    throw new Exception("getAc: AC not supported: ");
            }
            // Unlike the file methods, the directory path is sent as given and is not passed
            // through buildFileName.
            m_am.CreateDirectory(dirPath, access_condition);
            transport.throwIfError();
            log("CreateDirectory", "succeeded");
        } catch (ClassCastException e) {
            log("CreateDirectory", "failed: " + e.getMessage());
            transport.throwIfError();
            throw e;
        } catch (Exception e) {
            log("Createdirectory", "failed: " + e.getMessage());
            throw e;
        }
    }


    @Override
    public void DeleteDirectory(String dirPath) throws Exception {
        log("DeleteDirectory", String.format("into (%s)", dirPath));
        try {
            m_am.DeleteDirectory(dirPath);
            transport.throwIfError();
            log("DeleteDirectory", "succeeded");
        } catch (ClassCastException e) {
            log("DeleteDirectory", "failed: " + e.getMessage());
            transport.throwIfError();
            throw e;
        } catch (Exception e) {
            log("DeleteDirectory", "failed: " + e.getMessage());
            throw e;
        }
    }

    @Override
    public String[] ListFiles(String dirPath) throws Exception {
        log("ListFiles", String.format("into (%s)", dirPath));
        try {
            // No throwIfError call is made here, so only exceptions thrown by GetFiles itself are
            // reported.
            String[] listAnswer = m_am.GetFiles(dirPath);
            log("ListFiles", "succeeded");
            return listAnswer;
        } catch (Exception e) {
            log("ListFiles", "failed: " + e.getMessage());
            throw e;
        }

    }


    /**
     * Copies length bytes starting at ofs. If the source is shorter than ofs + length, it throws
     * ArrayIndexOutOfBoundsException, which CreateContainer logs and rethrows.
     */
    private static byte[] copyRange(byte[] src, int ofs, int length) {
        byte[] ret = new byte[length];

        for (int i = 0; i < length; i += 1) {
            ret[i] = src[ofs + i];
        }
        return ret;
    }

    /**
     * Expects a blob with the key bit length in bytes 12 to 15, the public exponent in bytes 16 to
     * 19, and then the modulus, p, q, dmp, dmq, iqmp and d. The modulus and d are byteLen long and
     * the other five are half that. The card receives them in a different order.
     */
    @Override
    public void CreateContainer(byte keyNumber, boolean createRequiresAdmin,
                                long keyType, long keySize,
                                byte[] keyBlob) throws Exception {
        log("CreateContainer",
            String.format("into (%d,%s,%d,%d)", keyNumber, createRequiresAdmin ? "true" :
                          "false", keyType, keySize));

        byte[] keyInitData;

        try {
            byte[] p, q, dmp, dmq, iqmp, d, ms_modulus, pubExponent;
            int bitLen, byteLen, byteLenHalf;

            // key length in bits from the blob header
            bitLen =
                    keyBlob[12] | keyBlob[13] << 8 |
                    keyBlob[14] << 16 |
                    keyBlob[15] << 24;
            // Worked example for 2048 bits: byteLen is 256 and byteLenHalf is 128. The modulus is
            // at 20 to 275, p at 276, q at 404, dmp at 532, dmq at 660, iqmp at 788, and d at 916
            // to 1171. The blob must therefore hold at least 1172 bytes.
            byteLen = bitLen / 8;
            byteLenHalf = byteLen / 2;

            pubExponent = copyRange(keyBlob, 16, 4);
            int pos =
                16 + pubExponent.length; // position where next block starts
            ms_modulus = copyRange(keyBlob, pos, byteLen);
            pos += ms_modulus.length;
            p = copyRange(keyBlob, pos, byteLenHalf);
            pos += p.length;
            q = copyRange(keyBlob, pos, byteLenHalf);
            pos += q.length;
            dmp = copyRange(keyBlob, pos, byteLenHalf);
            pos += dmp.length;
            dmq = copyRange(keyBlob, pos, byteLenHalf);
            pos += dmq.length;
            iqmp = copyRange(keyBlob, pos, byteLenHalf);
            pos += iqmp.length;
            d = copyRange(keyBlob, pos, byteLen);

            // assemble key init data.
            int keyInitDataLength =
                4 + 2 * byteLen + 5 * byteLenHalf;
            // The buffer carries every private component as well as the public ones. Its size is
            // 4 + 2·byteLen + 5·byteLenHalf, which for 2048 bits is 4 + 512 + 640 = 1156. The
            // order is p, q, iqmp, dmp, dmq, d, modulus, exponent.
            keyInitData = new byte[keyInitDataLength];
            pos = 0;
            System.arraycopy(p, 0, keyInitData, pos, p.length);
            pos += p.length;
            System.arraycopy(q, 0, keyInitData, pos, q.length);
            pos += q.length;
            System.arraycopy(iqmp, 0, keyInitData, pos, iqmp.length);
            pos += iqmp.length;
            System.arraycopy(dmp, 0, keyInitData, pos, dmp.length);
            pos += dmp.length;
            System.arraycopy(dmq, 0, keyInitData, pos, dmq.length);
            pos += dmq.length;
            System.arraycopy(d, 0, keyInitData, pos, d.length);
            pos += d.length;
            System.arraycopy(ms_modulus, 0, keyInitData, pos,
                             ms_modulus.length);
            pos += ms_modulus.length;
            System.arraycopy(pubExponent, 0, keyInitData, pos,
                             pubExponent.length);

            // keyType is narrowed to its low byte and keySize to int before they are sent to the
            // card.
            byte keyId = (byte) keyType;

            m_am.CreateCAPIContainer(keyNumber,
                                          createRequiresAdmin,
                                          keyId,
                                          (int)keySize,
                                          keyInitData);
            transport.throwIfError();
            log("CreateContainer", "succeeded");
        } catch (ClassCastException e) {
            log("CreateContainer", "failed: " + e.getMessage());
            transport.throwIfError();
            throw e;
        } catch (Exception e) {
            log("CreateContainer", "failed: " + e.getMessage());
            throw e;
        }
    }

    @Override
    public void DeleteContainer(byte keyNumber) throws Exception {


        log("DeleteContainer", "into");

        try {
            // The keyNumber given to CreateContainer is the value that identifies the container
            // here.
            m_am.DeleteCAPIContainer(keyNumber);
            transport.throwIfError();
            log("DeleteContainer", "succeeded");
        } catch (ClassCastException e) {
            log("DeleteContainer", "failed: " + e.getMessage());
            transport.throwIfError();
            throw e;
        } catch (Exception e) {
            log("DeleteContainer", "failed: " + e.getMessage());
            throw e;
        }
    }


    @Override
    public byte[] rsaDecrypt(byte containerId, int algId,
                             byte[] challangeData) throws Exception {

        log("rsaDecrypt", String.format("into (%d, %d)", containerId, algId));
        try {
            // Both the input and the result are copied, so neither the caller's array nor the
            // array returned by m_am is shared across the call.
            byte[] result =
                m_am.PrivateKeyDecrypt(containerId,
                                                    (byte)algId,
                                                    copyBytes(challangeData));
            transport.throwIfError();
            log("rsaDecrypt", "succeeded");
            return copyBytes(result);
        } catch (ClassCastException e) {
            log("rsaDecrypt", "failed: " + e.getMessage());
            transport.throwIfError();
            throw e;
        } catch (Exception e) {
            log("rsaDecrypt", "failed: " + e.getMessage());
            throw e;
        }
    }

    @Override
    public Minidriver_CardMod.PIN_SET getCardContainerPinList(boolean ignoreSSOFlag) {
        // Starts empty. Role 1 is added only when ignoreSSOFlag is true, and then the role of each
        // key container is added.
        Minidriver_CardMod.PIN_SET cardContainerPinList =
            new Minidriver_CardMod.PIN_SET(0);
        if (ignoreSSOFlag) {
            cardContainerPinList.add(USER_PIN_ROLE);
        }
        // Container enumeration goes through MDCardKeyContainers, which calls back into this
        // NetCard instance.
        MDCardKeyContainers mdContainerList =
            new MDCardKeyContainers(this, m_log);

        try {
            long containerCount = mdContainerList.GetContainerCount();

            for (int index = 0; index < containerCount; index++) {
                try {
                    // A container that cannot be read is skipped. A failure of the whole
                    // enumeration, even an Error, is swallowed too, so the caller gets whatever
                    // set was built up to that point.
                    byte pinId = mdContainerList.GetContainer(index,
                                                              new MDCardKeyContainer(),
                                                              2).getPinId();
                    cardContainerPinList.add(pinId);
                } catch (Exception ex) {
                }
            }
        } catch (Throwable ex) {
        }

        return cardContainerPinList;

    }

    @Override
    public Minidriver_CardMod.PIN_SET getUnblockPinList(Minidriver_CardMod.PIN_SET roleIds) {
        Minidriver_CardMod.PIN_SET retSet = new Minidriver_CardMod.PIN_SET(0);

        // Visits roles 1 to 7 and skips role 2. Only roles present in roleIds are queried.
        for (long roleIndex = 1L;
             roleIndex < 8L; roleIndex++) {
            if (roleIndex != 2L)
                if (roleIds.isIn(new PIN_ID(roleIndex))) {
                    try {
                        Minidriver_CardMod.PIN_INFO pin_info = getPinInfo(new PIN_ID(roleIndex));
                        // The bitmask for role 2 is cleared from each role's unblock permission
                        // before it is combined into the result.
                        byte permission =
                            PIN_ID.get_PIN_SET((byte) 2).get();
                        int newPins =
                                pin_info.dwUnblockPermission.get() & (0xff ^ permission);

                        // A role whose getPinInfo fails is left out silently.
                        retSet.addBits(newPins);
                    } catch (Exception ex) {
                    }
                }
        }

        return retSet;
    }

    @Override
    public Minidriver_CardMod.PIN_SET getUnblockBy(PIN_ID pin) {
        Minidriver_CardMod.PIN_SET retSet = new Minidriver_CardMod.PIN_SET(0);

        // Adds every other role from 1 to 7 whose unblock permission includes the given PIN. For
        // example, if role 3 may unblock role 5, then getUnblockBy(5) contains role 3.
        for (long roleIndex = 1L;
             roleIndex < 8L; roleIndex++) {
            if (pin.get() != roleIndex) {
                try {
                    Minidriver_CardMod.PIN_INFO pinInfo =
                        getPinInfo(new PIN_ID(roleIndex));

                    if (pinInfo.dwUnblockPermission.isIn(pin)) {
                        retSet.add(roleIndex);
                    }
                } catch (Exception ex) {
                }
            }
        }

        return retSet;
    }

    @Override
    public PIN_ID getContainerPin(byte containerIndex) throws Exception {
        // Capability bit 1 requires a card manager major version of 6 or higher, as computed by
        // capabilities().
        if ((capabilities() & 1L) != 1L) {
            log("getContainerPin", "failed: not supported");
            throw new Exception("CNetCard.getContainerPin: not supported.");
        }

        try {
            byte[] result =
                m_am.GetContainerProperty(containerIndex,
                                                       (byte) 1,
                                                       (byte)0);
            transport.throwIfError();
            log("GetContainerProperty", "succeeded");
            // The first byte of container property 1 is treated as a PIN set.
            Minidriver_CardMod.PIN_SET pins =
                new Minidriver_CardMod.PIN_SET(result[0]);

            // The loop tests PIN_ID(i - 1) and returns PIN_ID(i). The first match for i from 1 to
            // 7 wins.
            for (long i = 1L;
                 i < 8L; i++) {
                if (pins.isIn(new PIN_ID(i - 1))) {
                    return new PIN_ID(i);
                }
            }

            // With no match, the NoSuchElementException is caught by the general clause below,
            // logged, and rethrown.
            throw new NoSuchElementException();
        } catch (ClassCastException e) {
            log("GetContainerProperty", "failed: " + e.getMessage());
            transport.throwIfError();
            throw e;
        } catch (Exception e) {
            log("GetContainerProperty", "failed: " + e.getMessage());
            throw e;
        }

    }

    @Override
    public Minidriver_CardMod.PIN_INFO getPinInfo(PIN_ID pin) throws Exception {

        if ((capabilities() & 1L) != 1L) {
            log("getPinInfo", "failed: not supported");
            throw new Exception("CNetCard.getPinInfo: not supported.");
        }

        try {
            Minidriver_CardMod.PIN_INFO pinInfo = new Minidriver_CardMod.PIN_INFO();
            // Block layout for property 7: byte 0 is the PIN type, 1 the purpose, 2 the unblocking
            // role, 3 the cache policy type, 4 to 7 the cache policy info, and 8 to 11 the flags.
            // setSSOTimeout writes bytes 3 to 7 of this same block for role 1.
            byte[] cardPin =
                m_am.GetCardProperty((byte) 7,
                                                  pinMask(pin));


            pinInfo.dwVersion = 6;
            pinInfo.PinType =
                    Minidriver_CardMod.lookUp_SECRET_TYPE_ByOrdinal(cardPin[0]);
            pinInfo.PinPurpose =
                    Minidriver_CardMod.lookUp_SECRET_PURPOSE_ByOrdinal(cardPin[1]);
            // For example, a stored role 2 becomes the set value 4 before it is masked below.
            pinInfo.dwUnblockPermission =
                    new Minidriver_CardMod.PIN_SET(cardPin[2] << 1); // convert roleId to bitmap
            pinInfo.PinCachePolicy.dwVersion = 6;

            pinInfo.PinCachePolicy.PinCachePolicyType =
                    Minidriver_CardMod.lookUp_PIN_CACHE_POLICY_TYPE_ByOrdinal(cardPin[3]);
            pinInfo.PinCachePolicy.dwPinCachePolicyInfo =
                    Conversions.makeLong(Conversions.makeWord(cardPin[4],
                                                              cardPin[5]),
                                         Conversions.makeWord(cardPin[6],
                                                              cardPin[7]));

            // If the unblock set contains this PIN's own bit, the role may change itself, so the
            // change permission becomes that bit. The bit is then removed from the unblock
            // permission.
            byte tmpPerm = PIN_ID.get_PIN_SET(pin).get();

            if ((pinInfo.dwUnblockPermission.get() & tmpPerm) != 0) {
                pinInfo.dwChangePermission = new Minidriver_CardMod.PIN_SET(tmpPerm);
            } else {
                pinInfo.dwChangePermission = new Minidriver_CardMod.PIN_SET(0);
            }

            pinInfo.dwUnblockPermission =
                    new Minidriver_CardMod.PIN_SET(pinInfo.dwUnblockPermission.get() &
                                (~tmpPerm));


            pinInfo.dwFlags =
                    Conversions.makeLong(Conversions.makeWord(cardPin[8],
                                                              cardPin[9]),
                                         Conversions.makeWord(cardPin[10],
                                                              cardPin[11]));

            return pinInfo;
        } catch (ClassCastException e) {
            log("getPinInfo", "failed: " + e.getMessage());
            transport.throwIfError();
            throw e;
        } catch (Exception e) {
            log("getPinInfo", "failed: " + e.getMessage());
            throw e;
        }
    }

    @Override
    public long getPinStrength(PIN_ID pin) throws Exception {
        if ((capabilities() & 1L) != 1L) {
            log("getPinStrength", "failed: not supported");
            throw new Exception("CNetCard.getPinStrength: not supported.");
        }
        try {
            // Returns only the first byte of property 10, sign-extended to long. LoginRole tests
            // bits 1 and 2 of this value to choose the logon method.
            byte[] result =
                m_am.GetCardProperty((byte) 10,
                                                  pinMask(pin));
            return result[0];
        } catch (ClassCastException e) {
            log("getPinStrength", "failed: " + e.getMessage());
            transport.throwIfError();
            throw e;
        } catch (Exception e) {
            log("getPinStrength", "failed: " + e.getMessage());
            throw e;
        }

    }

    @Override
    public String getRolePinPurposeString(PIN_ID pin) {
        String pinPurposeString;
        try {
            // Any failure, Errors included, falls back to the plain role name, so the method never
            // throws.
            Minidriver_CardMod.PIN_INFO pinInfo = getPinInfo(pin);
            pinPurposeString =
                    Minidriver_CardMod.getPinPurposeString(pinInfo.PinPurpose,
                                                           stringResource);
        } catch (Throwable ex) {
            pinPurposeString = Minidriver_CardMod.getRoleString(pin, stringResource);
        }
        return pinPurposeString;
    }

    @Override
    public Minidriver_CardMod.PIN_SET getPinsNotInitialized() {


        // Starts from the container PINs with role 1 forced in.
        Minidriver_CardMod.PIN_SET pinsNotInitialized = getCardContainerPinList(true);

        // Checks ids 0 to 31 and keeps a PIN only when getCardProperty(16) returns exactly 1. Any
        // other value or any failure removes it.
        for (int i = 0; i < 32; i++) {
            PIN_ID tmpPin = new PIN_ID(i);

            if (pinsNotInitialized.isIn(tmpPin)) {

                // keep only PINs that must be changed first
                try {
                    long pinStatus = getCardProperty(16L, tmpPin);
                    if (pinStatus == 1L) {
                        continue;
                    }
                } catch (Throwable ex) {
                }
                pinsNotInitialized.del(tmpPin);
            }
        }


        log("getPinsNotInitialized()", "return:" + pinsNotInitialized.toString());
        return pinsNotInitialized;
    }

    /**
     * Builds capability bits from the card manager major version. A version of 6 sets bits 1 and
     * 2, and 7 or higher also sets bit 4. If the version cannot be read, the result is 0 and every
     * capability-gated method throws "not supported".
     */
    @Override
    public long capabilities() {

        long capabilities = 0;

        try {
            CMVersion cmVersion = getCMVersion();

            if (cmVersion.iVer1 >= 6) {
                capabilities = 1L;
            }

            if (cmVersion.iVer1 >= 6) {
                capabilities =
                        capabilities | 2L;
            }

            if (cmVersion.iVer1 >= 7) {
                capabilities =
                        capabilities | 4L;
            }

        } catch (Throwable ex) {
        }

        return capabilities;
    }

    @Override
    public long getCardProperty(long propId, PIN_ID pinId) throws Exception {
        try {
            byte[] result;

            // Maps interface property ids to card property ids. Ids 1, 2, 4 and 8 use role byte 0,
            // while 16 and 17 use the caller's role mask. Any other id throws
            // IllegalArgumentException, which is logged and rethrown.
            switch ((int)propId) {

                case 1:
                    result =
                            m_am.GetCardProperty((byte) 3,
                                                              (byte)0);
                    break;
                case 2:
                    result =
                            m_am.GetCardProperty((byte) 0x90,
                                                              (byte)0);
                    break;
                case 4:
                    result =
                            m_am.GetCardProperty((byte) 13,
                                                              (byte)0);
                    break;
                case 8:
                    result =
                            m_am.GetCardProperty((byte) 0x91,
                                                              (byte)0);
                    break;
                case 16:
                    result =
                            m_am.GetCardProperty(CARD_PROP_CHANGE_PIN_FIRST,
                                                              pinMask(pinId));
                    break;
                case 17:
                    result =
                            m_am.GetCardProperty((byte) 0x80,
                                                              pinMask(pinId));
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            // Only the first byte is returned, sign-extended, so byte values 0x80 and above come
            // back negative.
            return result[0];
        } catch (ClassCastException e) {
            log("getPinStrength", "failed: " + e.getMessage());
            transport.throwIfError();
            throw e;
        } catch (Exception e) {
            log("getPinStrength", "failed: " + e.getMessage());
            throw e;
        }
    }

    @Override
    public long getRoleTriesLeft(PIN_ID pin) throws Exception {
        log("getRoleTriesLeft", "into");

        try {
            // pinMask turns the role into its bit, for example role 3 into 0x04.
            long retValue = m_am.GetTriesRemaining(pinMask(pin));
            log("getRoleTriesLeft", "succeeded");
            return retValue;
        } catch (Exception e) {
            log("getRoleTriesLeft", "failed: " + e.getMessage());
            throw e;
        }
    }

    @Override
    public byte[] getChallenge(PIN_ID pin) throws Exception {
        log("getChallengeR", "into");

        // Role-specific form of getChallenge. The role mask is sent with the request.
        Object c = m_am.GetChallengeEx(pinMask(pin));
        transport.throwIfError();
        return (byte[])c;
    }

    @Override
    public void unblockRolePin(PIN_ID unblockPin, byte[] unblockData, byte[] newPinValue,
                               int iUnblockType) throws Exception {

        log("unblockRolePin", "into");

        try {
            // Role 1 uses the same ChangeReferenceData call as unblockUserPin. Other roles use
            // ChangeAuthenticatorEx, where the authenticating role argument 2 equals pinMask for
            // role 2.
            if (unblockPin.get() ==
                1L) {

                m_am.ChangeReferenceData((byte) 1,
                                              USER_PIN_ROLE,
                                              unblockData, newPinValue,
                                              iUnblockType);
            } else {
                m_am.ChangeAuthenticatorEx((byte) 1,
                                                (byte) 2,
                                                unblockData,
                                                pinMask(unblockPin),
                                                newPinValue, iUnblockType);
            }
            transport.throwIfError();
            log("unblockRolePin", "succeeded");
        } catch (ClassCastException e) {
            log("unblockRolePin", "failed: " + e.getMessage());
            transport.throwIfError();
            throw e;
        } catch (ExceptionType e) {
            log("unblockRolePin", "failed: " + e.getMessage());
            transport.throwIfError();
            throw e;
        } catch (Exception e) {
            log("unblockRolePin", "failed: " + e.getMessage());
            throw e;
        }
    }


    @Override
    public void unblockRolePin(PIN_ID unblockPin, PIN_ID puk, byte[] unblockData,
                               byte[] newPinValue,
                               int iUnblockType) throws Exception {
        try {
            byte[] encryptedSecret = null;

            // The PUK role is logged in first with isPinHashed false. Its session PIN is then
            // computed from a new challenge and used as the authenticator for the change, so these
            // two calls must stay in this order.
            LoginRole(puk, unblockData, false);
            encryptedSecret = calcRoleSessionPin(puk, unblockData);

            m_am.ChangeAuthenticatorEx((byte) 1,
                                            pinMask(puk),
                                            encryptedSecret,
                                            pinMask(unblockPin),
                                            newPinValue, -1);

        } catch (Exception e) {
            log("unblockRolePin", "failed: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Derives the response for a role's challenge. The SHA-1 of the PIN, zero-padded to 24 bytes,
     * is the triple-DES key that decrypts the card's challenge. The decrypted challenge followed
     * by the PIN is hashed with SHA-1 again.
     */
    private byte[] calcRoleSessionPin(PIN_ID pin, byte[] pinValue) throws Exception {

        log("calcRoleSessPin", "into");
        // The 20-byte digest is placed in a 24-byte array, so the last 4 bytes of the result are
        // always zero.
        byte[] sessionPinValue = new byte[24];

        // SHA1-hash of the PIN.
        byte[] newPinHashData = new byte[24];
        MessageDigest digest = MessageDigest.getInstance("SHA-1");

        digest.update(pinValue, 0, pinValue.length);
        byte[] tmpHashData = digest.digest();
        System.arraycopy(tmpHashData, 0, newPinHashData, 0, tmpHashData.length);

        try {
            // Mode 1 with no data asks the card for the encrypted challenge of this role.
            byte[] encryptedSecret = m_am.AuthenticateEx((byte) 1,
                                                            pinMask(pin),
                                                            null);


            // decrypt the challenge.
            DES3Key tmpKey = new DES3Key(newPinHashData, null);
            DES3ECB tmpcipher = new DES3ECB(null);
            tmpcipher.setKey(tmpKey);
            byte[] challange = tmpcipher.decrypt(encryptedSecret);

            // For example, an 8-byte challenge and a 6-digit PIN give 14 bytes to hash.
            byte[] sessionPin = new byte[challange.length + pinValue.length];

            System.arraycopy(challange, 0, sessionPin, 0, challange.length);
            System.arraycopy(pinValue, 0, sessionPin, challange.length,
                             pinValue.length);


            digest = MessageDigest.getInstance("SHA-1");
            digest.update(sessionPin, 0, sessionPin.length);
            sessionPin = digest.digest();

            System.arraycopy(sessionPin, 0, sessionPinValue, 0, sessionPin.length);
            log("changeRolePin", "succeeded");
            return sessionPinValue;
        } catch (ClassCastException e) {
            log("changeRolePin", "failed: " + e.getMessage());
            transport.throwIfError();
            throw e;
        } catch (ExceptionType e) {
            log("changeRolePin", "failed: " + e.getMessage());
            transport.throwIfError();
            throw e;
        } catch (Exception e) {
            log("changeRolePin", "failed: " + e.getMessage());
            throw e;
        }

    }

    @Override
    public void changeRolePin(PIN_ID pin, byte[] oldPinValue,
                              byte[] newPinValue) throws Exception {

        log("changeRolePin", "into");
        // The session value is built the same way as in calcRoleSessionPin, using the old PIN.
        byte[] sessionPinValue = new byte[24];

        // SHA1-hash of the old PIN.
        byte[] newPinHashData = new byte[24];
        MessageDigest digest = MessageDigest.getInstance("SHA-1");

        digest.update(oldPinValue, 0, oldPinValue.length);
        byte[] tmpHashData = digest.digest();
        System.arraycopy(tmpHashData, 0, newPinHashData, 0, tmpHashData.length);


        try {
            byte[] encryptedSecret = m_am.AuthenticateEx((byte) 1,
                                                              pinMask(pin),
                                                              null);

            // decrypt the challenge.
            DES3Key tmpKey = new DES3Key(newPinHashData, null);
            DES3ECB tmpcipher = new DES3ECB(null);
            tmpcipher.setKey(tmpKey);
            byte[] challange = tmpcipher.decrypt(encryptedSecret);


            byte[] sessionPin = new byte[challange.length + oldPinValue.length];

            System.arraycopy(challange, 0, sessionPin, 0, challange.length);
            System.arraycopy(oldPinValue, 0, sessionPin, challange.length,
                             oldPinValue.length);

            digest = MessageDigest.getInstance("SHA-1");
            digest.update(sessionPin, 0, sessionPin.length);
            sessionPin = digest.digest();

            System.arraycopy(sessionPin, 0, sessionPinValue, 0, sessionPin.length);

            Conversions.makeAligned(newPinValue.length, 8);

            // The new PIN is padded and encrypted with the same key derived from the old PIN. The
            // card therefore needs the old PIN to recover it.
            DES3ECBP7 ecbP7 = new DES3ECBP7(tmpcipher.rand);

            ecbP7.setKey(tmpKey);
            byte[] newValue = ecbP7.encrypt(newPinValue);

            // Mode 2 names the same role as both the authenticating role and the target, with the
            // session value proving knowledge of the old PIN.
            m_am.ChangeAuthenticatorEx((byte) 2,
                                            pinMask(pin),
                                            sessionPinValue,
                                            pinMask(pin),
                                            newValue, -1);
            transport.throwIfError();
            log("changeRolePin", "succeeded");
        } catch (ClassCastException e) {
            log("changeRolePin", "failed: " + e.getMessage());
            transport.throwIfError();
            throw e;
        } catch (ExceptionType e) {
            log("changeRolePin", "failed: " + e.getMessage());
            transport.throwIfError();
            throw e;
        } catch (Exception e) {
            log("changeRolePin", "failed: " + e.getMessage());
            throw e;
        }
    }

    @Override
    public void LoginRole(PIN_ID pin, byte[] pinData) throws Exception {

        log("LoginRole", "into");
        try {
            // Plain PIN verification with a role mask. It is the fallback used by the
            // three-argument LoginRole when the strength property cannot be read.
            m_am.VerifyPin(pinMask(pin), pinData);

            log("LoginRole", "succeeded");
        } catch (Exception e) {
            log("LoginRole", "failed: " + e.getMessage());
            throw e;
        }
    }

    @Override
    public void LoginRole(PIN_ID pin, byte[] pinData,
                          boolean isPinHashed) throws Exception {
        long pinStrength;
        try {
            // If the PIN strength cannot be read, even because of an Error, the method falls back
            // to plain VerifyPin.
            pinStrength = getPinStrength(pin);
        } catch (Throwable ex) {
            this.LoginRole(pin, pinData);
            return;
        }

        // decide between challenge based (hashed) and plain logon
        boolean isPlainLogon;
        // Challenge-response is used when the PIN is not hashed and bit 2 is set, or when it is
        // hashed and bit 1 is clear. For example, strength 2 with isPinHashed false gives a
        // challenge logon, while strength 1 with isPinHashed true gives a plain one.
        if ((!isPinHashed && (pinStrength & 2L) == 2L) ||
            (isPinHashed && (pinStrength & 1L) != 1L)) {

            isPlainLogon = false;
        } else {
            isPlainLogon = true;
        }

        try {
            if (isPlainLogon) {
                // Mode 0 sends the PIN data directly.
                m_am.AuthenticateEx((byte)0,
                                                pinMask(pin),
                                                pinData);
                transport.throwIfError();
                log("LoginRole", "succeeded");

            } else {
                byte[] hashedPinValue = new byte[24];
                // Same derivation as calcRoleSessionPin. Mode 1 fetches the encrypted challenge
                // and mode 2 returns the SHA-1 of the decrypted challenge followed by the PIN.
                byte[] encryptedSecret = m_am.AuthenticateEx((byte) 1,
                                                                pinMask(pin),
                                                                null);

                MessageDigest digest = MessageDigest.getInstance("SHA-1");

                digest.update(pinData, 0, pinData.length);
                byte[] tmpHashData = digest.digest();
                System.arraycopy(tmpHashData, 0, hashedPinValue, 0,
                                 tmpHashData.length);

                DES3Key tmpKey = new DES3Key(hashedPinValue, null);
                DES3ECB tmpcipher = new DES3ECB(null);
                tmpcipher.setKey(tmpKey);
                byte[] challange = tmpcipher.decrypt(encryptedSecret);

                byte[] sessionPin = new byte[challange.length + pinData.length];
                System.arraycopy(challange, 0, sessionPin, 0, challange.length);
                System.arraycopy(pinData, 0, sessionPin, challange.length,
                                 pinData.length);
                digest = MessageDigest.getInstance("SHA-1");
                digest.update(sessionPin, 0, sessionPin.length);
                sessionPin = digest.digest();
                m_am.AuthenticateEx((byte) 2,
                                               pinMask(pin),
                                               sessionPin);
                transport.throwIfError();
                log("changeRolePin", "succeeded");
            }
        } catch (ClassCastException e) {
            log("LoginRole", "failed: " + e.getMessage());
            transport.throwIfError();
            throw e;
        } catch (ExceptionType e) {
            log("LoginRole", "failed: " + e.getMessage());
            transport.throwIfError();
            throw e;
        } catch (Exception e) {
            log("LoginRole", "failed: " + e.getMessage());
            throw e;
        }
    }

    @Override
    public void BlockRolePin(PIN_ID pin, byte[] pinData) throws Exception {
        byte[] blockExamplePin = null;

        /* ****************************************************** */
        //1. write nonsense pin value to trigger tries left

        if (pinData == null || pinData.length <= 0) {
            // This fixed wrong-PIN value is used when the caller gives none. In that case no
            // initial logon attempt is made.
            byte[] upPin =
            { (byte)0x01, (byte)0x02, (byte)0x03, (byte)0xfe, (byte)0x55,
              (byte)0x66, (byte)0x77, (byte)0x8c };
            blockExamplePin = new byte[upPin.length];
            System.arraycopy(upPin, 0, blockExamplePin, 0,
                             blockExamplePin.length);

        } else {
            blockExamplePin = new byte[pinData.length];
            System.arraycopy(pinData, 0, blockExamplePin, 0,
                             blockExamplePin.length);
            // One logon with the caller's value is tried first. If it fails, the first byte is
            // changed so that the blocking attempts below use a different value.
            try {
                // trigger tries left
                if (pin.get() ==
                    1L) {
                    LoginUser(blockExamplePin);
                } else {
                    LoginRole(pin, blockExamplePin);
                }
            } catch (Throwable ex) {
                blockExamplePin[0]++;
            }
        }
        /* ****************************************************** */
        //2. write nonsense pin value to block
        long currTriesLeft = 0;
        // Both counters start at 0. If the first count read is 0, the method returns at once;
        // otherwise each pass must lower the count or the method returns. For example, reads of 3,
        // 2, 1 and 0 end the loop once the count reaches 0.
        long prevTriesLeft = 0;

        do {
            try {
                LoginRole(pin, blockExamplePin, true);
                currTriesLeft = getRoleTriesLeft(pin);
                if (prevTriesLeft == currTriesLeft) {
                    return;
                }
                prevTriesLeft = currTriesLeft;
            } catch (Throwable ex) {
                // Any failure, including a rejected PIN if LoginRole throws one, ends the method
                // silently.
                return;
            }
        } while (prevTriesLeft != 0);
    }

    @Override
    public IPinPolicy readPinPolicy(PIN_ID pin) throws Exception {
        return readPinPolicy(pin, true);
    }

    @Override
    public IPinPolicy readPinPolicy(PIN_ID pin, boolean readTries) throws Exception {
        IPinPolicy retValue = null;

        // Card manager versions below 7, or an unreadable version, get the simple policy object
        // without contacting the card.
        if (!supportsPinPolicy()) {
            return new CSimplePinPolicy(stringResource);
        }

        // The key combines 0x30000 with the role number, so role 3 uses 0x30003.
        byte[] details = cachedPolicyBytes(0x30000L |
                                           pin.get());
        if (details == null) { //cache missed
            byte[] bytes =
                m_am.GetCardProperty((byte) 0x80,
                                                  pinMask(pin));
            try {
                // On a miss, the policy bytes just read are stored as hex. Cache failures are
                // ignored.
                this.cache.put(Long.valueOf(0x30000L | pin.get()),
                               Conversions.byteArrayToHexString(bytes));
            } catch (Throwable ex) {
            }
        }

        try {
            CNetPinPolicy pinPolicy =
                new CNetPinPolicy(stringResource);
            // The policy bytes are read from the card again for parsing, whether or not the cache
            // held them.
            pinPolicy.fromBinary(m_am.GetCardProperty((byte) 0x80,
                                                                   pinMask(pin)));
            log("readPinPolicy", "succeeded");

            // Live tries are used only with capability bit 2, meaning major version 6 or higher,
            // and only when readTries is true.
            if ((capabilities() & 2L) ==
                2L) {
                if (readTries) {
                    long triesLeft = pinPolicy.getTriesLeft();

                    try {
                        triesLeft = getRoleTriesLeft(pin);
                    } catch (Throwable ex) {
                    }

                    // A live count of 0, or a failed read that leaves the value from getTriesLeft()
                    // unchanged, means setTriesLeft is not called.
                    if (triesLeft == 0) {
                        // card is perm blocked
                    } else {

                        pinPolicy.setTriesLeft((int)triesLeft);
                    }
                }
            }

            // Set booleans
            try {
                Minidriver_CardMod.PIN_INFO pinInfo = getPinInfo(pin);

                // setChangeNotAllowed receives true only when the role has no change permission,
                // setUnblockAllowed true when any unblock permission remains, and setFlag0 bit 0
                // of dwFlags.
                if (pinInfo.dwChangePermission.get() != 0) {
                    pinPolicy.setChangeNotAllowed(false);
                } else {
                    pinPolicy.setChangeNotAllowed(true);
                }

                if (pinInfo.dwUnblockPermission.get() != 0) {
                    pinPolicy.setUnblockAllowed(true);
                } else {
                    pinPolicy.setUnblockAllowed(false);
                }

                if ((pinInfo.dwFlags &
                     1L) ==
                    1L)
                    pinPolicy.setFlag0(true);
                else
                    pinPolicy.setFlag0(false);
            } catch (Throwable ex) {
            }
            // setChangeOnFirstUse receives true when card property 16 for this role is non-zero.
            // A failure leaves the policy as it was.
            try {
                if (getCardProperty(16L,
                                    pin) != 0)
                    pinPolicy.setChangeOnFirstUse(true);
                else
                    pinPolicy.setChangeOnFirstUse(false);
            } catch (Throwable ex) {
            }
            retValue = pinPolicy;
        } catch (Exception ex) {
            // Any failure before this point, such as the property read or fromBinary, falls back
            // to the simple policy instead of throwing.
            retValue = new CSimplePinPolicy(stringResource);

        }

        return retValue;
    }

    @Override
    public boolean supportsPinPolicy() {

        try {
            CMVersion cmVersion = getCMVersion();
            // This is the same version threshold that sets capability bit 4.
            if (cmVersion.iVer1 < 7) {

                return false;

            } else {

                return true;
            }
        } catch (Throwable ex) {
            return false;
        }

    }

    /**
     * Retrieve the Card ID from the card.
     *
     * @return Card ID, or "not available" on failure
     */
    private String readCardId() {
        log("getCsnCid", "into");
        try {
            // The second argument 0 is the same as in ReadFile.
            byte[] cardId = m_am.ReadFile("cardid", 0);
            int len = cardId.length;
            // Keeps at most the last 12 bytes. For example, a 16-byte file gives bytes 4 to 15 as
            // 24 hex characters, while a shorter file is used whole.
            if (cardId.length > 12)
                len = 12;
            byte[] result = new byte[len];
            System.arraycopy(cardId, cardId.length - result.length, result, 0,
                             result.length);
            log("getCsnCid",
                String.format("succeeded: %s", Conversions.byteArrayToHexString(result)));
            return Conversions.byteArrayToHexString(result);

        } catch (Exception se) {
            log("getCsnCid", "failed: " + se.getMessage());
            // Failure still lets IdentifyCard succeed, and "not available" becomes the card ID.
            return "not available";
        }
    }

    /**
     * Retrieve the card serial number.
     *
     * @return The card serial number
     * @exception Exception on reading failure
     */
    private String readCsn() throws Exception {
        log("getCsnCsn", "into");
        try {
            // The serial number comes from the content manager, not from m_am, and is returned as
            // hex.
            String retValue =
                Conversions.byteArrayToHexString(contentManager.get_SerialNumber());
            log("getCsnCsn", String.format("succeeded: %s", retValue));
            return retValue;
        } catch (Exception e) {
            log("getCsnCsn", "failed: " + e.getMessage());
            // Rethrown so that IdentifyCard fails and the SSO setters fall back to their
            // logged-only path.
            throw e;
        }
    }

    /**
     * Queries the card for how much free space is available for new data and keys.
     *
     * @return a CFreeSpaces containing the space details.
     * @throws Exception in case of failure
     */
    @Override
    public IMinidriverCard.CFreeSpaces getFreeSpaces() throws Exception {
        log("getFreeSpaces", "into");
        try {
            // rv[0] is subtracted from the maximum key container count rv[1] to give the free
            // count, and rv[2] is the free byte count. For example, {3, 15, 20000} gives 12 free
            // containers and 20000 bytes.
            int[] rv = m_am.QueryFreeSpace();
            transport.throwIfError();
            IMinidriverCard.CFreeSpaces fs = new IMinidriverCard.CFreeSpaces();

            fs.m_dwMaxKeyContainers = rv[1];
            fs.m_dwBytesAvaiable = rv[2];
            fs.m_dwKeyContainerAvailable = rv[1] - rv[0];
            return fs;
        } catch (Exception e) {
            log("getFreeSpaces", "failed: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Get the version of the card manager running on the card.
     *
     * @return The CMVersion struct
     */
    public CMVersion getCMVersion() throws Exception {
        log("getCMVersion", "into");
        try {
            String tmpVersion = m_am.get_Version();
            CMVersion cmVersion = new CMVersion();

            cmVersion.iVer1 = Integer.parseInt(tmpVersion.substring(0, 1));
            cmVersion.iVer2 = Integer.parseInt(tmpVersion.substring(2, 3));
            cmVersion.iVer3 = Integer.parseInt(tmpVersion.substring(4, 5));
            cmVersion.iVer4 = Integer.parseInt(tmpVersion.substring(6, 7));
            cmVersion.szVersion = tmpVersion;
            return cmVersion;
        } catch (Exception ex) {
            log("getCMVersion", "failed: " + ex.getMessage());
            throw ex;
        }
    }

    /*
     * Sets the state of the admin key.
     *
     */
    @Override
    public void setAdminKeyIsDefault(byte[] adminkey,
                                     boolean isDefaultKey) throws Exception {
        try {
            // A missing or unreadable akid file throws here, so nothing is written; the catch
            // below logs out role 2 and passes any failure on to the caller.
            byte[] akid_f = this.ReadFile(null, "akid");
            int akid_flag =
                Conversions.makeInt(Conversions.makeWord(akid_f[0],
                                                         akid_f[1]),
                                    Conversions.makeWord(akid_f[2],
                                                         akid_f[3]));

            // The admin key must authenticate before the akid file can be written. Role 2 is
            // deauthenticated afterwards.
            this.LoginAdminUsingKey(adminkey);
            if (isDefaultKey)
                this.writeAdminKeyState(Minidriver_CardMod.KEY_STATE_DEFAULT_ZEROS);
            else
                this.writeAdminKeyState(Minidriver_CardMod.KEY_STATE_UNKNOWN);

            m_am.DeauthenticateEx((byte) 2);
        } catch (Exception ex) {
            log("setAdminKeyIsDefault", "failed: " + ex.getMessage());
            try { m_am.DeauthenticateEx((byte) 2); } catch (Exception e) { }
            throw ex;
        }
    }

    private void writeAdminKeyState(int akid_flag) throws Exception {
        byte[] akid_f = new byte[4];

        // The four bytes are stored in the order loByte and hiByte of the low word, then loByte
        // and hiByte of the high word.
        akid_f[0] = Conversions.loByte(Conversions.loWord(akid_flag));
        akid_f[1] = Conversions.hiByte(Conversions.loWord(akid_flag));
        akid_f[2] = Conversions.loByte(Conversions.hiWord(akid_flag));
        akid_f[3] = Conversions.hiByte(Conversions.hiWord(akid_flag));
        this.WriteFile(null, "akid", akid_f);
    }


    //private utility methods
    private static byte pinMask(PIN_ID pinId) {
        // Turns role n into bit n-1: role 1 gives 0x01, role 2 gives 0x02 and role 3 gives 0x04.
        // loByte keeps only the low byte of the shifted value.
        return Conversions.loByte(1 << (int)(pinId.get() - 1));
    }

    private static byte[] copyBytes(byte[] src) {
        byte[] dst = new byte[src.length];
        for (int i = 0; i < dst.length; i++) {
            dst[i] = src[i];
        }
        return dst;
    }

    private void log(String function, String msg) {
        if (m_log == null)
            return;
        // Trace messages use level 5 and the "[NetCard.function]" prefix. IdentifyCard and close
        // write at level 3.
        m_log.WriteLog(5, "[NetCard." + function + "] " +
                       msg);
    }

    private byte[] cachedPolicyBytes(long offsetKey) {

        // A missing entry or an entry that fails conversion, for example a value that is not a
        // String, yields null. readPinPolicy treats null as a miss.
        Object hexPolicyCache = cache.get(offsetKey);

        try {
            return Conversions.hexStringToByteArray((String)hexPolicyCache);

        } catch (Throwable ex) {
            return null;
        }
    }



    // Inner classes

    /**
     * Class for CM version.
     */
    public class CMVersion {
        /**
         * Each part holds one digit taken from the version string by getCMVersion. szVersion keeps
         * the full text.
         */
        public int iVer1;
        public int iVer2;
        public int iVer3;
        public int iVer4;
        public String szVersion;
    }

    /*
     * Transport to communicate with the card
     */
    final class CardTransport extends TransportProvider {
        /**
         * Bridges the service's TransportProvider to BasicPCSC. As an inner class it logs through
         * NetCard.log, and the constructor's log argument is not stored.
         */
        private BasicPCSC pcsc = null;
        /**
         * Holds the response body without its status word. It is overwritten on every successful
         * exchange and read by throwIfError.
         */
        private byte[] lastResponse = null;

        public CardTransport(BasicPCSC c, ILogger log) {
            pcsc = c;
        }

        /**
         * Looks for a card-side exception code in the last response. Bytes 0 to 3 form the
         * namespace id and bytes 4 and 5 the exception id, each combined with makeWord in the
         * argument order shown. Responses under 6 bytes never count as errors.
         */
        public final void throwIfError() throws Exception {
            if (lastResponse == null || lastResponse.length < 6) {
                return;
            }
            String namespaceString = "";
            String exceptionName = "";
            byte[] responseBytes = lastResponse;
            if (responseBytes.length >= 4) {
                long namespaceId =
                    Conversions.makeInt(Conversions.makeWord(responseBytes[3],
                                                             responseBytes[2]),
                                        Conversions.makeWord(responseBytes[1],
                                                             responseBytes[0]));
                // Turns the namespace id into a name. An unknown id still gives a non-empty
                // "unknown(hex)" string, so the exception id still decides the outcome.
                switch ((int)namespaceId) {
                case 13786396:
                    namespaceString = "System";
                    break;
                case 14018267:
                    namespaceString = "System.IO";
                    break;
                case 9847109:
                    namespaceString = "System.Security";
                    break;
                case 9255741:
                    namespaceString = "System.Runtime.Serialization";
                    break;
                case 12951568:
                    namespaceString = "System.Collections";
                    break;
                case 11334971:
                    namespaceString = "System.Security.Cryptography";
                    break;
                case 15416793:
                    namespaceString = "System.Runtime.Remoting";
                    break;
                case 9935199:
                    namespaceString = "System.Diagnostics";
                    break;
                case 16137745:
                    namespaceString = "System.Runtime.CompilerServices";
                    break;
                case 2050452:
                    namespaceString = "System.Runtime.Remoting.Contexts";
                    break;
                case 7350102:
                    namespaceString = "System.Text";
                    break;
                case 16117695:
                    namespaceString = "SmartCard";
                    break;
                case 554255:
                    namespaceString = "System.Reflection";
                    break;
                case 34926:
                    namespaceString = "System.Runtime.Remoting.Channels";
                    break;
                case 14596416:
                    namespaceString = "System.Runtime.remoting.Messaging";
                    break;
                default:
                    namespaceString =
                            "unknown(" + Long.toHexString(namespaceId) + ")";
                    break;
                }
            }
            String exceptionAndNamespaceString = namespaceString;
            if (namespaceString.isEmpty() == false) {
                int exceptionId = 0;
                if (responseBytes.length >= 6) {
                    exceptionId =
                            Conversions.makeWord(responseBytes[5], responseBytes[4]);
                }
                // An exception id missing from this table clears the whole string below. Nothing
                // is thrown unless the exception id is one of those listed.
                switch (exceptionId) {
                case 54448:
                    exceptionName = ".Exception";
                    break;
                case 2027:
                    exceptionName = ".IO_FileNotFoundException";
                    break;
                case 15589:
                    exceptionName = ".NotImplementedException";
                    break;
                case 38746:
                    exceptionName = ".IO_DirectoryNotFoundException";
                    break;
                case 50616:
                    exceptionName = ".NullReferenceException";
                    break;
                case 64180:
                    exceptionName = ".InvalidOperationException";
                    break;
                case 26243:
                    exceptionName = ".ArithmeticException";
                    break;
                case 10412:
                    exceptionName = ".SystemException";
                    break;
                case 45742:
                    exceptionName = ".RankException";
                    break;
                case 54570:
                    exceptionName = ".Runtime_Remoting_RemotingException";
                    break;
                case 8352:
                    exceptionName = ".OverflowException";
                    break;
                case 45546:
                    exceptionName = ".ApplicationException";
                    break;
                case 2116:
                    exceptionName = ".StackOverflowException";
                    break;
                case 8504:
                    exceptionName = ".ArgumentNullException";
                    break;
                case 53839:
                    exceptionName = ".InvalidCastException";
                    break;
                case 16264:
                    exceptionName = ".ArrayTypeMismatchException";
                    break;
                case 27409:
                    exceptionName = ".ArgumentOutOfRangeException";
                    break;
                case 8379:
                    exceptionName = ".MissingMemberException";
                    break;
                case 15294:
                    exceptionName = ".IO_IOException";
                    break;
                case 1166:
                    exceptionName = ".TypeLoadException";
                    break;
                case 62399:
                    exceptionName = ".FormatException";
                    break;
                case 57678:
                    exceptionName = ".OutOfMemoryException";
                    break;
                case 62963:
                    exceptionName = ".MemberAccessException";
                    break;
                case 43916:
                    exceptionName = ".ArgumentException";
                    break;
                case 4012:
                    exceptionName = ".ObjectDisposed_Exception";
                    break;
                case 21258:
                    exceptionName = ".BadImageFormatException";
                    break;
                case 18071:
                    exceptionName = ".UnauthorizedAccessException";
                    break;
                case 48925:
                    exceptionName = ".IndexOutOfRangeException";
                    break;
                case 36843:
                    exceptionName = ".Security_Cryptography_CryptographicException";
                    break;
                case 29542:
                    exceptionName = ".MissingFieldException";
                    break;
                case 43636:
                    exceptionName = ".NotSupportedException";
                    break;
                case 57295:
                    exceptionName = ".DivideByZeroException";
                    break;
                case 36955:
                    exceptionName = ".MissingMethodException";
                    break;
                default:
                    exceptionName = "";
                    break;
                }
                // an unknown exception id means no error
                if (exceptionName.isEmpty()) {
                    exceptionAndNamespaceString = "";
                } else {
                    exceptionAndNamespaceString += exceptionName;
                }
            }

            if (exceptionAndNamespaceString.length() == 0) // no error found.
                return;
            // Some exception ids get a matching Java type: OverflowException becomes
            // BufferOverflowException, ArgumentException becomes IllegalArgumentException, and
            // FileNotFoundException becomes FileNotFoundException. Every other recognised id
            // becomes a plain Exception whose message is the namespace and exception name, for
            // example "System.IO.IO_IOException".
            switch (Conversions.makeWord(this.lastResponse[5], this.lastResponse[4])) {
            case 8352:
                throw new BufferOverflowException();
            case 43916:
                throw new IllegalArgumentException();
            case 48925:
                throw new IndexOutOfBoundsException();
            case 2027:
                throw new FileNotFoundException();
            case 26243:
                throw new java.lang.ArithmeticException();
            case 57678:
                // OutOfMemoryError is an Error. Callers that catch only Exception will not catch
                // it.
                throw new java.lang.OutOfMemoryError(exceptionAndNamespaceString);
            case 43636:
                throw new java.lang.UnsupportedOperationException("Not implemented");
            default:
                throw new Exception(exceptionAndNamespaceString);
            }
        }

        @Override
        public final ResponseAPDU transmitPDU(CommandAPDU apdu) {

            // After a PCSC exception the connection is reopened and the
            // command is retried once.
            boolean doit = true;
            // Allows exactly one reconnect-and-resend for each call.
            boolean retried = false;
            
            while (doit)  {
                
                try {
                    
                    log("apdu send rd=" + pcsc.hashCode(), "");
                    
                    // The logical unit number is 0. The APDU bytes are passed to BasicPCSC
                    // unchanged.
                    BasicAPDU bapdu = new BasicAPDU(apdu.getBytes(), 0 /*lun*/);
                    BasicAPDU rp = pcsc.Execute(bapdu);
                    // Rebuilds the full response as the data followed by SW1 and SW2 taken from
                    // the 16-bit status. For example, status 0x9000 appends 90 00.
                    byte b[] = new byte[rp.getBytes().length + 2];
                    System.arraycopy(rp.getBytes(), 0, b, 0, rp.getBytes().length);
                    b[b.length - 2] = (byte) (rp.getStatus() >> 8);
                    b[b.length - 1] = (byte) rp.getStatus();
                    
                    log("apdu received rd=" + pcsc.hashCode(), "length=" + b.length);
                    
                    // responses starting with 00D5E6DB get their first byte marked
                    if (b.length > 4 && b.length <= 10 && Conversions.byteArrayToHexString(b).substring(0, 8).equals("00D5E6DB")) {
                        // The raw hex is also printed to standard output, in addition to the trace
                        // log.
                        System.out.println("xx" + Conversions.byteArrayToHexString(b));
                        // For a 10-byte response (8 data bytes plus status) with zeros at
                        // positions 6 and 7, the response is rebuilt as the first 6 data bytes
                        // followed by the status.
                        if (b.length == 10 && b[6] == 0 && b[7] == 0) {
                            b = new byte[rp.getBytes().length];
                            System.arraycopy(rp.getBytes(), 0, b, 0, rp.getBytes().length - 2);
                            b[b.length - 2] = (byte) (rp.getStatus() >> 8);
                            b[b.length - 1] = (byte) rp.getStatus();
                        }
                        b[0] = (byte) 0xFF;
                    }
                    
                    // lastResponse keeps the unmodified body from the reader even when b was
                    // changed above, so throwIfError always sees what the card actually sent.
                    lastResponse = rp.getBytes();
                    return new ResponseAPDU(b);

                } catch (Exception e) {
                    String msg = e.getMessage();
                    
                    log("apdu exception rd=" + pcsc.hashCode(), msg + ";" +e.getClass().getName());
                    
                    // Every exception resets and closes the connection before deciding whether to
                    // retry.
                    pcsc.CloseCardConnection(true);
                    // Only a CardException whose message names the sun PCSCException, on its first
                    // occurrence, reopens the connection and loops to resend the same APDU.
                    // Anything else returns null to the service layer.
                    if (e.getClass().getName().equals("javax.smartcardio.CardException")) {
                        // PCSCException
                        if (e.getMessage().indexOf("sun.security.smartcardio.PCSCException") >= 0) {
                            // Try to recover once.
                            if (!retried) {
                                log("apdu exception rd=" + pcsc.hashCode(), "going to retry");
                                retried = true;
                                try {
                                    pcsc.OpenCardConnection();
                                    // success
                                    doit = true;
                                } catch (Exception e2) {
                                    // If the reopen fails, the loop ends and null is returned,
                                    // leaving the connection closed.
                                    log("apdu exception rd=" + pcsc.hashCode(), e2.getMessage());
                                    doit = false;
                                }
                            }
                            else {
                                doit = false;
                            }
                        }
                        else {
                            doit = false;
                        }
                    }
                    else {
                        doit = false;
                    }

                    if (!doit) {
                        return null;
                    }
                }
            }
            return null;
        }
    }

}
