/*
 * Encrypts and decrypts strings with RC4 under a fixed built-in key and carries the ciphertext as
 * Base64 text. encrypt sends UTF-8 bytes through rc4Encrypt and then Base64, while decrypt runs
 * the reverse path through rc4Decrypt. Both return null for null input or any failure.
 */
package com.hc.hctrader.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Rc4Cipher {

    public static String encrypt(String s) throws Exception{
        String ret = null;
        if(s==null) return ret;
        try {
            // Base64.DEFAULT inserts line breaks into long output, and decrypt reads it back with
            // the same flag.
            return new String(Base64.encode(rc4Encrypt(s.getBytes("utf-8")), Base64.DEFAULT),"utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String decrypt(String s){
        String ret = null;
        if(s==null) return ret;
        try {
            return new String(rc4Decrypt(Base64.decode(s.getBytes("utf-8"),Base64.DEFAULT)),"utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static byte[] rc4Encrypt(byte[] src){
        byte[] result = null;
        try {
            Cipher cipher = Cipher.getInstance("RC4");
            // Each call creates and initialises a fresh cipher, so the keystream restarts every
            // time and a ciphertext can be decrypted by a separate call with the same key.
            SecretKeySpec key = new SecretKeySpec("RC4_KEY_PLACEHOLDER".getBytes("utf-8"), "RC4");
            if(cipher!=null){
                cipher.init(Cipher.ENCRYPT_MODE, key);
                // RC4 is a stream cipher, so the output is as long as the input; any exception
                // leaves result null, and encrypt then returns null.
                result = cipher.update(src);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Here failures propagate to the caller, and decrypt catches them.
     */
    public static byte[] rc4Decrypt(byte[] dest) throws NoSuchAlgorithmException, NoSuchPaddingException,
            UnsupportedEncodingException, InvalidKeyException{
        byte[] result = null;
        Cipher cipher = Cipher.getInstance("RC4");
        SecretKeySpec key = new SecretKeySpec("RC4_KEY_PLACEHOLDER".getBytes("utf-8"), "RC4");
        if(cipher!=null){
            cipher.init(Cipher.DECRYPT_MODE, key);
            result = cipher.update(dest);
        }
        return result;
    }
}
