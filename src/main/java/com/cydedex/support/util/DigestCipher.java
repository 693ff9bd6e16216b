/*
 * Computes lowercase hex MD5 digests of files and strings, and encrypts or decrypts text with
 * AES-CBC under a key derived by PBKDF2 from a fixed password and a salt kept in the app's files
 * directory. encrypt and decrypt go through encryptToHex or decryptHex, which call deriveKey, then
 * encryptAes or decryptAes, then the hex helpers. The salt file is shared state: the first
 * deriveKey call that finds it empty creates it, and every later key depends on reading that same
 * salt back. Crypto failures are printed and come back as null or an empty string.
 */
package com.cydedex.support.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.cydedex.support.prefs.GlobalPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * MD5 crypt Or Decrypt by AES
 *
 */
public class DigestCipher {

    // AES Config Start -------------------------------
    private final static String secret_password = "AES_PASSWORD_PLACEHOLDER";
    /**
     * Name of the salt file in the files directory; deriveKey reads it on every call and creates
     * it when it is empty.
     */
    private final static String key_aes_salt = "aes_salt_on_disk";
    // AES Config End ---------------------------------

    /**
     * file MD5.
     * @param filenameString String
     * @return String
     */
    public static String fileMd5(String filenameString) {
        File file = new File(filenameString);
        MessageDigest digest = null;
        FileInputStream in = null;
        // Reads in 2048-byte chunks, so the whole file is never held in memory at once.
        byte buf[] = new byte[2048];
        int len;
        String md5Str = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buf)) != -1) {
                digest.update(buf, 0, len);
            }
            // An MD5 digest is 16 bytes, so the result is 32 hex characters.
            md5Str = toHex(digest.digest(), 16);
        } catch (Exception e) {
            // A missing file or a read error leaves md5Str null.
            e.printStackTrace();
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return md5Str;
    }

    /**
     * Digest by MD5.
     * @param src String
     * @return String
     */
    public static String md5(String src) {
        // When this preference is set the input comes back unhashed, and so do all callers of md5,
        // including encryptPassword.
        if(GlobalPrefs.getBoolean("key_is_close_md5", false)) {
           return src;
        }
        String temp = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest depends on it for
            // non-ASCII input.
            digest.update(src.getBytes());
            byte[] md5Bytes = digest.digest();
            temp = toHex(md5Bytes, 16);
        } catch(Exception e) {
        }
        // A null src throws inside the try and is swallowed, so the result is null.
        return temp;
    }

    /**
     * The password digest the login requests send, the same as md5.
     */
    public static String encryptPassword(String password) {
        return md5(password);
    }

    public static String decrypt(String encrypted) {
        // Null or empty input returns "" without reading or creating the salt file.
        return TextUtils.isEmpty(encrypted) ? "" : decryptHex(secret_password, encrypted);
    }

    public static String encrypt(String token) {
        return TextUtils.isEmpty(token) ? "" : encryptToHex(secret_password, token);
    }

    public static String decryptHex(String password, String hex) {
        // The key is derived again on each call, re-reading the salt file each time.
        byte[] enc_key = deriveKey(password.toCharArray());
        // hexToBytes is outside any try, so a non-hex character throws NumberFormatException to
        // the caller.
        byte[] decrypted = decryptAes(enc_key, hexToBytes(hex));
        return null == decrypted ? "" : new String(decrypted);
    }

    public static String encryptToHex(String password, String strToHex) {
        byte[] enc_key = deriveKey(password.toCharArray());
        byte[] encrypted_bytes = encryptAes(enc_key, strToHex.getBytes());
        // Output is lowercase hex, two characters per byte; e.g. a 5-byte token pads to one
        // 16-byte block, giving 32 hex characters.
        return null == encrypted_bytes ? "" : bytesToHex(encrypted_bytes);
    }

    @SuppressLint("TrulyRandom")
    private static byte[] deriveKey(char[] password) {
        byte[] salt;

        final String storedSalt = FileCacheHelper.readFromFilesDir(key_aes_salt);
        if(TextUtils.isEmpty(storedSalt)){
            final SecureRandom sr = new SecureRandom();
            final byte[] randomBytes = new byte[32];
            sr.nextBytes(randomBytes);
            // The salt used on this first call is taken from the bytes of this string, the same
            // form the else branch takes from the stored string.
            final String saltStr = new String(randomBytes);

            FileCacheHelper.writeToFilesDir(key_aes_salt, saltStr, false);
            salt = saltStr.getBytes();
        }else{
            salt = storedSalt.getBytes();
        }

        // 1000 PBKDF2 iterations and a 256-bit length give a 32-byte key, so the cipher runs as
        // AES-256.
        PBEKeySpec keySpec = new PBEKeySpec(password, salt, 1000, 256);
        SecretKeyFactory keyFactory;
        try {
            keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

            try {
                return keyFactory.generateSecret(keySpec).getEncoded();
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Null is returned when PBKDF2 is unavailable or the spec is rejected; SecretKeySpec then
        // throws in encryptAes or decryptAes, where it is caught.
        return null;
    }

    private static byte[] encryptAes(byte[] encryptionKey, byte[] cleartext) {
        byte[] encrypted = null;
        try {
            SecretKeySpec key = new SecretKeySpec(encryptionKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is one block of zero bytes, and decryptAes builds the same one, so the hex
            // output carries no IV.
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[cipher.getBlockSize()]));
            // PKCS5 padding always adds 1 to 16 bytes, so 16 bytes of input become 32 bytes of
            // output.
            encrypted = cipher.doFinal(cleartext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    private static byte[] decryptAes(byte[] encryptionKey, byte[] encrypted) {
        byte[] response = null;
        try {
            SecretKeySpec key = new SecretKeySpec(encryptionKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[cipher.getBlockSize()]));
            // A wrong key or altered input usually fails the padding check; the exception is
            // caught and null is returned.
            response = cipher.doFinal(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    private static byte[] hexToBytes(String str) {
        // An odd length drops the last character, e.g. "abc" gives one byte from "ab".
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            String subStr = str.substring(2 * i, 2 * i + 2);
            // Two hex digits give 0 to 255; byteValue wraps values above 127, e.g. "ff" becomes
            // -1.
            bytes[i] = Integer.valueOf(subStr, 16).byteValue();
        }
        return bytes;
    }

    private static String bytesToHex(byte[] bytes) {
        // Null passes through as null.
        return (bytes == null) ? null : toHex(bytes, bytes.length);
    }

    static final char[] HEX_DIGITS = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };
    private static String toHex(byte[] data, int length) {
        // Two output characters per input byte.
        char[] out = new char[length << 1];
        for (int i = 0, j = 0; i < length; i++) {
            // Masking before the shift strips the sign extension of the byte; e.g. byte -1 becomes
            // 0xF0 then 15, giving 'f', where an unmasked shift would give a negative index.
            out[j++] = HEX_DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = HEX_DIGITS[0x0F & data[i]];
        }
        return new String(out);
    }

}
