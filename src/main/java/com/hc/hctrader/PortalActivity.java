/*
 * Runs the login screen with a firm mode (type 1) and a simulation mode (type 0), both kept in the
 * shared AppSettings singleton. initViews reads the saved type and fills the form from that mode's
 * remembered name and password. Tapping either radio reloads the other mode's credentials and,
 * through switchMode, moves the cursor, swaps the background and relabels the login button.
 * attemptLogin saves the form into AppSettings and then runs LoginRetry; success opens
 * NavigationActivity and failure goes through onLoginFailed. Registration returns an Endpoint
 * through onActivityResult, which refills the form.
 */
package com.hc.hctrader;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.core.action.LoginRetry;
import com.hc.hctrader.data.callback.LoadListener;
import com.hc.hctrader.module.custom.DialogHelper;
import com.hc.hctrader.module.register.RegisterNewActivity;
import com.hc.hctrader.module.resetpassword.ResetPasswordNewActivity;
import com.hc.hctrader.util.AppExitHelper;
import com.hc.hctrader.util.HiddenTextTransformation;
import com.lk.jgjtrader.R;
import com.lk.model.Endpoint;

import java.util.Locale;

/**
 * 登录界面，可切换实盘与模拟账户登录。
 */
public class PortalActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Request code for the register screen; onActivityResult only acts on a RESULT_OK reply
     * carrying this code.
     */
    private static final int REQUEST_CODE_REGISTER = 3002;

    private EditText usernameField;
    private EditText passwordField;
    private CheckBox rememberUsernameBox;
    private CheckBox rememberPasswordBox;
    private RadioButton firmRadio;
    private RadioButton simuRadio;
    private Button loginButton;
    private AppSettings session;
    /**
     * True from the start of a login until success or onLoginFailed; while it is set, further
     * login taps are ignored.
     */
    private boolean loggingIn;
    /**
     * Cursor slot, 0 or 1, that the last animation ended in; animateCursor starts the next
     * animation from it.
     */
    private int currentPosition;
    private View cursorView;
    private LinearLayout containerLayout;
    /**
     * Screen width in pixels; each of the two cursor slots is half of it.
     */
    private int screenWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//去除通知栏

        // Registers this activity with the settings for its whole lifetime; onDestroy removes it
        // again.
        com.hc.hctrader.base2.AppSettings.getInstance().addActivity(this);
        session = com.hc.hctrader.base2.AppSettings.getInstance();
        setContentView(R.layout.activity_new_portal);
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Membership in this list follows visibility, since onStart adds and onStop removes,
        // separately from addActivity in onCreate.
        com.hc.hctrader.base2.AppSettings.getInstance().getActivityList().add(this); // 向数组里面添加数据
    }

    @Override
    protected void onStop() {
        super.onStop();
        com.hc.hctrader.base2.AppSettings.getInstance().getActivityList().remove(this); // 从数组里面移除数据
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is kept on only while this activity is in the foreground; onPause clears the
        // flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown order is: close the SessionManager sessions, unregister this activity, then
        // call finishAllActivities on the settings.
        com.lk.trade.order.SessionManager.getInstance().closeAll();
        com.hc.hctrader.base2.AppSettings.getInstance().removeActivity(this);
        session.finishAllActivities();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_REGISTER:
                    // The register screen replies with an Endpoint under the extra key
                    // register_success, from which applyRegisterResult reads the account type,
                    // name and password.
                    Endpoint endpoint = (Endpoint) intent.getExtras().get("register_success");
                    applyRegisterResult(endpoint);
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back only opens the exit confirmation; false is returned for every key and
            // super.onKeyDown is never called.
            AppExitHelper.confirmExit(this);
        }
        return false;
    }

    /**
     * Fills the form after registration. The account type, which the register screen writes into the
     * endpoint's port, selects firm (1) or simulation (0). The endpoint's host goes into the username
     * field and its protocol (the password the server sent) into the password field. The name stays remembered
     * and the password does not.
     */
    private void applyRegisterResult(Endpoint endpoint) {
        session.showMessage("\u6ce8\u518c\u6210\u529f\uff0c\u7528\u6237\u5bc6\u7801\u5df2\u8bbe\u597d\uff0c\u8bf7\u70b9\u51fb\u767b\u5f55\u3002");
        firmRadio.setChecked(endpoint.getPort() == 1);
        simuRadio.setChecked(endpoint.getPort() == 0);
        // A port other than 0 or 1 leaves both radios unchecked and switchMode does nothing, so
        // the screen keeps its previous background and cursor.
        switchMode((short) endpoint.getPort());
        usernameField.setText(endpoint.getHost());
        passwordField.setText(endpoint.getProtocol());
        rememberUsernameBox.setChecked(true);
        rememberPasswordBox.setChecked(false);
    }

    private void animateCursor(int desPosition) {
        // Each slot is half the screen wide; on a 1080-pixel screen, moving from slot 1 to slot 0
        // translates from x=540 to x=0 over 200 ms.
        int start = currentPosition * (screenWidth / 2);
        int end = desPosition * (screenWidth / 2);
        TranslateAnimation animation = new TranslateAnimation(start, end, 0, 0);
        // Fill-after keeps the cursor drawn at the end position, because the animation does not
        // move the view's layout.
        animation.setFillAfter(true);
        animation.setDuration(200);
        cursorView.startAnimation(animation);
        // Saving the slot here makes the next animation start where this one ended.
        currentPosition = desPosition;
    }

    private void initViews() {
        containerLayout = (LinearLayout) findViewById(R.id.layout_container);

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        cursorView = findViewById(R.id.view_cursor);
        ViewGroup.LayoutParams lp = cursorView.getLayoutParams();
        // Sizing the cursor to half the width gives the two slots that animateCursor moves
        // between.
        lp.width = screenWidth / 2;
        cursorView.setLayoutParams(lp);

        rememberUsernameBox = (CheckBox) findViewById(R.id.remember_username);
        rememberPasswordBox = (CheckBox) findViewById(R.id.remember_password);

        usernameField = (EditText) findViewById(R.id.username);
        usernameField.setTransformationMethod(new HiddenTextTransformation());

        passwordField = (EditText) findViewById(R.id.password);
        loginButton = (Button) findViewById(R.id.action_login);

        TextView versionLabel = (TextView) findViewById(R.id.app_versions);
        versionLabel.setText("\u7248\u672c\u53f7: " + session.getPendingSession());
        rememberUsernameBox.setOnClickListener(this);
        rememberPasswordBox.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        firmRadio = (RadioButton) findViewById(R.id.firm);
        firmRadio.setOnClickListener(this);
        simuRadio = (RadioButton) findViewById(R.id.simu);
        simuRadio.setOnClickListener(this);
        // A hidden simulation radio forces the stored type to firm, so a saved simulation type is
        // not restored.
        if (simuRadio.getVisibility() == View.GONE) {
            session.setType((short) 1);
        }
        int mode = session.getType();
        firmRadio.setChecked(mode == 1);
        if (1 == mode) {
            // currentPosition is set to the slot opposite to the one switchMode will pick. Firm
            // sets 1 and then animates to 0, and simulation sets 0 and animates to 1, so the
            // cursor slides into place on first show.
            currentPosition = 1;
            loadFirmCredentials();
        } else {
            currentPosition = 0;
            loadSimuCredentials();
        }
        // Focus goes to the password field unless the username is empty, in which case the
        // username field takes it.
        passwordField.requestFocus();
        if (TextUtils.isEmpty(usernameField.getText())) {
            usernameField.requestFocus();
        }

        findViewById(R.id.register).setOnClickListener(this);
        findViewById(R.id.forget_password).setOnClickListener(this);
    }

    private void setContainerBackground(int modeFirm) {
        // Argument 0 picks bg_portal and anything else back_real; switchMode passes 1 for
        // simulation and 0 for firm, so the argument is not the mode value.
        if (modeFirm == 0) {
            containerLayout.setBackgroundResource(R.drawable.bg_portal);
        } else {
            containerLayout.setBackgroundResource(R.drawable.back_real);
        }
    }

    /**
     * Loads the firm form: switchMode(1) runs first, then the firm remember options decide whether
     * the stored firm name and password or empty strings fill the fields.
     */
    private void loadFirmCredentials() {
        switchMode((short) 1);

        rememberUsernameBox.setChecked(session.getFirmUsernameOption());
        if (rememberUsernameBox.isChecked()) {
            usernameField.setText(session.getLastLoginNameFirm());
            // Puts the caret after the restored name.
            usernameField.setSelection(session.getLastLoginNameFirm().length());
        } else {
            usernameField.setText("");
        }

        rememberPasswordBox.setChecked(session.getFirmPasswordOption());
        if (rememberPasswordBox.isChecked()) {
            passwordField.setText(session.getLastLoginPasswordFirm());
        } else {
            passwordField.setText("");
        }
    }

    /**
     * Maps a mode to cursor slot, background and button text; mode 0 uses slot 1 and mode 1 uses
     * slot 0, and any other value changes nothing.
     */
    private void switchMode(short mode) {
        if (mode == 0) {//模拟
            setContainerBackground(1);
            animateCursor(1);
            loginButton.setText("\u767b \u5f55 \u6a21 \u62df");
        } else if (mode == 1) {//真实
            animateCursor(0);
            setContainerBackground(0);
            loginButton.setText("\u767b \u5f55 \u5b9e \u76d8");
        }
    }

    /**
     * Works like loadFirmCredentials but with switchMode(0) and the non-firm remember options and
     * stored credentials.
     */
    private void loadSimuCredentials() { //初始化 模拟界面数据
        switchMode((short) 0);

        rememberUsernameBox.setChecked(session.getUsernameOption());
        if (rememberUsernameBox.isChecked()) {
            usernameField.setText(session.getLastLoginName());
            usernameField.setSelection(session.getLastLoginName().length());
        } else {
            usernameField.setText("");
        }

        rememberPasswordBox.setChecked(session.getPasswordOption());
        if (rememberPasswordBox.isChecked()) {
            passwordField.setText(session.getLastLoginPassword());
        } else {
            passwordField.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_login:
                attemptLogin();
                break;
            case R.id.simu:
                loadSimuCredentials();
                break;
            case R.id.firm:
                loadFirmCredentials();
                break;
            case R.id.remember_username:
                // The password is only remembered together with the name, so clearing
                // remember-name also clears remember-password.
                if (!rememberUsernameBox.isChecked()) {
                    rememberPasswordBox.setChecked(false);
                }
                break;
            case R.id.remember_password:
                // Only checking the box asks for confirmation. Confirming also turns remember-name
                // on, while the negative button or cancelling the dialog unchecks
                // remember-password again.
                if (rememberPasswordBox.isChecked()) {
                    DialogHelper.showConfirmDialog(this, "",
                            getString(R.string.password_warning),
                            getString(R.string.action_confirm),
                            getString(R.string.action_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    rememberUsernameBox.setChecked(true);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    rememberPasswordBox.setChecked(false);
                                }
                            }, new com.hc.hctrader.module.custom.DialogHelper.DialogCancelCallback() {
                                @Override
                                public void onCancel() {
                                    rememberPasswordBox.setChecked(false);
                                }
                            });
                }
                break;
            case R.id.forget_password:
                Intent resetIntent = new Intent(getApplicationContext(), ResetPasswordNewActivity.class);
                // The reset screen receives the current mode as a short extra: 1 for firm, 0 for
                // simulation.
                resetIntent.putExtra("com.hc.hctrader.util.XTraderConstants.TYPE", firmRadio.isChecked() ? (short) 1 : (short) 0);
                startActivity(resetIntent);
                break;
            case R.id.register:
                Intent intent = new Intent(getApplicationContext(), RegisterNewActivity.class);
                intent.putExtra("com.hc.hctrader.util.XTraderConstants.TYPE", firmRadio.isChecked() ? (short) 1 : (short) 0);
                // Started for a result so that a successful registration comes back through
                // onActivityResult and refills the form.
                startActivityForResult(intent, REQUEST_CODE_REGISTER);
                break;
        }
    }

    public void attemptLogin() {
        // The type is stored before validation, so even an attempt rejected for an empty field
        // changes the saved mode.
        session.setType(firmRadio.isChecked() ? (short) 1 : (short) 0);
        final String username = String.valueOf(usernameField.getText());
        final String password = String.valueOf(passwordField.getText());
        if (username.length() == 0) {
            session.showMessage(getResources().getString(R.string.user_name_request));
        } else if (password.length() == 0) {
            session.showMessage(getResources().getString(R.string.password_request));
        } else if (!loggingIn) {
            loggingIn = true;
            // Status goes to 0 here, to 1 on success and to 2 in onLoginFailed.
            session.notifyStatus(0);
            session.showProgress(getString(R.string.info_checking_update), this);
            try {
                // Credentials and remember options are saved before the server is asked; an
                // IllegalArgumentException ends the attempt through onLoginFailed without calling
                // LoginRetry.
                session.saveLoginInfo(Short.valueOf(firmRadio.isChecked() ? (short) 1 : (short) 0), username, password,
                        rememberUsernameBox.isChecked(), rememberPasswordBox.isChecked());
            } catch (IllegalArgumentException ex) {
                onLoginFailed("\u7528\u6237\u540d\u8f93\u5165\u4e0d\u5408\u6cd5\uff0c\u8bf7\u68c0\u67e5\u540e\u518d\u8bd5");
                return;
            }
            // The last argument is true when the stored type is 0, the simulation mode.
            new LoginRetry().login(this, username, password, new LoadListener() {
                @Override
                public void onSuccess(Object result) {
                    Intent i = new Intent(PortalActivity.this, NavigationActivity.class);
                    startActivity(i);
                    session.notifyStatus(1);
                    // The name is read from the field again here, before the fields are cleared
                    // below.
                    session.showMessage(String.valueOf(usernameField.getText()).toUpperCase(Locale.US) + getString(R.string.info_login_succeeded));
                    session.hideProgress();
                    // Without remember-name both fields are cleared; with remember-name but
                    // without remember-password only the password is cleared.
                    if (!rememberUsernameBox.isChecked()) {
                        usernameField.setText("");
                        passwordField.setText("");
                    } else if (!rememberPasswordBox.isChecked()) {
                        passwordField.setText("");
                    }
                    loggingIn = false;
                    // Enables auto-login, which WelcomeActivity checks on the next launch to log
                    // in with the stored credentials.
                    session.setAutoLogin(true);
                }

                @Override
                public void onError(String message, Exception e) {
                    onLoginFailed(message);
                }
            }, session.getType() == 0);
        }
    }

    /**
     * Shared by the save failure in attemptLogin and by LoginRetry errors: it sets status 2, hides
     * the progress, closes the sessions and clears loggingIn so the user can try again.
     */
    private void onLoginFailed(String message) {
        session.notifyStatus(2);
        session.showMessage(message);
        session.hideProgress();
        com.lk.trade.order.SessionManager.getInstance().closeAll();
        loggingIn = false;
    }
}
