/*
 * Password change step: the user types a new password twice, it is checked locally, and then the
 * change is sent to SessionManager. Checks run in order: new password empty, confirmation empty,
 * mismatch, same as the stored last login password. The stored password is the firm variant when
 * settings.getType() is 1. PasswordChangeCallback hides progress, clears the stored password on
 * success and calls saveAndNotify. saveAndNotify reports the change to RemoteApiClient, then calls
 * listener.onComplete on the UI thread. Button labels live in fields and are saved with instance
 * state, so setLabels can be called before the view exists.
 */
package com.hc.hctrader.module.accountInit;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.util.AppExitHelper;
import com.lk.api.RemoteApiClient;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.Response;
import com.lk.quote.market.callback.BaseResponseCallback;
import com.lk.trade.order.SessionManager;
import com.lk.jgjtrader.R;

import java.io.IOException;

public class InitPasswordFragment extends InitBaseFragment {

    /**
     * Kept so labels set before onCreateView can be applied in bindViews.
     */
    private String exitText;
    private String confirmText;
    private PasswordChangeListener listener;

    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private Button confirmButton;
    private Button exitButton;

    private final AppSettings settings = AppSettings.getInstance();

    @Override
    public InitBaseFragment setButtonLabels(String leftLabel, String rightLabel) {
        return setLabels(leftLabel, rightLabel);
    }

    public interface PasswordChangeListener {
        void onComplete();

        void onExit();
    }

    public static InitPasswordFragment create() {
        return new InitPasswordFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("EXIT_TEXT_KEY", exitText);
        outState.putString("CONFIRM_TEXT_KEY", confirmText);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved labels are restored only when setLabels has not already set them, so labels from
        // the host win.
        if (savedInstanceState != null && exitText == null) {
            exitText = savedInstanceState.getString("EXIT_TEXT_KEY");
            confirmText = savedInstanceState.getString("CONFIRM_TEXT_KEY");
        }

        View v = inflater.inflate(R.layout.dialog_change_password, container, false);
        bindViews(v);

        return v;
    }

    private void bindViews(View v) {
        newPasswordField = (EditText) v.findViewById(R.id.password_new);
        confirmPasswordField = (EditText) v.findViewById(R.id.password_confirm);
        confirmButton = (Button) v.findViewById(R.id.password_modification_confirm);
        exitButton = (Button) v.findViewById(R.id.password_modification_exit);
        exitButton.setText(exitText);
        confirmButton.setText(confirmText);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitNewPassword();
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the exit button closes the app directly.
                if (listener != null) {
                    listener.onExit();
                } else {
                    AppExitHelper.exit(getActivity(), 0);
                }
            }
        });
        confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // Submits on the keyboard's Done or Send action, or on a hardware Enter press.
                // Only the ACTION_DOWN event counts, so one Enter press does not submit twice.
                // Returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND
                        || keyEvent != null && KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode() && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    submitNewPassword();
                    return true;
                }
                return false;
            }
        });
    }

    private void submitNewPassword() {
        String newPassword = newPasswordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();
        String statedPassword;
        // Type 1 compares against the firm password; any other type uses the plain last login
        // password.
        if (settings.getType() == 1) {
            statedPassword = settings.getLastLoginPasswordFirm();
        } else {
            statedPassword = settings.getLastLoginPassword();
        }
        if (newPassword.isEmpty()) {
            settings.showMessage(getResources().getString(R.string.password_modify_new));
            return;
        }
        if (confirmPassword.isEmpty()) {
            settings.showMessage(getResources().getString(R.string.password_modify_ack));
            return;
        }
        if (!newPassword.equals(confirmPassword)) {
            settings.showMessage(getResources().getString(R.string.password_modify_reinput));
        } else if (newPassword.equals(statedPassword)) {
            settings.showMessage(getResources().getString(R.string.oldpwd_newpwd_same));
        } else {
            // Progress is shown before the request and is hidden either in PasswordChangeCallback
            // or in the IOException handler below.
            settings.showProgress("正在修改密码……", getChildFragmentManager());
            settings.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The old password is read from settings again inside the Runnable, using
                        // the same type rule as above, and is passed with the new password and the
                        // callback.
                        SessionManager.getInstance().queryByCode(new PasswordChangeCallback()
                                , settings.getType() == 1 ? settings.getLastLoginPasswordFirm() : settings.getLastLoginPassword()
                                , newPassword);
                    } catch (final IOException e) {
                        // On IOException the error is shown and progress hidden here, because the
                        // callback will not run.
                        settings.showError(getResources().getString(R.string.password_modify_fail), e);
                        settings.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * The fields are always updated; the buttons are updated only if bindViews has already run.
     */
    public InitPasswordFragment setLabels(String left, String right) {
        exitText = left;
        confirmText = right;
        if (exitButton != null) {
            exitButton.setText(left);
        }
        if (confirmButton != null) {
            confirmButton.setText(right);
        }
        return this;
    }


    private void saveAndNotify() {
        // The activity is captured before the Runnable, and its null check below guards against
        // the fragment having no activity.
        final Activity activity = getActivity();
        settings.execute(new Runnable() {
            @Override
            public void run() {
                // Sends the result of settings.checkSession(activity) to RemoteApiClient.
                RemoteApiClient.getInstance().notifyPasswordChanged(settings.checkSession(activity));
                if (listener != null && activity != null) {
                    // onComplete is posted to the UI thread because the host swaps fragments in
                    // it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete();
                        }
                    });
                }
            }
        });
    }

    public void setListener(PasswordChangeListener listener) {
        this.listener = listener;
    }

    private class PasswordChangeCallback extends BaseResponseCallback {

        @Override
        public void onResponse(Response r) {
            // Progress is hidden first, whatever the outcome.
            settings.hideProgress();
            try {
                if (r.isSuccess()) {
                    settings.showMessage(getResources().getString(R.string.password_modify_success));
                    // Which stored password is cleared depends on whether the session is active,
                    // not on settings.getType().
                    if (ConnectionManager.getInstance().getSession().isActive()) {
                        settings.setLastLoginPassword("");
                    } else {
                        settings.setLastLoginPasswordFirm("");
                    }
                    saveAndNotify();
                } else {
                    // The failure text is followed by the server's own message.
                    settings.showMessage(getString(R.string.password_modify_response)
                            + r.getMessage());
                }
            } catch (Exception e) {
                // Catches any exception thrown while handling the response. For example,
                // getResources throws IllegalStateException once the fragment is detached.
                settings.showError(getResources().getString(R.string.password_modify_unnormal), e);
            }
        }
    }
}
