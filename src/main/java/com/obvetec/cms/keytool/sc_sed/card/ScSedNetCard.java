/*
 * Adapts a NetCard for sc_sed: owner data is kept as three encoded files in the scsed directory,
 * and older owner data is moved out of the p11 directory. The admin key is switched between
 * DEFAULT_ADMIN_KEY and a per-card key from CardHelper.calculateNewAdminKey. Admin access is
 * challenge-response: a fresh card challenge is encrypted with 3DES-ECB under the key and sent as
 * the response. SSO and the change-PIN-first flag are card properties read and written through the
 * NetCard's m_am. reset undoes initialization by clearing owner data, certificates and containers
 * and restoring the default admin key and user PIN.
 */
package com.obvetec.cms.keytool.sc_sed.card;

import com.obvetec.cards.MDCardKeyContainers;
import com.obvetec.cards.MDCardRootSubCerts;
import com.obvetec.cards.Minidriver_CardMod;
import com.obvetec.cards.NetCard;
import com.obvetec.cms.keytool.sc_sed.card.p11.OwnerData;
import com.obvetec.cms.keytool.sc_sed.card.p11.OwnerDataDecoder;
import com.obvetec.cms.keytool.sc_sed.card.p11.OwnerDataEncoder;
import com.obvetec.cms.keytool.sc_sed.card.p11.OwnerDataFactory;
import com.obvetec.cms.keytool.sc_sed.util.CardHelper;
import com.obvetec.crypto.symmetric.DES3ECB;
import com.obvetec.crypto.symmetric.DES3Key;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ScSedNetCard extends BaseScSedCompatCard<NetCard>
{
    public static final byte CARD_PROP_CHANGE_PIN_FIRST = (byte) 0xFA;// PROP_CHANGE_PIN_FIRST_LOGIN
    public static final byte[] CARD_PROP_FEATURE_IS_ACTIVATED = new byte[]{0x01}; // 1 if activated and 0 if not
    public static final byte USER_PIN_ROLE = 1;

    public ScSedNetCard(NetCard card) {
        super(card);
    }

    @Override
    public void setChangePinOnNextUseProperty() throws ScSedCardException
    {
        try {
            // Writes the one-byte activated value to CARD_PROP_CHANGE_PIN_FIRST for role 1; any
            // failure is rethrown wrapped with this card.
            minidriverCard.m_am.SetCardProperty(CARD_PROP_CHANGE_PIN_FIRST, CARD_PROP_FEATURE_IS_ACTIVATED, USER_PIN_ROLE);
        }catch (Exception e) {
            throw new ScSedCardException(this, e);
        }
    }

    @Override
    public void deversifyAdminKey() throws ScSedCardException {
        try {
            // The response is computed from DEFAULT_ADMIN_KEY, so this expects the card to still
            // hold it; the derived key copy is zeroed after the change.
            byte[] newKey = CardHelper.calculateNewAdminKey(this);
            changeAdminKey(DEFAULT_ADMIN_KEY, newKey);
            Arrays.fill(newKey, (byte)0);
        } catch (Exception e) {
            throw new ScSedCardException(this, e);
        }
    }

    @Override
    public void reset(byte[] userPin) throws ScSedCardException {

        //first delete the scseddata
        try
        {
            // Removes every listed owner data file, then the directory. A failure here ends the
            // reset before the certificates, containers and keys below are touched.
            if (hasFiles(ROOT_DIR_NAME, OWNER_DATA_DIR_NAME) && hasFiles(OWNER_DATA_DIR_NAME, USER_FILE_NAME))
            {
                String[] files = ListFiles(OWNER_DATA_DIR_NAME);
                if (files.length == 0)
                {
                    DeleteDirectory(OWNER_DATA_DIR_NAME);
                }
                else
                {
                    for (int i = 0; i < files.length; i++)
                    {
                        DeleteFile(OWNER_DATA_DIR_NAME, files[i]);
                    }
                    DeleteDirectory(OWNER_DATA_DIR_NAME);
                }
            }

        }catch (Exception ex)
        {
            throw new ScSedCardException(this, ex);
        }

        try{
            //--- Cleanup any keycontainers from card.
            MDCardKeyContainers kc_manager = new MDCardKeyContainers(this, null);
            MDCardRootSubCerts c_man = new MDCardRootSubCerts(this);
            // Root certificates are always removed at index 0, and the list is read back from the
            // card after each removal, so the loop ends once the card reports none.
            byte[] rootCerts = kc_manager.readRootCerts();
            c_man.setData(rootCerts);
            int cc = c_man.getCertCount();
            while( cc > 0 )
            {
                c_man.removeRootSubCertificate(0);
                rootCerts = kc_manager.readRootCerts();
                c_man.setData(rootCerts);
                cc = c_man.getCertCount();
            }

            // Containers are deleted at index 0 and the count is re-read each pass, so the loop
            // follows whatever count the card reports.
            long container_count =  kc_manager.GetContainerCount();
            while( container_count > 0)
            {
                kc_manager.DelContainer(0, (byte) 0, true);
                container_count =  kc_manager.GetContainerCount();
            }
            // SSO is turned off and its timeout cleared before the admin key is reverted, because
            // both setters log in with the derived key, which no longer matches once the card
            // holds DEFAULT_ADMIN_KEY.
            setSSOSetting(false);
            setSSOTimeout(0);
            
            //change admin key
            byte[] adminKey = CardHelper.calculateNewAdminKey(this);
            // Reverse of deversifyAdminKey; the PIN change after it needs userPin to be the card's
            // current user PIN.
            changeAdminKey(adminKey, DEFAULT_ADMIN_KEY);
            Arrays.fill(adminKey, (byte)0);
            
            //change pin
            changeUserPin(userPin, DEFAULT_USER_PIN);
        }
        catch (Exception e)
        {
            throw new ScSedCardException(this, e);
        }
    }

    @Override
    public boolean isInitialized() throws ScSedCardException
    {
        try
        {
        
            // This check has side effects: when p11 holds all three pubdat files, their data is
            // copied into the scsed directory after an admin login with the derived key, and the
            // p11 copies are deleted.
            if (hasFiles(ScSedCompatCard.ROOT_DIR_NAME, "p11"))
            {
                if (hasFiles("p11", "pubdat00", "pubdat01", "pubdat02"))
                {
                    // Data is read before the admin login, and the old files are deleted only
                    // after initOwnerData succeeds; if it throws, the p11 files remain and this
                    // call fails.
                    OwnerData data = getOwnerDataP11();

                    byte[] adminKey = CardHelper.calculateNewAdminKey(this);
                    LoginAdminUsingKey(adminKey);
                    this.initOwnerData(data);

                    this.DeleteFile("p11", "pubdat00");
                    this.DeleteFile("p11", "pubdat01");
                    this.DeleteFile("p11", "pubdat02");
                }
            }
            // Initialized means root lists the scsed directory and that directory holds all three
            // owner data files; having only some of them returns false.
            if (hasFiles(ScSedCompatCard.ROOT_DIR_NAME, ScSedCompatCard.OWNER_DATA_DIR_NAME)
                    && hasFiles(OWNER_DATA_DIR_NAME, USER_FILE_NAME, DEPARTMENT_FILE_NAME, ORGANIZATION_FILE_NAME))
            {
                return true;
            }
        }
        catch (Exception ex)
        {
            throw new ScSedCardException(this, ex);
        }
        
        return false;
    }

    @Override
    public void initOwnerData(OwnerData data) throws ScSedCardException
    {
        try
        {
            // Creates the directory when root does not list it, then refuses to go on if any owner
            // data file already exists, so an earlier partial run must be cleared by reset first.
            if (!hasFiles(ROOT_DIR_NAME, OWNER_DATA_DIR_NAME))
            {
                CreateDirectory(OWNER_DATA_DIR_NAME, false, true);
            }
            if (hasFiles(OWNER_DATA_DIR_NAME, USER_FILE_NAME)
                    || hasFiles(OWNER_DATA_DIR_NAME, DEPARTMENT_FILE_NAME)
                    || hasFiles(OWNER_DATA_DIR_NAME, ORGANIZATION_FILE_NAME))
            {
                throw new Exception("Initialization could not be finished, card was partially initialized before. Please reset a card");
            }

            OwnerDataEncoder encoder = OwnerDataFactory.getInstance().createEncoder();
            // Each field is encoded, a file of exactly that length is created and the bytes are
            // written, in user, department, organization order; a failure part way leaves the
            // earlier files, which the check above rejects on the next attempt.
            byte[] userNameBytes = encoder.encode(data.getUserName());

            CreateFile(OWNER_DATA_DIR_NAME, USER_FILE_NAME, userNameBytes.length, Minidriver_CardMod.CARD_FILE_ACCESS_CONDITION.EveryoneReadUserWriteAc, true);
            WriteFile(OWNER_DATA_DIR_NAME, USER_FILE_NAME, userNameBytes);

            byte[] departmentBytes = encoder.encode(data.getDepartmentName());
            CreateFile(OWNER_DATA_DIR_NAME, DEPARTMENT_FILE_NAME, departmentBytes.length, Minidriver_CardMod.CARD_FILE_ACCESS_CONDITION.EveryoneReadUserWriteAc, true);
            WriteFile(OWNER_DATA_DIR_NAME, DEPARTMENT_FILE_NAME, departmentBytes);

            byte[] organizationBytes = encoder.encode(data.getOrganizationName());
            CreateFile(OWNER_DATA_DIR_NAME, ORGANIZATION_FILE_NAME, organizationBytes.length, Minidriver_CardMod.CARD_FILE_ACCESS_CONDITION.EveryoneReadUserWriteAc, true);
            WriteFile(OWNER_DATA_DIR_NAME, ORGANIZATION_FILE_NAME, organizationBytes);
        }
        catch (Exception e)
        {
            throw new ScSedCardException(this, e);
        }
    }

    @Override
    public OwnerData getOwnerData() throws ScSedCardException
    {
        OwnerDataDecoder decoder = OwnerDataFactory.getInstance().createDecoder();
        try
        {
            // Reads in the same order initOwnerData writes; any exception from reading or decoding
            // becomes a ScSedCardException.
            String userName = decoder.decode(ReadFile(OWNER_DATA_DIR_NAME, USER_FILE_NAME));
            String department = decoder.decode(ReadFile(OWNER_DATA_DIR_NAME, DEPARTMENT_FILE_NAME));
            String organization = decoder.decode(ReadFile(OWNER_DATA_DIR_NAME, ORGANIZATION_FILE_NAME));

            return OwnerDataFactory.getInstance().createOwnerData(userName, department, organization);

        }
        catch (Exception e)
        {
            throw new ScSedCardException(this, e);
        }
    }

    public OwnerData getOwnerDataP11() throws ScSedCardException
    {
        OwnerDataDecoder decoder = OwnerDataFactory.getInstance().createDecoder();
        try
        {
            // Same as getOwnerData, but reads the p11 pubdat files that isInitialized migrates.
            String userName = decoder.decode(ReadFile("p11", "pubdat00"));
            String department = decoder.decode(ReadFile("p11", "pubdat01"));
            String organization = decoder.decode(ReadFile("p11", "pubdat02"));

            return OwnerDataFactory.getInstance().createOwnerData(userName, department, organization);
          
        }
        catch (Exception e)
        {
            throw new ScSedCardException(this, e);
        }
    }

    @Override
    public String getSupportedKeyDescription() throws ScSedCardException
    {
        // Only the first two reported sizes are used: for {1024, 2048} the result is "1024 -
        // 2048", and with fewer than two sizes it returns null.
        int[] sizes = minidriverCard.m_am.QueryKeySizes();
        String description = null;
        if (sizes.length > 1)
        {
            description = sizes[0] + " - " + sizes[1];
        }
        return description;
    }

    private boolean hasFiles(String dirName, String fileName) throws Exception
    {
        // Wrapping the name in an array makes the call resolve to the varargs overload below.
        return hasFiles(dirName, new String[]{fileName});
    }

    private boolean hasFiles(String dirName, String... fileNames) throws Exception
    {
        // Lists dirName once and checks each requested name against a set of the results; returns
        // true only when all are present, and true for an empty name list.
        String [] files = ListFiles(dirName);
        Set<String> fileNamesSet = new HashSet<String>(Arrays.asList(files));
        for (String fileName : fileNames)
        {
            if (!fileNamesSet.contains(fileName))
            {
                return false;
            }
        }
        return true;
    }

    //commont code for admin key change
    private void changeAdminKey(byte[] oldKey, byte[] newKey) throws ScSedCardException {
        // The card stays locked from the challenge through setAdminKeyIsDefault, and the finally
        // block unlocks it even when a step throws.
        lockCard();
        try{
            byte[] challenge = getChallenge();
            DES3Key adminKey = new DES3Key(oldKey, null);
            DES3ECB adminDes = new DES3ECB(null);
            adminDes.setKey(adminKey);
            // The response is the challenge encrypted under oldKey with 3DES-ECB, the same
            // derivation the admin login methods use.
            byte[] response = adminDes.encrypt(challenge);
            // set new key for computed one
            SetAdminKey(response, newKey, -1);
            
            // Records whether the new key is DEFAULT_ADMIN_KEY, so a revert by reset passes true
            // and a change to a different key passes false.
            if (Arrays.equals(newKey, DEFAULT_ADMIN_KEY))
            {
                setAdminKeyIsDefault(newKey, true);
            }
            else
            {
                setAdminKeyIsDefault(newKey, false);
            }
        }catch (Exception ex){
            throw new ScSedCardException(this, ex);
        }finally
        {
            unlockCard();
        }

    }

    @Override
    public boolean UserAuthenticated(byte role) throws Exception
    {
        try {
            //Only if byte 9 of card property 0x80 is set, return the value of IsAuthenticated(), else return false.
            byte[] cont_prop = minidriverCard.m_am.GetCardProperty((byte)0x80, role);
            // This is the byte setSSOSetting writes for role 1, so authentication is reported only
            // while it is 1; a property shorter than ten bytes throws
            // ArrayIndexOutOfBoundsException.
            if (cont_prop[9] == 1)
            {
                return minidriverCard.m_am.IsAuthenticated(role);
            }
            else {
                return false;
            }
        } catch(Exception ex) {
            throw ex;
        }
    }

    @Override
    public void setSSOTimeout(int timeoutSeconds)
    {
        try
        {
            // Any failure of this admin login is ignored, and the property is read and written
            // whether or not it worked.
            byte[] adminKey = CardHelper.calculateNewAdminKey(this);
            LoginAdminUsingKey(adminKey);
        }
        catch (Exception ex)
        {
        }

        // The property is read, patched and written back so that its other bytes keep their
        // values. For 300 seconds, bytes 4 to 7 become 0x00, 0x00, 0x01, 0x2C; zero or a negative
        // timeout clears bytes 3 to 7.
        byte[] newSettings = minidriverCard.m_am.GetCardProperty((byte) 0x07, USER_PIN_ROLE);

        if (timeoutSeconds > 0)
        {
            //enable timeout and store its value big-endian
            newSettings[3] = 1;
            newSettings[4] = (byte) (timeoutSeconds >> 24);
            newSettings[5] = (byte) (timeoutSeconds >> 16);
            newSettings[6] = (byte) (timeoutSeconds >> 8);
            newSettings[7] = (byte) (timeoutSeconds);
        }
        else
        {
            newSettings[3] = 0;
            newSettings[4] = 0;
            newSettings[5] = 0;
            newSettings[6] = 0;
            newSettings[7] = 0;
        }
        minidriverCard.m_am.SetCardProperty((byte) 0x07, newSettings, USER_PIN_ROLE);
    }

    @Override
    public boolean getSSOTimeoutSetting() {
        return minidriverCard.getSSOTimeoutSetting();
    }

    @Override
    public String getSSOTimeoutValue() {
        return minidriverCard.getSSOTimeoutValue();
    }

    @Override
    public boolean getSSOSetting() {
        return minidriverCard.getSSOSetting();
    }

    @Override
    public void setSSOSetting(boolean on)
    {
        try
        {
            byte[] adminKey = CardHelper.calculateNewAdminKey(this);
            LoginAdminUsingKey(adminKey);
        }
        catch (Exception ex)
        {
        }
      
        // As in setSSOTimeout, a failed login is ignored; only byte 9 of the value read for role 1
        // is rewritten, and the rest goes back unchanged.
        byte[] newSettings = minidriverCard.m_am.GetCardProperty((byte) 0x80, USER_PIN_ROLE);

        if (on)
        {
            newSettings[9] = 1;
        }
        else
        {
            newSettings[9] = 0;
        }

        minidriverCard.m_am.SetCardProperty((byte) 0x80, newSettings, USER_PIN_ROLE);
    }

    public void LoginAdminUsingKey(byte[] key) throws Exception
    {
        // Encrypts a fresh challenge under the raw key with 3DES-ECB and sends it through
        // LoginAdmin, which this class routes to ExternalAuthenticate.
        byte[] challenge = getChallenge();
        DES3Key adminKey = new DES3Key(key, null);
        DES3ECB adminDes = new DES3ECB(null);
        adminDes.setKey(adminKey);
        byte[] response = adminDes.encrypt(challenge);
        LoginAdmin(response);
    }

    @Override
    public void LoginAdmin(byte[] response) throws Exception
    {
        // Sends the response straight to m_am.ExternalAuthenticate instead of the wrapped card's
        // LoginAdmin; exceptions are rethrown unchanged.
        try
        {
            this.minidriverCard.m_am.ExternalAuthenticate(response);
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }
    

    @Override
    public void LoginAdminKey(byte[] key) throws Exception
    {
        // Same challenge-response steps as LoginAdminUsingKey; this is the form ScSedCompatCard
        // declares.
        byte[] challenge = getChallenge();
        DES3Key adminKey = new DES3Key(key, null);
        DES3ECB adminDes = new DES3ECB(null);
        adminDes.setKey(adminKey);
        byte[] response = adminDes.encrypt(challenge);
        this.LoginAdmin(response);
    }

}
