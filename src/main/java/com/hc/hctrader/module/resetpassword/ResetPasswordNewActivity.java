/*
 * Runs a password-reset screen for two account types picked on a radio group: type 1 (实盘) needs
 * phone, SMS code, username and sometimes security-question answers, while type 0 (模拟) needs only
 * phone and code. The type is kept as an extra on the activity's own Intent, so getType and
 * setType read and write it there. Network calls run through settings.execute off the UI thread,
 * and their results come back through handler. Sending a code starts a countdown and returns
 * question IDs, which loadQuestions turns into SecurityQuestionItem rows. Every text or answer
 * change reruns validateInput to enable the buttons, and an SMS receiver fills in the code.
 */
package com.hc.hctrader.module.resetpassword;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.custom.DialogHelper;
import com.hc.hctrader.util.HiddenTextTransformation;
import com.lk.api.RemoteApiClient;
import com.lk.model.Identifier;
import com.lk.model.Response;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResetPasswordNewActivity extends FragmentActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, SecurityQuestionItem.OnAnswerChangedListener {
    private RadioGroup radioGroup;// 模拟实盘切换按钮
    private View groupUsername;// 用户名主容器
    private ViewGroup groupSecurityQuestion; // 安全问题组
    private EditText etUsername;
    private EditText etCellPhone;
    private EditText etVerificationCode;
    private ImageView ivQuestion1;
    private ImageView ivQuestion2;
    private ImageView ivQuestion3;

    private View resetButton;
    private TextView sendValidation;
    /**
     * Seconds left before another code may be requested; the send button is only enabled at 0 or
     * below, and the ticker leaves it at -1 after its last run.
     */
    private int countdown;

    private AppSettings settings;
    private Handler handler;
    /**
     * Tab index the cursor currently sits under (0 = firm, 1 = simu), used as the start point of
     * the next slide.
     */
    private int cursorPosition;
    private int screenWidth;
    private View cursorView;

    private boolean phoneValid = false; //电话是否有效
    /**
     * Set only after a successful fetch, so a failed fetch is retried on the next send.
     */
    private boolean questionsLoaded = false;
    /**
     * Also false when the user switched type while the request ran, and cleared by every tab
     * switch.
     */
    private boolean verifyOk = false;//验证码是否发送成功

    /**
     * Questions whose sequence is in the IDs returned with the code; SecurityQuestionItem writes
     * each answer into its entry's code, and submitReset sends these entries.
     */
    private List<Identifier> securityQuestions = new ArrayList<>();
    /**
     * One row per entry of securityQuestions, in the same order; validateInput checks all of them.
     */
    private List<SecurityQuestionItem> questionItems = new ArrayList<>();
    private SMSBroadcastReceiver smsReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_reset_password_new);
        settings = AppSettings.getInstance();
        handler = new Handler();

        findViews();
        setupViews();
        registerSmsReceiver();
    }

    /**
     * Slides the cursor by half-screen steps; with a 1080-pixel width, going from tab 0 to tab 1
     * animates x from 0 to 540.
     */
    private void moveCursor(int position) {
        int one = screenWidth / 2;
        TranslateAnimation animation = new TranslateAnimation(one * cursorPosition, one * position, 0, 0);
        // Keeps the cursor at the end position, because the view itself is never moved.
        animation.setFillAfter(true);
        animation.setDuration(200);
        cursorView.startAnimation(animation);
        cursorPosition = position;
    }

    private void setupViews() {
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        cursorView = findViewById(R.id.view_cursor);
        ViewGroup.LayoutParams params = cursorView.getLayoutParams();
        params.width = screenWidth / 2;
        cursorView.setLayoutParams(params);

        findViewById(R.id.img_back).setOnClickListener(this);
        radioGroup.setOnCheckedChangeListener(this);
        // The listener is attached first, so if this call changes the checked button,
        // onCheckedChanged runs and sets up the username group for the starting type.
        radioGroup.check(getType() == 1 ? R.id.firm : R.id.simu);
        if (getType() == 1) {
            moveCursor(0);
        } else {
            moveCursor(1);
        }
        TextWatcher watcher = new ValidationWatcher();
        etUsername.addTextChangedListener(watcher);
        etUsername.setTransformationMethod(new HiddenTextTransformation());
        etCellPhone.addTextChangedListener(watcher);
        etVerificationCode.addTextChangedListener(watcher);
        sendValidation.setOnClickListener(this);
        resetButton.setOnClickListener(this);
    }

    private void findViews() {
        radioGroup = (RadioGroup) findViewById(R.id.rg);
        groupUsername = findViewById(R.id.group_username);
        groupSecurityQuestion = (ViewGroup) findViewById(R.id.group_security_question);
        etUsername = (EditText) findViewById(R.id.et_username);
        etCellPhone = (EditText) findViewById(R.id.et_cell_phone_number);
        etVerificationCode = (EditText) findViewById(R.id.et_verification_code);
        ivQuestion1 = (ImageView) findViewById(R.id.iv_question1);
        ivQuestion2 = (ImageView) findViewById(R.id.iv_question2);
        ivQuestion3 = (ImageView) findViewById(R.id.iv_question3);
        resetButton = findViewById(R.id.reset);

        sendValidation = (TextView) findViewById(R.id.send_validation);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.send_validation:
                sendVerificationCode();
                break;
            case R.id.reset:
                // Revalidated here because the click can come before the latest text change has
                // been checked.
                if (validateInput()) {
                    submitReset();
                }
                break;
        }
    }

    private void submitReset() {
        settings.execute(new Runnable() {
            private Response<String> response;

            @Override
            public void run() {
                settings.showProgress("正在发送请求...", ResetPasswordNewActivity.this);

                // Answers are sent only when the question group is on screen; otherwise null goes
                // to the server.
                ArrayList<Identifier> answers = groupSecurityQuestion.isShown() ? new ArrayList<>(securityQuestions) : null;

                // The phone has already matched 11 digits in validateInput, so it parses into a
                // long; the last argument is true for the simulated type.
                response = RemoteApiClient.getInstance().resetPassword(Long.parseLong(etCellPhone.getText().toString()),
                        etVerificationCode.getText().toString(), answers, getType() == 0);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        settings.hideProgress();
                        String title;
                        String message;
                        if (response.isSuccess()) {
                            title = "密码重置成功";
                            message = "您的新密码，稍后会以短信方式发送到您的注册手机上，请注意查收。";
                        } else {
                            title = "密码重置失败";
                            message = response.getMessage();
                        }
                        DialogHelper.showMessageDialog(ResetPasswordNewActivity.this, title, message, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The screen closes only after a successful reset, so the user can
                                // correct input and retry after a failure.
                                if (response.isSuccess()) {
                                    finish();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    private void sendVerificationCode() {
        // Disabled at once so a second tap cannot send again; the countdown ticker or
        // validateInput turns it back on.
        sendValidation.setEnabled(false);
        settings.execute(new Runnable() {
            Response<List<Integer>> result;

            @Override
            public void run() {
                final short type;
                String username;
                // This string literal is the same lock object as the one in onCheckedChanged, so a
                // tab switch never runs while the countdown starts or the result is applied.
                synchronized ("com.hc.hctrader.util.XTraderConstants.TYPE") {

                    countdown = 60;
                    // The ticker runs at once and then every second: it shows 60, 59 … 1, and on
                    // the run where countdown is 0 it restores the label, enables the button only
                    // if the phone is valid, and stops reposting.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (countdown <= 0) {
                                sendValidation.setText("获取验证码");
                                sendValidation.setEnabled(phoneValid);
                            } else {
                                sendValidation.setText("重新获取 " + countdown);
                                handler.postDelayed(this, 1000);
                            }
                            // Decremented after the display, so the value shown is the one the
                            // button waits on.
                            countdown--;
                        }
                    }, 0);

                    // Type and username are captured under the lock, so the request and the later
                    // check both use the type chosen when the code was sent.
                    type = getType();
                    username = type == 1 ? etUsername.getText().toString() : null;
                }
                // The network call is outside the lock, so a tab switch is not held up while it
                // waits.
                result = RemoteApiClient.getInstance().fetchVerificationIds(Long.parseLong(etCellPhone.getText().toString()), username);
                synchronized ("com.hc.hctrader.util.XTraderConstants.TYPE") {
                    // A code sent for a type the user has since left does not count.
                    verifyOk = result.isSuccess() && type == getType();

                    if (!result.isSuccess()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // message format: "<text>%<elapsed seconds>"
                                String[] ss = result.getMessage().split("%");
                                DialogHelper.showMessageDialog(ResetPasswordNewActivity.this, "验证码发送失败", ss[0].trim(), null);
                                if (ss.length > 1 && !TextUtils.isEmpty(ss[1])) {
                                    // The remaining wait comes from the server's elapsed seconds;
                                    // for "…%15" the countdown resumes at 45, and without that
                                    // part it drops to 0 so the next tick frees the button.
                                    countdown = 60 - Integer.parseInt(ss[1].trim());
                                } else {
                                    countdown = 0;
                                }
                            }
                        });
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Questions are shown only for type 1 with a successful, non-empty ID
                            // list; in every other case the group is hidden.
                            showQuestions(getType() == 1 && result.isSuccess() && result.getData() != null && result.getData().size() > 0, result.getData());
                        }
                    });
                }

            }
        });
    }

    private void showQuestions(boolean visiable, List<Integer> questionIds) {
        if (!visiable) {
            groupSecurityQuestion.setVisibility(View.GONE);
        } else {
            groupSecurityQuestion.setVisibility(View.VISIBLE);
            loadQuestions(questionIds);
        }
    }

    private void loadQuestions(final List<Integer> questionIds) {
        // Once a fetch succeeds, later calls do nothing, so the list keeps the IDs filtered on
        // that first load.
        if (!questionsLoaded) {
            settings.execute(new Runnable() {
                @Override
                public void run() {
                    Response<List<Identifier>> result = RemoteApiClient.getInstance().getSecurityQuestions();
                    if (result.isSuccess()) {
                        questionsLoaded = true;
                        securityQuestions.clear();
                        for (Identifier i : result.getData()) {
                            if (questionIds.contains(i.getSequence())) {
                                securityQuestions.add(i);
                            }
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshQuestions();
                            }
                        });
                    } else {
                        settings.showMessage(result.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the rows from scratch, so questionItems and the views always match the current
     * securityQuestions.
     */
    private void refreshQuestions() {
        questionItems.clear();
        groupSecurityQuestion.removeAllViews();
        for (Identifier i : securityQuestions) {
            SecurityQuestionItem item = new SecurityQuestionItem(i, groupSecurityQuestion, this);
            groupSecurityQuestion.addView(item.getItemView());
            questionItems.add(item);
        }
    }

    /**
     * 1: 实盘, 0: 模拟
     */
    public short getType() {
        // Defaults to 0 (simulated) when the Intent has no type extra.
        return getIntent().getShortExtra("com.hc.hctrader.util.XTraderConstants.TYPE", (short) 0);
    }

    private void setType(short type) {
        getIntent().putExtra("com.hc.hctrader.util.XTraderConstants.TYPE", type);
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        synchronized ("com.hc.hctrader.util.XTraderConstants.TYPE") {
            // Dropping verifyOk and the code means a code sent for the other type can never enable
            // reset.
            verifyOk = false;
            etVerificationCode.setText("");
            switch (checkedId) {
                case R.id.firm:
                    moveCursor(0);
                    setType((short) 1);
                    groupUsername.setVisibility(View.VISIBLE);
                    validateInput();
                    break;
                case R.id.simu:
                    moveCursor(1);
                    setType((short) 0);
                    groupUsername.setVisibility(View.GONE);
                    // The simulated type never uses questions, so they are hidden along with the
                    // username.
                    groupSecurityQuestion.setVisibility(View.GONE);
                    validateInput();
                    break;
            }
        }
    }

    private boolean validateInput() {
        // Username must be 1–10 word characters; it only counts for type 1.
        boolean usernameValid = etUsername.getText().toString().matches("[\\d\\w]{1,10}");
        // Phone must be 11 digits starting with 1, e.g. 13800000000.
        phoneValid = etCellPhone.getText().toString().matches("^[1][0-9]{10}$");
        // The send button stays off while a countdown is running, even for a valid phone.
        sendValidation.setEnabled(phoneValid && countdown <= 0);
        boolean verifycodeValid = etVerificationCode.getText().toString().matches("\\d{6}");

        boolean answersValid = true;
        for (SecurityQuestionItem i : questionItems) {
            answersValid &= i.isAnswerValid();
        }

        boolean simu = getType() == 0;
        // A hidden group means no answers are needed; with no rows, answersValid stays true.
        boolean answerValid = !groupSecurityQuestion.isShown() || answersValid;
        // Reads as simu || (usernameValid && answerValid), because && binds tighter than ||.
        boolean usernameContainerValid = simu || usernameValid && answerValid;
        boolean all = phoneValid && verifycodeValid && usernameContainerValid;
        // The return value leaves out verifyOk, so onClick checks only the input, while the button
        // also needs a code sent for the current type.
        resetButton.setEnabled(verifyOk && all); //验证码已发送成功，以及参数合法就启用重置业务
        return all;
    }

    @Override
    public void onAnswerChanged() {
        validateInput();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
    }

    /**
     * Called once from onCreate; onDestroy unregisters the same instance.
     */
    private void registerSmsReceiver() {
        if (smsReceiver == null) {
            smsReceiver = new SMSBroadcastReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(smsReceiver, filter);
    }

    /**
     * 用于验证码自动填充的短信接收
     */
    public class SMSBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The SMS broadcast carries its raw PDUs under "pdus"; the bodies are joined so a code
            // split across a multi-part message is still found.
            Object[] pdus = (Object[]) intent.getExtras().get("pdus");
            StringBuilder sb = new StringBuilder();
            for (Object pdu : pdus) {
                SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
                sb.append(sms.getMessageBody());
            }
            // Takes the first six-digit run with a non-word character on each side, e.g.
            // "码:123456," yields 123456; a code at the very start or end of the text is not
            // matched.
            Matcher matcher = Pattern.compile("\\W(\\d{6})\\W").matcher(sb.toString());
            if (matcher.find()) {
                if (etVerificationCode != null) {
                    // Setting the text fires ValidationWatcher, so the reset button updates right
                    // away.
                    etVerificationCode.setText(matcher.group(1));
                    etVerificationCode.setSelection(etVerificationCode.getText().length());
                }
            }
        }
    }

    /**
     * One instance is shared by the username, phone and code fields; any change reruns the whole
     * validation.
     */
    private class ValidationWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            validateInput();
        }
    }
}
