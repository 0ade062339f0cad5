/*
 * Shows a title-less dialog of option views and reports a tap on one of them to a listener given
 * through showOptions, then closes. onClick maps the live, handicap and details views to codes 3,
 * 2 and 1. The listener lives only as long as the dialog's view: onDestroyView clears it, and
 * onResume dismisses any instance that has no listener, for example one the system recreated
 * without a showOptions call.
 */
package com.hc.hctrader.module.market;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lk.jgjtrader.R;

public class AssistOptionsDialogFragment extends DialogFragment implements View.OnClickListener {

    public interface OnOptionSelectedListener {
        void onOptionSelected(int what);
    }

    private OnOptionSelectedListener listener;

    public AssistOptionsDialogFragment() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_kf, container, false);
        view.findViewById(R.id.tv_kf).setOnClickListener(this);
        view.findViewById(R.id.tv_handicap).setOnClickListener(this);
        view.findViewById(R.id.tv_details).setOnClickListener(this);
        view.findViewById(R.id.tv_live).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Every click reaches the dismiss below, whether or not its id has a case here, so the
        // dialog closes after any tap on a wired view.
        switch (v.getId()) {
            case R.id.tv_live:
                if (listener != null) {
                    listener.onOptionSelected(3);
                }
                break;
            case R.id.tv_handicap:
                if (listener != null) {
                    listener.onOptionSelected(2);
                }
                break;
            case R.id.tv_details:
                if (listener != null) {
                    listener.onOptionSelected(1);
                }
                break;
        }
        dismiss();
    }

    /**
     * Overridden to do nothing, so calling show directly displays nothing; showOptions sets the
     * listener first and then calls the superclass show.
     */
    @Override
    @Deprecated
    public void show(FragmentManager manager, String tag) {
    }

    public void showOptions(FragmentManager manager, OnOptionSelectedListener listener) {
        this.listener = listener;
        super.show(manager, "");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener == null) {
            dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener here is an anonymous class that holds the host fragment, so releasing it
        // stops the dialog from keeping that fragment alive.
        listener = null;
    }
}
