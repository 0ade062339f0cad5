/*
 * Callback pair a caller implements to react when the user confirms or cancels.
 */
package com.hc.hctrader.module.query;

public interface ActionCallbacks {

	/**
	 * 确定时调用
	 */
	void onConfirm();
	
	/**
	 * 取消时调用
	 */
	void onCancel();

}
