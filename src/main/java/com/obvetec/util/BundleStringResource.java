/*
 * Display texts looked up in a ResourceBundle, named as ResourceBundle.getBundle takes it.
 */
package com.obvetec.util;

import java.util.ResourceBundle;

public class BundleStringResource implements IStringResource
{
	private final ResourceBundle m_bundle;

	public BundleStringResource(String bundleName)
	{
		m_bundle = ResourceBundle.getBundle(bundleName);
	}

	@Override
	public String getString(String key)
	{
		return m_bundle.getString(key);
	}
}
