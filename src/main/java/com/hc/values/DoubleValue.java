/*
 * Immutable holder for one double, set only by the constructor.
 */
package com.hc.values;

/**
 * Double类型变量包装类
 */
public class DoubleValue {
	private double value ;

	/**
	 * double类型变量的值
	 */
	public double getValue() {
		return value;
	}

	/**
	 * double类型变量的值
	 */
	public DoubleValue(double value) {
		this.value = value;
	}
}
