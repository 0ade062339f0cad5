package com.hc.hctrader.module.custom;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Search keys for instrument names: the pinyin initials of the Chinese characters (螺纹钢 → lwg),
 * so a lower-case query of initials finds the name.
 */
public class NameUtils {

    private static final Charset GB2312 = Charset.forName("GB2312");

    /** First GB2312 code of each initial; the first-level characters are ordered by pinyin. */
    private static final int[] BOUNDS = {
            0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7,
            0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6,
            0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA};
    private static final char[] INITIALS = "abcdefghjklmnopqrstwxyz".toCharArray();

    /**
     * Lower-cased name with each first-level Chinese character replaced by its pinyin initial;
     * other characters are kept.
     */
    public static String toInitials(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            builder.append(initialOf(name.charAt(i)));
        }
        return builder.toString().toLowerCase(Locale.ROOT);
    }

    /** The lower-cased name followed by its initials, so both the name and the initials match. */
    public static String toSearchKey(String name) {
        if (name == null) {
            return "";
        }
        return name.toLowerCase(Locale.ROOT) + " " + toInitials(name);
    }

    private static char initialOf(char c) {
        if (c < 0x80) {
            return c;
        }
        byte[] bytes = String.valueOf(c).getBytes(GB2312);
        if (bytes.length != 2) {
            return c;
        }
        int code = ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
        if (code < BOUNDS[0] || code >= BOUNDS[BOUNDS.length - 1]) {
            return c;
        }
        for (int i = INITIALS.length - 1; i >= 0; i--) {
            if (code >= BOUNDS[i]) {
                return INITIALS[i];
            }
        }
        return c;
    }
}
