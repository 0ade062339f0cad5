/*
 * Immutable holder for one boolean, set only by the constructor.
 */
package com.hc.values;

/**
 * 布尔类型变量包装类
 */
public class BooleanValue {
	private boolean flag ;

	/**
	 * 布尔类型变量的值
	 */
	public boolean getFlag() {
		return flag;
	}

	/**
	 * 布尔类型变量的值
	 */
	public BooleanValue(boolean flag) {
		this.flag = flag;
	}
}
