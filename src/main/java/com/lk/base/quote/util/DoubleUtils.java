/*
 * Static helpers that round amounts to two decimals and give doubles a total order.
 */
package com.lk.base.quote.util;

public class DoubleUtils {

    public static double roundHalfUp(double value) {
        double roundBase = 0.005;
        // Adds 0.005 before Math.round: 1.234 becomes 123.4 + 0.005 = 123.405, which rounds to
        // 123, so the method returns 1.23.
        double tempAmt = value * 100 + roundBase;
        double max = Math.round(tempAmt);
        double min = max / 100d;

        return min;
    }

    public static double floorToCents(double amt) {
        double max = Math.floor(amt * 100d);
        double min = max / 100d;
        return min;
    }

    public static int compareDoubles(double a, double b) {
        int result = 1;

        if (a > b) {
            result = 1;
        } else if (b > a) {
            result = -1;
        } else if (a == b && 0.0d != a) {
            result = 0;
        } else if (Double.isNaN(a)) {
            if (Double.isNaN(b)) {
                result = 0;
            } else {
                result = 1;
            }
        } else if (Double.isNaN(b)) {
            result = -1;
        } else {
            // Only equal zeros reach this branch. The sign bit shifted down gives -1 for -0.0 and
            // 0 for 0.0, so -0.0 sorts below 0.0.
            long bitsofA = Double.doubleToRawLongBits(a) >> 63;
            long bitsofB = Double.doubleToRawLongBits(b) >> 63;
            result = (int) (bitsofA - bitsofB);
        }
        return result;
    }

}
