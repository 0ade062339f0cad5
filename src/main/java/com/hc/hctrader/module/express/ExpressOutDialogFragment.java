/*
 * Runs a two-step withdrawal confirmation dialog. showDialog packs the amount, comment, agreement
 * number and gateway into the fragment arguments, and onCreate copies them into fields. The view
 * has a code field, a send-code button and a confirm button. Sending hands confirmAmount to
 * AppSettings.execute so a verification code is texted, while a 60-second countdown locks the send
 * button. Typing exactly six characters enables confirm, which submits the code with queryRefund
 * and closes the dialog on the reply. The countdown field and the confirm button's enabled state
 * are shared by the text watcher, the timer runnable and the request callbacks.
 */
package com.hc.hctrader.module.express;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.hc.hctrader.base2.AppSettings;
import com.lk.api.ClientException;
import com.lk.api.RemoteApiClient;
import com.lk.api.ServiceException;
import com.lk.jgjtrader.R;

import java.io.IOException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

public class ExpressOutDialogFragment extends DialogFragment implements View.OnClickListener {

    private EditText codeEdit;
    private Button confirmButton;
    private String agreementNo;
    private String gateway;
    private double price;
    private String comment;
    private Button sendCodeButton;
    /**
     * Seconds left on the resend lock. startCountdown sets it to 60, and the posted timer runnable
     * lowers it by one on each tick.
     */
    private int countdown;
    /**
     * Shared AppSettings instance, used here for messages, session lookup and running the network
     * calls through execute.
     */
    private AppSettings toaster = AppSettings.getInstance();

    /**
     * Every parameter goes into the argument bundle, so the values survive fragment recreation and
     * reach onCreate; the fee is stored under "last_price". The dialog is shown with an empty tag.
     */
    public static void showDialog(FragmentManager fm, double price,double fee, String comment, String agreementNo,String gateway) {
        ExpressOutDialogFragment dialogFragment = new ExpressOutDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putDouble("price",price);
        bundle.putDouble("last_price", fee);
        bundle.putString("comment",comment);
        bundle.putString("agreement_no",agreementNo);
        bundle.putString("gateway",gateway);
        dialogFragment.setArguments(bundle);
        dialogFragment.show(fm, "");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches cannot close the dialog, so it ends only through the
        // cancel button or a confirm result.
        setCancelable(false);
        if (getArguments()!= null){
            this.price = getArguments().getDouble("price");
            getArguments().getDouble("last_price");
            this.comment = getArguments().getString("comment");
            this.agreementNo = getArguments().getString("agreement_no");
            this.gateway = getArguments().getString("gateway");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Removes the title bar before inflation. getDialog() is null when the fragment is not
        // shown as a dialog, hence the check.
        if (getDialog()!= null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View layout = inflater.inflate(R.layout.fragment_dialog_express_out,container,false);
        bindViews(layout);
        // Starts the lock at once, so the send button begins disabled and becomes usable only when
        // the countdown reaches zero.
        startCountdown();
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Sizes the window to 90% of the screen width with wrap-content height, e.g. 1080 px
            // wide gives 972 px. This runs in onStart, after the dialog window exists.
            dialog.getWindow().setLayout((int) (dm.widthPixels * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_send_message:
                sendCode();
                break;
            case R.id.btn_confirm:
                confirmCode();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

    private void bindViews(View layout) {
        codeEdit = (EditText) layout.findViewById(R.id.etv_code);
        codeEdit.addTextChangedListener(new CodeTextWatcher());
        sendCodeButton = (Button) layout.findViewById(R.id.btn_send_message);
        sendCodeButton.setOnClickListener(this);
        confirmButton = (Button) layout.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
        // Confirm stays disabled until CodeTextWatcher sees a six-character code.
        confirmButton.setEnabled(false);
        Button cancelButton = (Button) layout.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
    }

    private void sendCode(){
        // The button is relocked before the request starts, so further taps are blocked for the
        // next 60 seconds.
        startCountdown();
        toaster.execute(new Runnable() {
            @Override
            public void run() {
                RemoteApiClient apiClient = RemoteApiClient.getInstance();
                try {
                    // price is sent through String.valueOf, so 100.5 becomes "100.5" and 100
                    // becomes "100.0"; the currency is fixed to "CNY".
                    String result = apiClient.confirmAmount(toaster.checkSession(getActivity()),String.valueOf(ExpressOutDialogFragment.this.price),ExpressOutDialogFragment.this.comment,"CNY",ExpressOutDialogFragment.this.agreementNo,ExpressOutDialogFragment.this.gateway);
                    // Only the exact reply "ok" produces the code-sent message; any other result
                    // is silent.
                    if (result!= null && "ok".equals(result)){
                        toaster.showMessage("系统已经给注册手机号发送了一条验证码，请输入验证码完成出金!");
                    }
                } catch (ConnectTimeoutException e) {
                    toaster.showMessage("操作超时， 请稍后再试");
                    Log.e(getClass().toString(),"出金错误：",e);
                } catch (IOException | JSONException | ServiceException e) {
                    toaster.showMessage(e.getMessage());
                    Log.e(getClass().toString(), "出金第一步错误：", e);
                }
            }
        });
    }

    /**
     * Each tick shows "重新获取" plus the remaining seconds and reposts itself after 1000 ms. Trace
     * from 60: the label reads 60 at once and 1 after 59 s; at 60 s countdown is 0, so the button
     * is re-enabled and relabelled.
     */
    private void startCountdown() {
        sendCodeButton.setEnabled(false);
        countdown =60;
        // A zero delay runs the first tick on the next pass of the view's message queue, which
        // keeps every label change on the UI thread.
        sendCodeButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (countdown <=0){
                    sendCodeButton.setEnabled(true);
                    sendCodeButton.setText("获取验证码");
                    sendCodeButton.removeCallbacks(this);
                }else{
                    sendCodeButton.setEnabled(false);
                    sendCodeButton.setText("重新获取"+countdown);
                    sendCodeButton.postDelayed(this,1000);
                }
                // The decrement runs after both branches, so countdown ends at -1 after the final
                // tick.
                countdown--;
            }
        },0);
    }

    private void confirmCode(){
        toaster.execute(new Runnable() {
            @Override
            public void run() {
                RemoteApiClient apiClient = RemoteApiClient.getInstance();
                try {
                    // Submits the entered code. On success the server's reply is shown as-is and
                    // the dialog closes, posted through confirmButton to run on the UI thread.
                    final String result = apiClient.queryRefund(toaster.checkSession(getContext()),codeEdit.getText().toString());
                    confirmButton.post(new Runnable() {
                        @Override
                        public void run() {
                            toaster.showMessage(result);
                            dismiss();
                        }
                    });
                } catch (ClientException e) {
                    toaster.showMessage(e.getMessage());
                    confirmButton.post(new Runnable() {
                        @Override
                        public void run() {
                            codeEdit.setText("");
                            confirmButton.setEnabled(false);
                        }
                    });
                }catch (Exception e){
                    toaster.showMessage(e.getMessage());
                    Log.e(getClass().toString(),"出金第二步错误：",e);
                    dismiss();
                }
            }
        });

    }

    private class CodeTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only exactly six characters enable confirm; five, or a pasted seven-character
            // string, disable it. The content itself is not checked.
            if (s.length() == 6){
                confirmButton.setEnabled(true);
            }else {
                confirmButton.setEnabled(false);
            }
        }
    }

}
