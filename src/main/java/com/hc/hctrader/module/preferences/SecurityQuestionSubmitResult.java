/*
 * Runs on the activity's handler after the submit request and hides the progress indicator. A
 * successful response with non-empty data opens the verification-code dialog. Any other response
 * goes straight to the activity's result dialog.
 */
package com.hc.hctrader.module.preferences;

import android.text.TextUtils;

import com.hc.hctrader.module.custom.DialogHelper;

class SecurityQuestionSubmitResult implements Runnable {

    @Override
    public void run() {
        this.task.activity.appManager.hideProgress();

        // A non-empty result means a verification code was sent and must be confirmed
        if (this.task.data.isSuccess() && !TextUtils.isEmpty(this.task.data.getData())) {

            DialogHelper.showInputDialog(this.task.activity, "验证码已发送到注册手机号,请输入验证码确认修改",
                    new SecurityQuestionCodeCallback(this));
        } else
            SecurityQuestionActivity.deliverSubmitResult(this.task.activity, this.task.data);

    }

    SecurityQuestionSubmitResult(SecurityQuestionSubmitTask task) {
        this.task = task;
    }

    final SecurityQuestionSubmitTask task;
}
