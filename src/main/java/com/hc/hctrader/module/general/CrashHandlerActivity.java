/*
 * Activity opened after a crash. It takes a Throwable and a session string from its intent extras
 * and hands them to a non-cancelable CrashNotificationDialogFragment. When a result comes back, it
 * starts NavigationActivity and finishes itself.
 */
package com.hc.hctrader.module.general;

import android.content.Intent;
import android.os.Bundle;

import com.hc.hctrader.BaseActivity;
import com.hc.hctrader.NavigationActivity;

public class CrashHandlerActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashNotificationDialogFragment crashNotificationDialogFragment = new CrashNotificationDialogFragment();
        // A missing extra yields null; a present one must have been put as a Serializable
        // Throwable.
        crashNotificationDialogFragment.setException((Throwable) getIntent().getSerializableExtra("com.lk.lktrader.crash_exception_key"));
        crashNotificationDialogFragment.setSession(getIntent().getStringExtra("com.lk.lktrader.session"));
        // Not cancelable, so the user has to pick one of the dialog's two buttons.
        crashNotificationDialogFragment.setCancelable(false);
        crashNotificationDialogFragment.show(getSupportFragmentManager(), null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code, result code and data are all ignored; any result leads to the same
        // restart.
        startActivity(new Intent(this, NavigationActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
