/*
 * Extends the minidriver card interface with the sc_sed operations. These are initializing and
 * reading owner data kept as three files in the OWNER_DATA_DIR_NAME directory, switching the admin
 * key between its default and a card-specific value, resetting the card, and admin login from a
 * raw key.
 */
package com.obvetec.cms.keytool.sc_sed.card;

import com.obvetec.cards.IMinidriverCard;
import com.obvetec.cms.keytool.sc_sed.card.p11.OwnerData;

public interface ScSedCompatCard extends IMinidriverCard
{
    public static final String ROOT_DIR_NAME = "root";
    public static final String OWNER_DATA_DIR_NAME = "scsed";
    //currently just user name, department and organization
    public static final String USER_FILE_NAME = "scseddat00";
    public static final String DEPARTMENT_FILE_NAME = "scseddat01";
    public static final String ORGANIZATION_FILE_NAME = "scseddat02";
    
    /**
     * reset writes this key and DEFAULT_USER_PIN back to the card, and deversifyAdminKey replaces
     * this key with one derived for the card.
     */
    public static final byte[] DEFAULT_ADMIN_KEY = new byte[]{0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
                            0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
    public static final byte[] DEFAULT_USER_PIN = new byte[]{'0', '0', '0', '0'};
    
    //diversifies the default admin key
    public void deversifyAdminKey() throws ScSedCardException;
    public void reset(byte[] userPin) throws ScSedCardException;

    public boolean isInitialized() throws ScSedCardException;
    public void initOwnerData(OwnerData data) throws ScSedCardException; 
    public OwnerData getOwnerData() throws ScSedCardException;
    public String getSupportedKeyDescription() throws ScSedCardException;
    public void setChangePinOnNextUseProperty() throws ScSedCardException;
    public void LoginAdminKey(byte[] key) throws Exception;
}
