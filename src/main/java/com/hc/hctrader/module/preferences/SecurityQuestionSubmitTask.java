/*
 * Attaches each typed answer to its chosen question, records the three sequences in ids, and sends
 * the list with the session user id to the server. The response is kept in data, and the task is
 * posted to SecurityQuestionSubmitResult. The result, code callback and code check later read data
 * and ids from this same object.
 */
package com.hc.hctrader.module.preferences;

import com.lk.api.RemoteApiClient;
import com.lk.model.Identifier;
import com.lk.model.Response;

import java.util.ArrayList;
import java.util.List;

class SecurityQuestionSubmitTask implements Runnable {

    Response<String> data;
    int[] ids;

    @Override
    public void run() {
        activity.appManager.showProgress("正在发送请求...", this.activity);
        List<Identifier> list = new ArrayList<>();
        Identifier id;
        // Runs only after validateInputs passed, so each spinner has a selected item.
        id = (Identifier) this.activity.spinnerQuestion1.getSelectedItem();
        // setCode changes the fetched Identifier that the adapters share, not a copy.
        id.setCode(this.activity.editAnswer1.getText().toString());
        list.add(id);
        id = (Identifier) this.activity.spinnerQuestion2.getSelectedItem();
        id.setCode(this.activity.editAnswer2.getText().toString());
        list.add(id);
        id = (Identifier) this.activity.spinnerQuestion3.getSelectedItem();
        id.setCode(this.activity.editAnswer3.getText().toString());
        list.add(id);
        ids = new int[]{list.get(0).getSequence(), list.get(1).getSequence(), list.get(2).getSequence()};
        data = RemoteApiClient.getInstance().setSecurityQuestions(this.activity.appManager.checkSession(this.activity).getUserId(), list);
        this.activity.handler.post(new SecurityQuestionSubmitResult(this));
    }

    SecurityQuestionSubmitTask(SecurityQuestionActivity activity) {
        this.activity = activity;
    }

    final SecurityQuestionActivity activity;
}
