/*
 * Base for the app's dialog fragments: it sizes the dialog window on start and guards showing and
 * dismissing with a shared flag. The shown flag becomes true after a successful show and false
 * after any dismiss, so repeated show calls while visible do nothing. Flag updates happen under
 * one lock. Subclasses choose the window size through getDialogMargins.
 */
package com.hc.hctrader.module.general;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.hc.hctrader.base2.AppSettings;

/**
 * Abstract base class for dialog fragments used within the application.
 */
public abstract class BaseDialogFragment extends DialogFragment {
    /**
     * Settings singleton exposed to subclasses.
     */
    protected final AppSettings app = AppSettings.getInstance();
    /**
     * True from a successful show until the next dismiss or onDismiss; read and written only under
     * lock.
     */
    private boolean shown;
    private final Object lock = new Object();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onStart() {
        super.onStart();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Sizing is skipped when the fragment has no dialog or the dialog has no window yet.
        if (getDialog() != null && getDialog().getWindow() != null) {
            if (getDialogMargins() == null) {
                getDialog().getWindow().setLayout(displayMetrics.widthPixels, WindowManager.LayoutParams.WRAP_CONTENT);
            } else {
                // Example: on a 1080x1920 screen with margins {80, 400}, the window becomes 1000
                // by 1520 pixels.
                getDialog().getWindow().setLayout(displayMetrics.widthPixels - getDialogMargins()[0], displayMetrics.heightPixels - getDialogMargins()[1]);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void show(FragmentManager manager, String tag) {
        synchronized (lock) {
            if (!shown) {
                try {
                    // A fragment that is still added is dismissed first, so show does not add the
                    // same fragment a second time. The nested dismiss takes the same lock again,
                    // which Java allows because the lock is reentrant.
                    if(isAdded()){
                        dismiss();
                    }
                    // The tag argument is ignored: the fragment is always shown with a null tag.
                    super.show(manager, null);
                    shown = true;
                }
                catch(Exception e) {
                    // A failed show leaves the flag false, so a later call can try again.
                    shown = false;
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        synchronized (lock) {
            // Also clears the flag when the dialog closes through back, touch outside or cancel,
            // not only through dismiss().
            shown = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void dismissAllowingStateLoss() {
        synchronized(lock) {
            try {
                super.dismissAllowingStateLoss();
                shown = false;
            }
            catch(Exception e) {
                shown = true;
            }
        }
    }

    @Override
    public void dismiss() {
        synchronized(lock) {
            try {
                // dismiss also uses the state-loss variant, so it can run after the activity has
                // saved its state. If it throws, the flag stays true.
                super.dismissAllowingStateLoss();
                shown = false;
            }
            catch(Exception e) {
                shown = true;
            }
        }
    }

    /**
     * Supply the amounts subtracted from the screen width and height, respectively, in that order. If null, the
     * dialog spans the full screen width and wraps its content height.
     */
    public abstract int[] getDialogMargins();
}
