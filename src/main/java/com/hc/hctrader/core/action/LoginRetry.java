/*
 * Drives login as a chain of background tasks run through AppSettings.execute. An optional
 * configuration update check comes first, then a LoginTask against the decrypted simulation and
 * market server URLs, then an AccountLoader that fetches trade data for the session's trade gear.
 * The caller's LoadListener gets the outcome of the last stage reached. Every path then calls
 * scheduleUpdate, which downloads an encrypted remote configuration and stores newer server URLs
 * in AppSettings for later logins. It runs immediately after a failure and after a random 0 to 14
 * minute delay after success.
 */
package com.hc.hctrader.core.action;

import android.content.Context;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.data.callback.AccountLoader;
import com.hc.hctrader.data.callback.LoadListener;
import com.hc.hctrader.data.callback.LoginTask;
import com.hc.hctrader.data.callback.UpdateCheckTask;
import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.util.AppExitHelper;
import com.hc.hctrader.util.AppLog;
import com.hc.hctrader.util.FileLogger;
import com.hc.hctrader.util.Rc4Cipher;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.Session;
import com.lk.jgjtrader.R;
import com.lk.net.HttpClient;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles with the login retry process.
 */
public class LoginRetry {

    public LoginRetry() {}

    /**
     * Runs the update check first, then logs in whatever its outcome.
     *
     * @param context  the context.
     * @param account  the user name.
     * @param password the login password.
     * @param listener the callback listener.
     */
    public void login(final Context context, final String account, final String password, final LoadListener listener, final boolean autoTraderLogin) {
        // Check if new configuration exists before login.
        AppSettings.getInstance().execute(new UpdateCheckTask(context, new LoadListener() {
            // Copies of the outer parameters for use inside the anonymous listener.
            final Context ctx = context;
            final String acct = account;
            final String pswd = password;
            final LoadListener handler = listener;
            final boolean isToAutoLogin = autoTraderLogin;

            @Override
            public void onSuccess(Object result) {
                // Success and failure of the update check both lead to the same login, so an
                // unreachable configuration server never blocks it; this path passes checkSession
                // true and forceRelogin false.
                attemptLogin(ctx, acct, pswd, handler, isToAutoLogin, true, false);
            }

            @Override
            public void onError(String code, Exception e) {
                attemptLogin(ctx, acct, pswd, handler, isToAutoLogin, true, false);
            }
        }));
    }

    /**
     * Skips the update check and logs in directly with checkSession false and forceRelogin true.
     */
    public void loginWithDefaults(final Context context, final String account, final String password, final LoadListener listener, final boolean autoTraderLogin) {
        attemptLogin(context, account, password, listener, autoTraderLogin, false, true);
    }

    private void attemptLogin(final Context context, final String account, final String passwd, final LoadListener listener,
                              final boolean autoOperatingLogin, final boolean checkSession, final boolean forceRelogin) {
        // Everything up to execute is inside the try, so a failed decryption or task construction
        // still reaches the listener, with an empty code, and still schedules a configuration
        // refresh.
        try {
            final AppSettings settings = AppSettings.getInstance();
            settings.notifyStatus(0);
            settings.updateProgress(context.getString(R.string.info_login));
            // The server URLs are kept encrypted in AppSettings and decrypted on every attempt, so
            // URLs saved by scheduleUpdate take effect on the next login.
            String simuServerUrl = Rc4Cipher.decrypt(settings.getSimuServerUrl());
            String serverUrl = Rc4Cipher.decrypt(settings.getMarketServerUrl());

            // Step 1: Create the login Task.
            LoginTask login = new LoginTask(context, simuServerUrl, serverUrl, new LoadListener() {

                @Override
                public void onSuccess(Object result) {
                    settings.updateProgress(context.getString(R.string.info_retrieving_trade_data));
                    Session session = ConnectionManager.getInstance().getSession();
                    // Relies on LoginTask having stored a TradeGear under this session attribute;
                    // its user id is set to the investor id before AccountLoader receives the
                    // gear.
                    BaseTradeGear gear = (TradeGear) session.getAttribute("com.lk.lktrader.trade_gear");
                    gear.setUserId(session.getInvestorId());
                    // Step 2: Fetch trade data.
                    AccountLoader tradeLogin = new AccountLoader(new LoadListener() {

                        @Override
                        public void onSuccess(Object result) {
                            listener.onSuccess(result);
                            FileLogger.getInstance().writeLog(" [账号： " + settings.getLastLoginName() + "] [登录系统]");
                            // nextInt(15) yields 0 to 14 minutes; for example 7 becomes a delay of
                            // 420 seconds.
                            int delayInMinutes = (new Random().nextInt(15));
                            scheduleUpdate(delayInMinutes * 60, context);
                        }

                        @Override
                        public void onError(String code, Exception e) {
                            AppLog.errorWithThrowable(code, e);
                            listener.onError(code, e);
                            FileLogger.getInstance().writeLog(" [账号： " + settings.getLastLoginName() + "] ["+code+"]");
                            // After a failure the refresh runs at once, so corrected server URLs
                            // can be in place before the user retries.
                            scheduleUpdate(0, context);
                        }
                    }, gear);
                    settings.execute(tradeLogin);
                }

                @Override
                public void onError(String code, Exception e) {
                    listener.onError(code, e);
                    scheduleUpdate(0, context);
                }
            }, account, passwd, AppExitHelper.getDeviceInfo(context), autoOperatingLogin, checkSession, forceRelogin);
            settings.execute(login);
        } catch (Exception e) {
            AppLog.errorWithThrowable("", e);
            listener.onError("", e);
            scheduleUpdate(0, context);
        }
    }

    /**
     * Schedules a one-shot configuration refresh on the AppSettings scheduler after
     * delayInSeconds.
     */
    public void scheduleUpdate(final int delayInSeconds, final Context context) {
        final AppSettings settings = AppSettings.getInstance();
        settings.scheduleDelayed(new Runnable() {

            @Override
            public void run() {
                context.getString(R.string.emui_push_app_id);
                String gitConfig = Rc4Cipher.decrypt(context.getString(R.string.com_lk_lktrader_git_os_china_net));
                try {
                    // The downloaded body is itself encrypted and is decrypted before it is parsed
                    // as a JSON object.
                    String cont = HttpClient.create().get(gitConfig);
                    JSONObject config = new JSONObject(Rc4Cipher.decrypt(cont));
                    // Only a newer configuration is applied.
                    int ver = config.getInt("version");
                    // A stored version of 3 and a remote version of 3 leave everything unchanged;
                    // only a strictly higher remote version is applied.
                    if (settings.getConfigGuide() < ver) {
                        // Save the login server configuration.
                        JSONArray group = config.optJSONArray("JGJ");
                        if (group == null) {
                            group = config.getJSONArray("default");
                        }
                        settings.setSocialUrl(Rc4Cipher.encrypt(group.getString(2)));
                        settings.setSimuServerUrl(Rc4Cipher.encrypt(group.getString(0)));
                        settings.setMarketServerUrl(Rc4Cipher.encrypt(group.getString(1)));
                        settings.setUpdateUrl(Rc4Cipher.encrypt(group.getString(3)));
                        // Set version.
                        settings.setConfigGuide(ver);
                        AppLog.error("done");
                    }
                } catch (Exception e) {
                    // Any download, decryption or parse failure is only printed, and the existing
                    // settings stay as they were.
                    e.printStackTrace();
                }
            }
        }, delayInSeconds, TimeUnit.SECONDS);
    }
}
