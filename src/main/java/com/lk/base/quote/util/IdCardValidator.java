/*
 * Checks a 15- or 18-character identity number in stages and returns false at the first failure.
 * The stages are the length, digits only with an optional final X, a two-digit region prefix found
 * in cityCodes, and range checks on birth year, month and day. For 18-character numbers a weighted
 * checksum over the first 17 digits must also select the final character. The three static tables
 * are filled once at class load and are only read afterwards.
 */
package com.lk.base.quote.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class IdCardValidator {

    /**
     * Keyed by the first two digits of the number; isValidIdCard only calls containsKey on it.
     */
    static final Map<Integer, String> cityCodes = new HashMap<Integer, String>();


    static {
        cityCodes.put(11, "\ufffd\ufffd\ufffd\ufffd");
        cityCodes.put(12, "\ufffd\ufffd\ufffd");
        cityCodes.put(13, "\ufffd\u04f1\ufffd");
        cityCodes.put(14, "\u027d\ufffd\ufffd");
        cityCodes.put(15, "\ufffd\ufffd\ufffd\u0279\ufffd");
        cityCodes.put(21, "\ufffd\ufffd\ufffd\ufffd");
        cityCodes.put(22, "\ufffd\ufffd\ufffd\ufffd");
        cityCodes.put(23, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
        cityCodes.put(31, "\ufffd\u03fa\ufffd");
        cityCodes.put(32, "\ufffd\ufffd\ufffd\ufffd");
        cityCodes.put(33, "\ufffd\u3f6d");
        cityCodes.put(34, "\ufffd\ufffd\ufffd\ufffd");
        cityCodes.put(35, "\ufffd\ufffd\ufffd\ufffd");
        cityCodes.put(36, "\ufffd\ufffd\ufffd\ufffd");
        cityCodes.put(37, "\u027d\ufffd\ufffd");
        cityCodes.put(41, "\ufffd\ufffd\ufffd\ufffd");
        cityCodes.put(42, "\ufffd\ufffd\ufffd\ufffd");
        cityCodes.put(43, "\ufffd\ufffd\ufffd\ufffd");
        cityCodes.put(44, "\ufffd\u3dab");
        cityCodes.put(45, "\ufffd\ufffd\ufffd\ufffd");
        cityCodes.put(46, "\ufffd\ufffd\ufffd\ufffd");
        cityCodes.put(50, "\ufffd\ufffd\ufffd\ufffd");
        cityCodes.put(51, "\ufffd\u0134\ufffd");
        cityCodes.put(52, "\ufffd\ufffd\ufffd\ufffd");
        cityCodes.put(53, "\ufffd\ufffd\ufffd\ufffd");
        cityCodes.put(54, "\ufffd\ufffd\ufffd\ufffd");
        cityCodes.put(61, "\ufffd\ufffd\ufffd\ufffd");
        cityCodes.put(62, "\ufffd\ufffd\ufffd\ufffd");
        cityCodes.put(63, "\ufffd\u0ea3");
        cityCodes.put(64, "\ufffd\u00bd\ufffd");
        cityCodes.put(71, "\u0328\ufffd\ufffd");
        cityCodes.put(81, "\ufffd\ufffd\ufffd");
        cityCodes.put(82, "\ufffd\ufffd\ufffd\ufffd");
        cityCodes.put(91, "\ufffd\ufffd\ufffd");

    }

    /**
     * Indexed by the weighted sum mod 11; each entry is compared as a character code against the
     * last character of an 18-character number.
     */
    static final int[] checkCodes = new int[]{49, 48, 88, 57, 56, 55, 54, 53, 52, 51, 50};

    /**
     * Seventeen weights, one for each leading digit of an 18-character number; a 15-character
     * number uses only the first 14.
     */
    static final int[] weights = new int[]{7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    public static boolean isValidIdCard(String idcard) {


        // Null and any other length are rejected before any indexing, so the substring calls below
        // cannot go out of range.
        if (null == idcard || (idcard.length() != 15 && idcard.length() != 18)) {
            return false;
        }

        char[] idcardArray = idcard.toUpperCase().toCharArray();


        int sum = 0;

        for (int i = 0; i < idcardArray.length; i++) {
            // After uppercasing, X is accepted only as the last character; an X anywhere else
            // fails the digit check below.
            if (i == idcardArray.length - 1 && idcardArray[i] == 'X') {
                break;
            }

            if (idcardArray[i] < '0' || idcardArray[i] > '9') {
                return false;
            }

            // The last character is left out of the sum because it is the check character.
            if (i < idcardArray.length - 1) {
                sum += (idcardArray[i] - '0') * weights[i];
            }
        }

        if (!cityCodes.containsKey(Integer.valueOf(idcard.substring(0, 2)))) {
            return false;
        }

        // A 15-character number holds a two-digit year, read as 19xx, so "85" gives 1985. An
        // 18-character number holds the full year at positions 6 to 9. The year must fall between
        // 1900 and the current year.
        int year = idcard.length() == 15 ? Integer.parseInt("19" + idcard.substring(6, 8)) : Integer.parseInt(idcard.substring(6, 10));
        if (year < 1900 || year > Calendar.getInstance().get(Calendar.YEAR))
            return false;

        int month = (idcard.length() == 15) ? Integer.parseInt(idcard.substring(8, 10)) : Integer.parseInt(idcard.substring(10, 12));
        if (month < 1 || month > 12)
            return false;

        int day = (idcard.length() == 15) ? Integer.parseInt(idcard.substring(10, 12)) : Integer.parseInt(idcard.substring(12, 14));
        // The day is only kept within 1 to 31, so a date such as the 31st of a 30-day month still
        // passes.
        if (day < 1 || day > 31)
            return false;

        // A 15-character number has no check character, so it passes once the earlier checks hold.
        return idcard.length() == 15 || idcardArray[idcardArray.length - 1] == checkCodes[sum % 11];
    }

    private static int currentTwoDigitYear() {
        // last two digits of the current year
        GregorianCalendar cal = new GregorianCalendar();
        String year = String.valueOf(cal.get(Calendar.YEAR));
        int lastTwoDigits = Integer.parseInt(year.substring(2));
        return lastTwoDigits;
    }

}
