/*
 * Null guard that throws NullPointerException for null and otherwise returns its argument, so it
 * can be used inline.
 */
package com.hc.hctrader.util;

/**
 * 基础对象的相关帮助类。
 */
public class ObjectUtils {

    public static <T> T requireNonNull(T obj) {
        if (obj == null) throw new NullPointerException();
        return obj;
    }
}
