/*
 * Collects the old password and a new one typed twice, checks them in order, and sends the change
 * through SessionManager. PasswordChangeCallback handles the reply. onCreate binds the three
 * inputs and the confirm button, then initPage builds a custom action bar whose back button routes
 * to this activity's onClick. On success the saved login password for the current session kind is
 * cleared, and dismissing the confirmation dialog leads to relogin.
 */
package com.hc.hctrader.module.preferences;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.hc.hctrader.BaseActivity;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.custom.DialogHelper;
import com.hc.hctrader.util.AppExitHelper;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.Response;
import com.lk.quote.market.callback.BaseResponseCallback;
import com.lk.trade.order.SessionManager;
import com.lk.jgjtrader.R;

import java.io.IOException;

// 修改密码
public class PasswordModificationActivity extends BaseActivity
        implements OnClickListener {

    // 新密码
    EditText newPasswordInput;
    // 旧密码
    EditText oldPasswordInput;
    // 密码确认
    EditText confirmPasswordInput;
    // 确认修改
    Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_modification);

        newPasswordInput = (EditText) findViewById(R.id.password_new);
        oldPasswordInput = (EditText) findViewById(R.id.password_old);
        confirmPasswordInput = (EditText) findViewById(R.id.password_confirm);
        confirmButton = (Button) findViewById(R.id.password_modification_confirm);

        // The confirm button gets its own listener because this activity's onClick only handles
        // the action-bar back button.
        confirmButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                submitPasswordChange();
            }
        });

        initPage();
    }

    @Override
    protected void initPage() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        // The findViewById calls below look for the back button, search icon and title inside this
        // custom view, so setCustomView must come first.
        actionBar.setCustomView(R.layout.actionbar_query);
        ImageButton actionBar_back = (ImageButton) findViewById(R.id.actionbar_settlement_back);
        // 绑定事件监听
        actionBar_back.setOnClickListener(this);
        ImageButton actionBar_confirmation = (ImageButton) findViewById(R.id.actionbar_query_icon_search);
        // The shared action-bar layout carries a search icon that this screen does not use, so it
        // is hidden.
        actionBar_confirmation.setVisibility(View.GONE);
        TextView actionBar_title = (TextView) findViewById(R.id.actionbar_query_title_text);
        actionBar_title.setText(getResources().getString(R.string.setting_password));
    }

    /**
     * 提交修改密码
     */
    private void submitPasswordChange() {
        // Checks run in a fixed order: old, new, confirm, then match. The first failure shows its
        // message and returns, so an empty old password with the other fields filled reports only
        // the old one. Text is not trimmed, so a value of spaces passes the empty checks.
        final String newPassword = newPasswordInput.getText().toString();
        final String oldPassword = oldPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        if (oldPassword.isEmpty()) {
            appManager.showMessage(getResources().getString(R.string.password_modify_old));
            return;
        }

        if (newPassword.isEmpty()) {
            appManager.showMessage(getResources().getString(R.string.password_modify_new));
            return;
        }

        if (confirmPassword.isEmpty()) {
            appManager.showMessage(getResources().getString(R.string.password_modify_ack));
            return;
        }

        // Only the new and confirm fields are compared with each other; the old password is sent
        // as typed.
        if (!newPassword.equals(confirmPassword)) {
            appManager.showMessage(getResources().getString(R.string.password_modify_reinput));
            return;
        }

        // The request is handed to appManager.execute, and the runnable captures the two final
        // locals.
        appManager.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    SessionManager.getInstance().queryByCode(new PasswordChangeCallback(), oldPassword,
                            newPassword);
                } catch (IOException e) {
                    // Only an IOException from queryByCode is caught here; a reply that does
                    // arrive is reported through PasswordChangeCallback instead.
                    appManager.showError(getResources().getString(R.string.password_modify_fail),e);
                }
            }
        });
    }

    /**
     * 密码修改回调。
     */
    private class PasswordChangeCallback extends BaseResponseCallback {

        @Override
        public void onResponse(Response response) {
            try {
                // Locks on this callback instance, so overlapping responses to the same callback
                // are handled one after another.
                synchronized (this) {
                    if (response.isSuccess()) {
                        appManager.showMessage(getResources().getString(R.string.password_modify_success));

                        // Which stored password is wiped depends on whether the current session is
                        // active: an active session clears the last login password, otherwise the
                        // firm one is cleared.
                        if(ConnectionManager.getInstance().getSession().isActive()){
                            AppSettings.getInstance().setLastLoginPassword("");
                        }else {
                            AppSettings.getInstance().setLastLoginPasswordFirm("");

                        }
                        // The relogin runs only when this dialog is dismissed, so the user sees
                        // why they are sent back to log in.
                        DialogHelper.showMessageDialog(PasswordModificationActivity.this, "密码修改成功", "修改密码后需要重新登录", new OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                AppExitHelper.relogin(PasswordModificationActivity.this,1);
                            }
                        });
                    } else {
                        // A failed response shows the fixed prefix followed by the server's
                        // message text.
                        appManager.showMessage(getResources().getString(R.string.password_modify_response) + response.getMessage());
                    }
                }
            } catch (Exception e) {
                // Any exception while handling the response, including from the settings or dialog
                // calls, is shown as an error instead of propagating.
                appManager.showError(getResources().getString(R.string.password_modify_unnormal), e);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the action-bar back button is wired to this listener; it closes the screen
            // without submitting.
            case R.id.actionbar_settlement_back:
                this.finish();
                break;
            default:
                break;
        }
    }
}
