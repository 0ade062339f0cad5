package com.hc.values;

/**
 * 占位类
 */
public class Placeholder {
}
