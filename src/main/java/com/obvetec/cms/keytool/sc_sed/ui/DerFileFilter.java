/*
 * File chooser filter that always shows directories, so the user can browse, and otherwise accepts
 * only files whose name ends in .der.
 */
package com.obvetec.cms.keytool.sc_sed.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class DerFileFilter extends FileFilter
{
  public static final String CERTIFICATE_DER_FILE_EXTENTION = ".der";

  @Override
  public boolean accept(File f)
  {
	// Lowercasing the name first lets a name such as CERT.DER match too.
	if (!f.getName().toLowerCase().endsWith(CERTIFICATE_DER_FILE_EXTENTION) && !f.isDirectory())
    {
      return false;
    }
    return true;
  }

  @Override
  public String getDescription()
  {
	return "DER files (*" + CERTIFICATE_DER_FILE_EXTENTION + ")";
  }
}
