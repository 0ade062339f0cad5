/*
 * Handles the confirm press of the verification-code dialog. An empty entry, or anything but
 * exactly six digits, only shows a message and leaves the dialog open. Six digits show progress
 * and run SecurityQuestionCodeCheck with the code and the dialog.
 */
package com.hc.hctrader.module.preferences;

import android.app.Dialog;
import android.text.TextUtils;

import com.hc.hctrader.module.custom.DialogHelper;

class SecurityQuestionCodeCallback implements DialogHelper.InputCallback<String> {
    @Override
    public void onClick(final Dialog dialog, final String pin) {

        if (TextUtils.isEmpty(pin)) {
            this.resultTask.task.activity.appManager.showMessage("请输入验证码");
        } else if (pin.matches("\\d{6}")) {
            this.resultTask.task.activity.appManager.showProgress("正在设置密保……", this.resultTask.task.activity);
            this.resultTask.task.activity.appManager.execute(new SecurityQuestionCodeCheck(this, pin, dialog));
        } else
            this.resultTask.task.activity.appManager.showMessage("请输入6位数字验证码!");
    }

    SecurityQuestionCodeCallback(SecurityQuestionSubmitResult resultTask) {
        this.resultTask = resultTask;
    }

    final SecurityQuestionSubmitResult resultTask;
}
