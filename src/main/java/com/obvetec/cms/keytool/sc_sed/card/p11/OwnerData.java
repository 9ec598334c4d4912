/*
 * Read-only view of a card owner's user, department and organization names.
 */
package com.obvetec.cms.keytool.sc_sed.card.p11;

/**
 * Interface owner data
 */
public interface OwnerData {

    public String getUserName();
    public String getDepartmentName();
    public String getOrganizationName();

}
