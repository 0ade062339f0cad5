/*
 * Installs itself as the process-wide default uncaught-exception handler. When a thread dies, it
 * starts CrashHandlerActivity in a new task, passing the exception and a session summary. It then
 * closes all trade sessions, finishes all activities and kills its own process. init must run once
 * with a context before any crash, because reportCrash uses that context to build and start the
 * intent.
 */
package com.hc.hctrader.base2;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.hc.hctrader.module.general.CrashHandlerActivity;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.MarketTopics;
import com.lk.base.quote.Session;
import com.lk.trade.order.SessionManager;

/**
 * 应用的异常处理器，主要用于报告未经处理的异常，同时完成退出操作确保应用彻底退出系统。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed object to another thread.
     */
    private static volatile CrashHandler instance;
    private Context context;
    /**
     * Whatever default handler was installed before init; it is only consulted when reportCrash
     * returns false.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        // reportCrash returns true after reporting, so the process is ended here with killProcess,
        // and System.exit(0) follows as a second way out.
        if (reportCrash(e) || defaultHandler == null) {
            Process.killProcess(Process.myPid());
            System.exit(0);
        } else {
            defaultHandler.uncaughtException(t, e);
        }
    }

    /**
     * Returns the singleton CrashHandler.
     *
     * @return the CrashHandler.
     */
    public static CrashHandler getInstance() {
        // Double-checked locking: the unsynchronized test skips the lock once the instance exists,
        // and the second test inside the lock stops two racing threads from each creating one.
        if (null == instance) {
            synchronized (CrashHandler.class) {
                if (null == instance) {
                    instance = new CrashHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Initializes the crash handler.
     *
     * @param context the context.
     */
    public void init(Context context) {
        this.context = context;
        // The previous default is read before this handler replaces it; otherwise it would be
        // lost.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Reports crash.
     *
     * @param e The exception to report.
     * @return true if crash has been reported.
     */
    public boolean reportCrash(final Throwable e) {
        final Intent intent = new Intent(context, CrashHandlerActivity.class);
        // NEW_TASK is required by Android when an activity is started from a context that is not
        // an Activity, such as the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Read without checkSession, which ends the process when nobody is logged in yet.
        final Session session = ConnectionManager.getInstance().getSession();
        final MarketTopics topics = ConnectionManager.getInstance().getTopics();
        if (session != null) {
            // Extra format is userId%defaultTopic%marketTopic, for example "1001%T1%M1"; with no
            // session the user part is the literal "[Not Login Yet]".
            intent.putExtra("com.lk.lktrader.session", session.getUserId() + "%" + topics.getDefaultTopic() + "%" + topics.getMarketTopic());
        } else {
            intent.putExtra("com.lk.lktrader.session", "[Not Login Yet]%" + topics.getDefaultTopic() + "%" + topics.getMarketTopic());
        }
        intent.putExtra("com.lk.lktrader.crash_exception_key", e);
        context.startActivity(intent);

        // Sessions are closed and activities finished only after the crash activity has been
        // requested, and returning true makes uncaughtException kill the process.
        SessionManager.getInstance().closeAll();
        AppSettings.getInstance().finishAllActivities();
        return true;
    }
}
