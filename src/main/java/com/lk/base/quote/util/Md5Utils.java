/*
 * Returns the MD5 digest of the UTF-8 bytes of a string as 32 lowercase hex characters.
 */
package com.lk.base.quote.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    public static String md5(final String strSrc) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        MessageDigest md = MessageDigest.getInstance("MD5");

        md.update(strSrc.getBytes("UTF-8"));

        byte[] bytes = md.digest();

        int i = 0;

        StringBuffer buf = new StringBuffer();
        for (int offset = 0; offset < bytes.length; offset++) {
            i = bytes[offset];
            // Adding 256 maps signed bytes to 0 to 255, and values under 16 get a leading zero, so
            // each byte becomes exactly two digits: -1 becomes ff and 5 becomes 05.
            if (i < 0)
                i += 256;
            if (i < 16)
                buf.append("0");
            buf.append(Integer.toHexString(i));
        }

        return buf.toString();
    }
}
