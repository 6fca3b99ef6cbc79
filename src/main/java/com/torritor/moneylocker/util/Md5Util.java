/*
 * Computes MD5 digests of strings and of file contents as lower-case hex. The string form hashes
 * UTF-8 bytes, so for a UTF-8 file, md5 of its text read by StringUtil.readStream equals md5File
 * of the file.
 */
package com.torritor.moneylocker.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 工具类。Both methods give 32 lower-case hex digits, so their results compare with equals.
 */
public class Md5Util {

    /**
     * MD5 of the string's UTF-8 bytes.
     */
    public static String md5(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(str.getBytes("UTF-8")));
        } catch (Exception e) {
            // Every failure, including the NullPointerException of a null str, comes out as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * MD5 of the file's content; null when the file cannot be read.
     */
    public static String md5File(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, n);
                }
            } finally {
                // Closed in finally even when a read fails; that failure then reaches the outer
                // catch, which returns null.
                in.close();
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            LogUtil.error("md5File: " + e.getMessage());
            // Returns null rather than an empty string, so comparing it with a known hash by
            // equals gives false.
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff turns the signed byte into 0..255, so negative bytes still print as two
            // digits: -1 gives "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
