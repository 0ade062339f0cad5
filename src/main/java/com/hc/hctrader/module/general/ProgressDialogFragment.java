/*
 * Shows a progress dialog that cannot be cancelled, with a message that can be changed while it is
 * visible. show and dismiss share one lock and a showing flag, so repeated show calls display only
 * one dialog until dismiss resets the flag. setMessage keeps the text in a field so it can be
 * applied when the dialog view is created later.
 */
package com.hc.hctrader.module.general;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.lk.jgjtrader.R;

public class ProgressDialogFragment extends DialogFragment {

    /**
     * Guards the showing flag so show and dismiss calls from different threads see a single state.
     */
    private final Object lock = new Object();

    private TextView messageView;
    private String message;

    private boolean showing;


    public ProgressDialogFragment() {
        setCancelable(false);
    }


    @Override
    public void onStart() {
        super.onStart();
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
        // A second show while the flag is set is ignored. If the fragment is still added, dismiss
        // runs first; it takes the same lock again, which Java allows. The passed tag is replaced
        // with null, and any exception clears the flag so a later show can try again.
        synchronized (lock) {
            if (!showing) {
                try {
                    if (isAdded()) {
                        this.dismiss();
                    }

                    super.show(manager, null);
                    showing = true;

                } catch (Exception e) {
                    showing = false;

                }
            }
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        // The window content is replaced after show(), once AlertDialog has installed its own
        // layout, so the progress layout is what stays on screen.
        alertDialog.show();
        alertDialog.getWindow().setContentView(R.layout.dialog_progress);

        messageView = (TextView) alertDialog.getWindow().findViewById(R.id.message);
        // Applies text given through setMessage before the view existed.
        if (message != null) {
            messageView.setText(message);
        }

        return alertDialog;
    }


    /**
     * Before the dialog exists only the field is updated. Afterwards the change is posted, so the
     * TextView is only touched on its UI thread whichever thread calls this.
     */
    public void setMessage(final String text) {
        this.message = text;
        if (messageView != null) {
            messageView.post(new Runnable() {
                public void run() {
                    if (messageView != null) {
                        messageView.setText(text);
                    }
                }
            });
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void dismiss() {
        synchronized (lock) {
            try {
                // dismissAllowingStateLoss lets this run even after the activity has saved its
                // state. If it still throws, the flag stays set and later show calls are ignored.
                super.dismissAllowingStateLoss();
                showing = false;

            } catch (Exception e) {
                showing = true;

            }
        }
    }
}
