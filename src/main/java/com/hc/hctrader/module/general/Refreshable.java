/*
 * A single-method contract for anything whose shown data can be reloaded on demand.
 */
package com.hc.hctrader.module.general;

/**
 * 刷新功能接口
 */
public interface Refreshable {
    void refresh();
}
