/*
 * Sends the six-digit code, the submit response's data parsed as a long, and whether the session
 * is active to the server. On success it stores the chosen question ids in the session settings
 * and closes the dialog. On failure it shows the server message and keeps the dialog open for
 * another try.
 */
package com.hc.hctrader.module.preferences;

import android.app.Dialog;

import com.lk.base.quote.ConnectionManager;
import com.lk.api.RemoteApiClient;
import com.lk.model.Response;

class SecurityQuestionCodeCheck implements Runnable {
    @Override
    public void run() {
        boolean quick = ConnectionManager.getInstance()
                .getSession().isActive();
        // The pin already matched six digits, so parseInt cannot overflow; leading zeros drop,
        // e.g. "012345" becomes 12345.
        Response<String> result = RemoteApiClient.getInstance()
                .checkCode(Integer.parseInt(pin),
                        Long.parseLong(callback.resultTask.task.data.getData()), quick);
        callback.resultTask.task.activity.appManager.hideProgress();
        if (result.isSuccess()) {
            callback.resultTask.task.activity.appManager.showMessage("密保问题设置成功");
            ConnectionManager.getInstance()
                    .getSession().getSettings().setLevels(callback.resultTask.task.ids);
            dialog.dismiss();
        } else
            callback.resultTask.task.activity.appManager.showMessage(result.getMessage());
    }

    SecurityQuestionCodeCheck(SecurityQuestionCodeCallback callback, final String pin, final Dialog dialog) {
        this.callback = callback;
        this.pin = pin;
        this.dialog = dialog;
    }

    final SecurityQuestionCodeCallback callback;
    final String pin;
    final Dialog dialog;
}
