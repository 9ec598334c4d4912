/*
 * Recognizes owner data whose first byte is zero and decodes it. It scans for two '#' bytes and
 * turns the non-zero bytes that follow them into an ASCII string.
 */
package com.obvetec.cms.keytool.sc_sed.card.p11;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class GemaltoDecodeStrategy implements OwnerDataDecodeStrategy {

    public boolean validateFormat(byte[] rawData) {
        // Both conditions must hold, so a lone zero byte is rejected.
        if (rawData.length > 1 && rawData[0] == 0) {
            return true;
        }
        return false;
    }

    public String decode(byte[] buff) { // keeps the non-zero bytes that follow the second '#' marker
        List<Byte> actualData = new ArrayList<Byte>();
        boolean foundFirstSignatureByte = false;
        boolean startCopyingData = false;
        for (byte b : buff) {
            if (b == 0x23) { // ASCII # signature byte (two of these)
                // Every '#' after the first lands here, so a '#' inside the data is never copied
                // either.
                if (foundFirstSignatureByte) {
                    startCopyingData = true;
                } else {
                    foundFirstSignatureByte = true;
                }
            } else if (startCopyingData && b != 0) { // copy the actual data byte
                actualData.add(b);
            }
        }

        // The empty string is returned when there are fewer than two '#' bytes or no non-zero byte
        // follows them.
        String returnString = "";

        // For example, {0x00, '#', '#', 'A', 0x00, 'B'} yields "AB".
        if (!actualData.isEmpty()) {
            // convert the list of bytes to an array of bytes for use when converting
            // to an actual string
            // unused cells consist of 0x00
            byte[] byteData = new byte[actualData.size()];
            int index = 0;

            for (byte b : actualData) {
                byteData[index++] = b;
            }
            
            try {
                returnString = new String(byteData, "ASCII");
            } catch (UnsupportedEncodingException e) {
                // Wrapped as unchecked so that decode keeps the interface's signature, which
                // declares no checked exceptions.
                throw new RuntimeException(e);
            }
        }
        return returnString;
    }
}
