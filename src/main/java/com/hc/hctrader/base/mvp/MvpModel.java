/*
 * Marker type for models handed to presenters by MVP fragments.
 */
package com.hc.hctrader.base.mvp;

public interface MvpModel {
}
