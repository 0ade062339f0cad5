/*
 * Turns the outcome of a report request into a success or failure signal for an optional
 * ReportCallback, without reading the response body. On error the callback fires first, then the
 * message and exception are shown through the app settings singleton.
 */
package com.hc.hctrader.handler;

import com.hc.hctrader.base2.AppSettings;
import com.lk.base.quote.Response;
import com.lk.quote.market.callback.AbstractProcessingCallback;

public class ReportQueryTask extends AbstractProcessingCallback {
    private ReportCallback callback;

    public ReportQueryTask(ReportCallback callback) {
        super("报单异常");
        this.callback = callback;
    }

    @Override
    public void processData(Response response) throws Exception {
        if (callback != null) callback.onSuccess();
    }

    @Override
    public void onError(String message, Exception error) {
        if (callback != null) callback.onFailure();
        AppSettings.getInstance().showError(message, error);
    }

    public interface ReportCallback {
        void onFailure();
        void onSuccess();
    }
}
