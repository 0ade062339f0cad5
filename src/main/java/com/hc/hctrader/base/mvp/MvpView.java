/*
 * View contract: message display plus showing and hiding a loading indicator.
 */
package com.hc.hctrader.base.mvp;

public interface MvpView {

    void showMessage(String msg);

    void showLoading();

    void hideLoading();
}
