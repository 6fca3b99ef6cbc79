/*
 * String helpers for blank checks, for turning amounts in cents into two-decimal text, for left
 * padding, and for reading a whole stream as UTF-8.
 */
package com.torritor.moneylocker.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 字符串工具类
 */
public class StringUtil {

    /**
     * null, empty and whitespace-only strings are blank.
     */
    public static boolean isBlank(String str) {
        // trim removes only characters up to U+0020, so a string of full-width spaces is not
        // blank.
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * Blank strings become "", anything else is returned unchanged.
     */
    public static String emptyIfBlank(String str) {
        return isBlank(str) ? "" : str;
    }

    /**
     * 分转元：1234 gives "12.34", -5 gives "-0.05"; no grouping, so the result can go into an amount
     * field as it is.
     */
    public static String formatAmount(int cents) {
        // valueOf(cents, 2) keeps scale 2, so 100 gives "1.00" rather than "1"; toPlainString
        // avoids exponent form.
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    /**
     * 分转元 for amounts sent as text: "1234" gives "12.34". A blank or non-numeric text gives "0.00",
     * so the result always parses as a number.
     */
    public static String formatAmountString(String cents) {
        try {
            // Non-integer input is rounded after the shift: "12.345" becomes 0.12345 and then
            // "0.12". Exponent text is accepted: "1e3" gives "10.00".
            return new BigDecimal(cents.trim()).movePointLeft(2).setScale(2, RoundingMode.HALF_UP).toPlainString();
        } catch (RuntimeException e) {
            return "0.00";
        }
    }

    /**
     * Pads str on the left with pad until it is at least length long: padLeft("5", 2, "0") gives "05".
     */
    public static String padLeft(String str, int length, String pad) {
        StringBuilder sb = new StringBuilder(str);
        while (sb.length() < length) {
            // A pad longer than one character can overshoot the length: padLeft("5", 4, "ab")
            // gives "abab5".
            sb.insert(0, pad);
        }
        return sb.toString();
    }

    /**
     * Reads the whole stream as UTF-8 and closes it. The bytes are kept exactly (newlines too), so
     * an MD5 of the result matches the MD5 of the file it came from.
     */
    public static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // All the bytes are decoded at once, so a multi-byte character split across two reads
            // stays whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
