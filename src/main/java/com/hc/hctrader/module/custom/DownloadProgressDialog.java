/*
 * The download runs once per dialog, on the AppSettings executor, after the first onStart.
 * Progress percentages and the final result are posted to the main thread. There, finish dismisses
 * the dialog, starts the installer when there is a file, and then tells the listener. Cancelling
 * only flags the checker, so finish is still reached once the download call returns.
 */
package com.hc.hctrader.module.custom;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.data.callback.LoadListener;
import com.hc.update.UpdateChecker;

import java.io.File;

/**
 * 下载进度对话框。Once shown, downloads the update APK (UpdateChecker.downloadApk) with a progress
 * bar, then hands the file to the package installer. The listener hears onSuccess with the APK
 * file, or with null when the download failed (UpdateChecker has shown why) or was cancelled.
 */
public class DownloadProgressDialog extends ProgressDialog {

    private final UpdateChecker checker;
    private final LoadListener listener;
    /**
     * Main-looper handler through which the worker thread makes every dialog update.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * onStart runs again each time the dialog is shown, so this flag limits it to one download.
     */
    private boolean started;
    /**
     * Guards finish so the installer and the listener run at most once.
     */
    private boolean finished;

    private DownloadProgressDialog(Context context, LoadListener listener) {
        super(context);
        this.checker = UpdateChecker.newInstance(context);
        this.listener = listener;
    }

    public static Dialog create(Context context, String title, String message, boolean cancelable, LoadListener listener) {
        final DownloadProgressDialog dialog = new DownloadProgressDialog(context, listener);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        // A cancelable dialog can be cancelled with back, but outside touches never cancel it.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // downloadApk stops at its next read and returns null, which finishes below.
                dialog.checker.setCancelled(true);
            }
        });
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (started) {
            return;
        }
        started = true;
        // The download blocks, so it runs off the main thread.
        AppSettings.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final File apk = checker.downloadApk(new UpdateChecker.ProgressListener() {
                    @Override
                    public void onProgress(final int percent) {
                        // Progress arrives on the worker thread, so setProgress is posted to
                        // change the bar on the main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setProgress(percent);
                            }
                        });
                    }
                });
                // Posted after the download returns, so it runs after every progress update
                // already queued on the same handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(apk);
                    }
                });
            }
        });
    }

    private void finish(File apk) {
        if (finished) {
            return;
        }
        finished = true;
        // After a cancel the dialog is already gone, so dismiss is called only while it still
        // shows.
        if (isShowing()) {
            dismiss();
        }
        if (apk != null) {
            // The install is tried before the listener is told. A failure is handled inside
            // install, and the listener still gets the file.
            install(apk);
        }
        if (listener != null) {
            listener.onSuccess(apk);
        }
    }

    private void install(File apk) {
        Context context = getContext();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT >= 24) {
                // file:// URIs may not leave the app from API 24; the manifest declares this provider.
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(apk);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK lets startActivity succeed even when the dialog's context is not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(getClass().toString(), "Error in installing APK", e);
            AppSettings.getInstance().showMessage("更新失败，请去相应市场或者下载地址下载.");
        }
    }
}
