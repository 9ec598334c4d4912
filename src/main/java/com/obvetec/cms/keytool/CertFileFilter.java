/*
 * File chooser filter for certificate files. The caller names itself: the import dialog
 * ("GetCertificateFromFile.class") sees PKCS#12 and certificate files, the export of
 * ViewCertificateDialog ("ViewCertificateDialog.class") only certificate files. Folders always
 * show, so the user can browse.
 */
package com.obvetec.cms.keytool;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class CertFileFilter extends FileFilter
{
	private String[] m_extensions;
	private String m_description;

	public CertFileFilter(String caller)
	{
		if ("GetCertificateFromFile.class".equals(caller))
		{
			m_extensions = new String[] { Utils.p12, Utils.pfx, Utils.cer, Utils.der, Utils.p7b };
			m_description = "Certificate files (*.p12, *.pfx, *.cer, *.der, *.p7b)";
		}
		else
		{
			m_extensions = new String[] { Utils.cer, Utils.der };
			m_description = "Certificate files (*.cer, *.der)";
		}
	}

	@Override
	public boolean accept(File f)
	{
		if (f.isDirectory())
			return true;

		String ext = Utils.getExtension(f);
		if (ext == null)
			return false;

		for (int i = 0; i < m_extensions.length; i++)
		{
			if (m_extensions[i].equals(ext))
				return true;
		}
		return false;
	}

	@Override
	public String getDescription()
	{
		return m_description;
	}
}
