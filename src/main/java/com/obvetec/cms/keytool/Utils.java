/*
 * Shared file-type helpers: extension constants for certificate and key files, plus a lower-cased
 * extension lookup.
 */
package com.obvetec.cms.keytool;

import java.io.File;

public class Utils {
    
    public final static String p12 = "p12";
    public final static String pfx = "pfx";
    public final static String cer = "cer";
    public final static String der = "der";
    public final static String p7b = "p7b";
    
    /*
     * Get the extension of a file.
     */
    public static String getExtension(File f) {
        String ext = null;
        String s = f.getName();
        int i = s.lastIndexOf('.');

        // Needs a dot after the first character and before the last: "Key.P12" gives "p12", while
        // ".hidden" and "name." give null.
        if (i > 0 &&  i < s.length() - 1) {
            ext = s.substring(i+1).toLowerCase();
        }
        return ext;
    }
}
