/*
 * Receives either a result of type T or a cancellation; it is Serializable.
 */
package com.hc.hctrader.module.general;

import java.io.Serializable;

/**
 * 回调接口
 */
public interface Callback<T> extends Serializable {
    void onResult(T result);
    void onCancel();

}
