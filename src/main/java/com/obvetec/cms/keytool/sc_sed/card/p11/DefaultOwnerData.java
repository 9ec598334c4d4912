/*
 * The owner data as three fixed strings.
 */
package com.obvetec.cms.keytool.sc_sed.card.p11;

/**
 * Each getter returns exactly the value given to the constructor, null included; the fields are
 * final, so an instance never changes after it is built.
 */
public class DefaultOwnerData implements OwnerData
{
	private final String userName;
	private final String departmentName;
	private final String organizationName;

	public DefaultOwnerData(String user, String department, String organization)
	{
		this.userName = user;
		this.departmentName = department;
		this.organizationName = organization;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getDepartmentName()
	{
		return departmentName;
	}

	public String getOrganizationName()
	{
		return organizationName;
	}
}
