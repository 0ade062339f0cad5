// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), a payment service that can't be had here.
// It takes every page the Alipay gateway opens as an order and answers it unpaid: h5Pay gives the
// result code "4000" (payment failed) and no page to go on to.
package com.alipay.sdk.app;

import android.app.Activity;

import com.alipay.sdk.j.a_2;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /** The order held by an Alipay pay page: here the page's URL itself (empty for no URL). */
    public String fetchOrderInfoFromH5PayUrl(String url) {
        return url == null ? "" : url;
    }

    /** Pays the order: never paid here. */
    public a_2 h5Pay(String orderInfo, boolean showLoading) {
        return new a_2("", "4000");
    }
}
