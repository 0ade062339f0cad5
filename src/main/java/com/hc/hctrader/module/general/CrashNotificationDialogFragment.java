/*
 * Crash dialog that asks whether to send a report. The exception, the session string and a
 * timestamp taken when the fragment is constructed are kept across recreation through saved state.
 * The positive button flattens the exception's cause chain into text and sends it on a background
 * CrashReportTask, which posts a JSON body to a configured URL. It then closes all sessions,
 * finishes all activities and opens WelcomeActivity. The negative button does the same restart
 * without sending anything.
 */
package com.hc.hctrader.module.general;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.hc.hctrader.WelcomeActivity;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.util.AppLog;
import com.hc.hctrader.util.Rc4Cipher;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.net.HttpClient;
import com.lk.trade.order.SessionManager;

import java.util.Date;

import org.json.JSONObject;

public class CrashNotificationDialogFragment extends DialogFragment {

    private Throwable exception;
    private String session;
    /**
     * Set when the instance is constructed. After the system recreates the fragment, it is
     * replaced by the saved value.
     */
    private String timestamp = TradeTextFormat.dateTimeFormat().format(new Date());

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("exception", exception);
        outState.putString("session", session);
        outState.putString("timestamp", timestamp);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores only when the setters did not fill this instance, which is the case when the
        // system recreated it from saved state.
        if (savedInstanceState != null && exception == null) {
            exception = (Throwable) savedInstanceState.getSerializable("exception");
            session = savedInstanceState.getString("session");
            // Passing the current value as the default keeps the fresh timestamp if the saved key
            // is absent.
            timestamp = savedInstanceState.getString("timestamp", timestamp);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(AppSettings.getInstance().getContext().getResources().getString(com.lk.jgjtrader.R.string.notification_crash_message))
                .setPositiveButton(AppSettings.getInstance().getContext().getResources().getString(com.lk.jgjtrader.R.string.notification_crash_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //发送报告到服务器
                        StringBuffer buf = new StringBuffer();
                        // The header holds the outermost exception's class and message, so
                        // exception must be non-null when the button is pressed.
                        buf.append(exception.getClass() + ", " + exception.getMessage() + "\n");
                        // Walks the cause chain, writing one line per stack frame. Before each
                        // cause, "caused by " is written and joined to that cause's first frame.
                        // Example: a RuntimeException wrapping an IOException gives the header,
                        // the RuntimeException frames, then "caused by " followed by the
                        // IOException frames.
                        while (exception != null) {
                            StackTraceElement[] arr = exception.getStackTrace();
                            for (int i = 0, count = arr.length; i < count; i++) {
                                buf.append(arr[i].toString() + "\n");
                            }
                            // The walk overwrites the field, so after the loop exception is null.
                            exception = exception.getCause();
                            if (exception != null) {
                                buf.append("caused by ");
                            }

                        }
                        // The post runs off the UI thread. The task is an inner class and reads
                        // this fragment's session and timestamp even after the activity finishes
                        // below.
                        new CrashReportTask().execute(buf.toString());
                        Log.e("崩溃信息", buf.toString());
                        Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                        SessionManager.getInstance().closeAll();
                        AppSettings.getInstance().finishAllActivities();
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    }
                })
                .setNegativeButton(AppSettings.getInstance().getContext().getResources().getString(com.lk.jgjtrader.R.string.notification_crash_negative),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                                getActivity().startActivity(intent);
                                SessionManager.getInstance().closeAll();
                                AppSettings.getInstance().finishAllActivities();
                                getActivity().finish();
                            }
                        }
                );
        return builder.create();
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public void setSession(String session) {
        this.session = session;
    }

    /**
     * Non-static inner task, so sendCrashReport reads the enclosing fragment's session and
     * timestamp fields.
     */
    public class CrashReportTask extends AsyncTask<String, Object, Object> {
        @Override
        protected Object doInBackground(String... params) {
            return sendCrashReport(params);
        }

        protected Void sendCrashReport(String... params) {
            // Without a session, user name, MAC and hardware serial all take the same default
            // resource string.
            String hdSn = AppSettings.getInstance().getContext().getString(com.lk.jgjtrader.R.string.device_info_init);
            String mac = hdSn;
            String userName = hdSn;
            if (session != null) {
                // The session holds three '%'-separated fields in the order user name, MAC,
                // hardware serial. Example: "u%m%s" gives userName "u", mac "m", hdSn "s". A
                // string with fewer than three parts throws ArrayIndexOutOfBoundsException here.
                String[] values = session.split("%");
                userName = values[0];
                mac = values[1];
                hdSn = values[2];
            }

            AppSettings app = AppSettings.getInstance();
            String content = "";
            try {
                JSONObject data = new JSONObject();
                // JSON keys come from string resources. The version value is the app name, a
                // hyphen, and the pending session from AppSettings.
                data.put(AppSettings.getInstance().getContext().getResources().getString(com.lk.jgjtrader.R.string.device_info_appVersion), AppSettings.getInstance().getContext().getResources().getString(com.lk.jgjtrader.R.string.app_Chinese_name) + "-" + app.getPendingSession());
                data.put(AppSettings.getInstance().getContext().getResources().getString(
                                com.lk.jgjtrader.R.string.device_info_datetime),
                        timestamp);
                data.put(AppSettings.getInstance().getContext().getResources().getString(
                                com.lk.jgjtrader.R.string.device_info_errorMessage),
                        params[0]);
                data.put(AppSettings.getInstance().getContext().getResources().getString(
                        com.lk.jgjtrader.R.string.device_info_hdsn), hdSn);
                data.put(AppSettings.getInstance().getContext().getResources().getString(
                        com.lk.jgjtrader.R.string.device_info_mac), mac);
                data.put(AppSettings.getInstance().getContext().getResources().getString(
                        com.lk.jgjtrader.R.string.device_info_platform), AppSettings.getInstance().getContext().getResources().getString(
                                com.lk.jgjtrader.R.string.device_info_android));
                data.put("userName", userName);
                content = data.toString();
            } catch (Exception e) {
                AppLog.errorWithThrowable("发送崩溃信息出错", e);
            }


            //發送數據
            try {
                // The base URL is stored encrypted and decrypted with Rc4Cipher; the crash-report
                // path from resources is then appended to it.
                StringBuffer buf = new StringBuffer(Rc4Cipher.decrypt(AppSettings.getInstance().getSocialUrl()));
                buf.append(AppSettings.getInstance().getContext().getString(com.lk.jgjtrader.R.string.com_lk_lktrader_crash_report_url));
                String url = buf.toString();
                HttpClient.create().post(url, content, "application/json;charset=utf-8");

            } catch (Exception e) {
                Log.e(getClass().toString(),
                        AppSettings.getInstance().getContext().getResources().getString(
                                com.lk.jgjtrader.R.string.notification_report_send), e);
            }
            return null;
        }
    }
}
