/*
 * Shows a dialog where the user confirms the volume of a market order for one instrument and
 * direction, then reports the chosen volume. newInstance packs the arguments and shows the dialog,
 * and onCreate reads them back and prepares a digit-pad dialog. initViews then builds the text and
 * wires the clicks that onClick routes. The volume field and the volume label are kept in step by
 * two paths: the digit pad's callback and the plus/minus buttons. A listener set through
 * setConfirmListener receives the volume on confirm; without one, confirming only closes the
 * dialog.
 */
package com.hc.hctrader.module.trade;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.general.DigitInputDialogFragment;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.jgjtrader.R;

import java.util.Locale;

public class AppendPositionDialogFragment extends DialogFragment implements View.OnClickListener {

    private String instrumentCode;
    private int direction;
    private int volume;
    private TextView volumeView;
    private DigitInputDialogFragment digitInputDialog;
    private OnVolumeConfirmListener confirmListener;

    public AppendPositionDialogFragment() {
    }

    /**
     * Shows the fragment itself under an empty tag, so the caller gets back a dialog that is
     * already showing and sets the listener on that instance.
     */
    public static AppendPositionDialogFragment newInstance(FragmentManager fm,String instrumentCode,int dir,int vol) {
        AppendPositionDialogFragment fragment = new AppendPositionDialogFragment();
        Bundle args = new Bundle();
        args.putString("instrument_code", instrumentCode);
        args.putInt("direction", dir);
        args.putInt("volume", vol);
        fragment.setArguments(args);
        fragment.show(fm, "");
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            instrumentCode = getArguments().getString("instrument_code");
            direction = getArguments().getInt("direction");
            volume = getArguments().getInt("volume");
        }
        // The callback writes to volumeView, which exists only after onCreateView; it fires only
        // after the user taps the volume label, so the view is there by then.
        digitInputDialog = new DigitInputDialogFragment();
        digitInputDialog.setConfirmListener(new DigitInputDialogFragment.AmountConfirmListener() {
            @Override
            public void onAmountConfirmed(int number) {
                volume = number;
                volumeView.setText(String.valueOf(volume));
            }
        });
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Hides the title bar; the feature must be requested before the dialog's content is set,
        // which DialogFragment does after onCreateView returns.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        View rootView = inflater.inflate(R.layout.dialog_append_position, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The product is truncated: a scale of 2.75 gives 55 px taken off the screen width. The
        // height wraps the content.
        getDialog().getWindow().setLayout(dm.widthPixels - (int) (AppSettings.getInstance().getScale() * 20), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void initViews(View root) {
        TextView tv = (TextView) root.findViewById(R.id.tv_description);
        volumeView = (TextView) root.findViewById(R.id.tv_volume);
        volumeView.setOnClickListener(this);
        Button confirmBtn = (Button) root.findViewById(R.id.btn_confirm);
        Button cancelBtn = (Button) root.findViewById(R.id.btn_cancel);
        confirmBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        // instrumentCode comes from the arguments and is dereferenced here, so newInstance must be
        // given a non-null code; Locale.US keeps the upper-casing the same whatever the device
        // language.
        String description = "您确定以市价" + TradeTextFormat.colorizeBuyInSellOut(direction, instrumentCode.toUpperCase(Locale.US)) + "吗?";
        tv.setText(description);
        volumeView.setText(String.valueOf(volume));
        ImageButton subtractBtn = (ImageButton) root.findViewById(R.id.btn_subtract);
        ImageButton plusButton = (ImageButton) root.findViewById(R.id.btn_plus);
        subtractBtn.setOnClickListener(this);
        plusButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_volume:
                digitInputDialog.show(getFragmentManager(), "");
                break;
            case R.id.btn_subtract:
                adjustVolume(-1);
                break;
            case R.id.btn_plus:
                adjustVolume(1);
                break;
            case R.id.btn_confirm:
                // Closes the dialog first, then hands the listener the current volume, whether it
                // was typed or stepped.
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onVolumeConfirmed(volume);
                }
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the label text rather than the field, and text that does not parse counts as 0. Minus
     * is refused when it would go below 1: from "1", 1 - 1 = 0, so the method returns unchanged.
     * Plus has no upper limit, and on unparseable text it gives 1.
     */
    private void adjustVolume(int step) {
        int number = 0;
        try {
            number = Integer.parseInt(volumeView.getText().toString());
        } catch (NumberFormatException e) {
            //nothing to do
        }
        int nextNumber = number + step;
        if (step < 0 && nextNumber < 1) {
            return;
        }
        volume = nextNumber;
        volumeView.setText(String.valueOf(nextNumber));

    }

    public void setConfirmListener(OnVolumeConfirmListener listener) {
        this.confirmListener = listener;
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface OnVolumeConfirmListener {
        void onVolumeConfirmed(int volume);
    }
}
