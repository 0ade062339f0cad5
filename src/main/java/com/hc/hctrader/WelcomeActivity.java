/*
 * Runs the launch screen: unless activities are already tracked, it makes sure push is set up and
 * then either logs in automatically or opens the login screen. Auto-login runs only when
 * AppSettings has auto-login set and holds a non-null name and password for the saved type.
 * Success opens NavigationActivity. A failure, missing credentials or disabled auto-login all lead
 * to PortalActivity through scheduleNavigation after 500 ms.
 */
package com.hc.hctrader;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.hc.hctrader.core.action.LoginRetry;
import com.hc.hctrader.data.callback.LoadListener;
import com.hc.hctrader.module.push.PushController;
import com.lk.jgjtrader.R;
import com.lk.trade.order.SessionManager;

/**
 * 启动界面
 */
public class WelcomeActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);
        final com.hc.hctrader.base2.AppSettings app = com.hc.hctrader.base2.AppSettings.getInstance();
        // With activities already tracked, this screen closes at once without push setup, login or
        // navigation.
        if (app.getActivities().size() > 0) {
            finish();
        } else {
            ensurePushRegistered();
            if (app.getAutoLogin()) {
                // Type 0 picks the simulation credentials; any other type picks the firm ones.
                final boolean isSimulation = app.getType() == 0;
                final String username;
                final String password;
                if (isSimulation) {
                    username = app.getLastLoginName();
                    password = app.getLastLoginPassword();
                } else {
                    username = app.getLastLoginNameFirm();
                    password = app.getLastLoginPasswordFirm();
                }
                // 自动登录是有意义的时候，才初始化用户名密码
                if (null != username && null != password) {
                    app.notifyStatus(0);
                    app.loadAccount(username);
                    new LoginRetry().login(this, username, password, new LoadListener() {
                        @Override
                        public void onSuccess(Object result) {
                            app.notifyStatus(1);
                            Intent intent = new Intent(WelcomeActivity.this, NavigationActivity.class);
                            startActivity(intent);
                            // The fade transition is set both before and after finish so that the
                            // switch to the next screen fades.
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            finish();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }

                        @Override
                        public void onError(String message, Exception e) {
                            Log.e(getClass().toString(), "error auto login", e);
                            app.notifyStatus(2);
                            app.showMessage(message);
                            // On failure the sessions are closed and the user falls back to the
                            // login screen after the usual delay.
                            SessionManager.getInstance().closeAll();
                            scheduleNavigation();
                        }
                    }, isSimulation);
                } else {
                    scheduleNavigation();
                }
            } else {
                scheduleNavigation();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void scheduleNavigation() {
        // The navigation runs 500 ms after this call, on the looper of the thread that created the
        // Handler.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(WelcomeActivity.this, PortalActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, 500);
    }

    private void ensurePushRegistered() {
        // Push init runs only while no push id exists, so later launches skip it.
        if (null == PushController.getInstance().getPushId()) {
            // 推送服务尚未初始化时进行初始化
            PushController.getInstance().init(this);
        }
    }
}
