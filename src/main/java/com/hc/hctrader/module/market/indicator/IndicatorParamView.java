/*
 * Edits one integer indicator parameter in an inflated SlideMenu row, keeping a seek bar, a text
 * field and add and subtract buttons in step. Bar changes write the text, floored at 1, and text
 * edits move the bar, with any clamped value written back. Holding a button schedules repeated
 * run() calls whose step grows with pressCount, and any action other than down or move cancels
 * both tasks. Tapping the text opens a digit dialog whose confirmed amount goes into the text; a
 * chart pause broadcast dismisses that dialog. onClick needs the context to be a FragmentActivity.
 */
package com.hc.hctrader.module.market.indicator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.custom.SlideMenu;
import com.hc.hctrader.module.general.DigitInputDialogFragment;
import com.lk.jgjtrader.R;

import java.util.concurrent.ScheduledFuture;

public class IndicatorParamView implements View.OnClickListener, View.OnTouchListener, Runnable {
    public SlideMenu paramView;
    private DigitInputDialogFragment paramDialog;
    private ParamReceiver receiver;
    private Context context;
    private SeekBar seekBar;
    private EditText editText;
    /**
     * How far one run() moves the bar; it is reset to 1 on each press and raised by repeatTask
     * while pressTask is live.
     */
    private int pressCount = 0;
    /**
     * +1 for add and -1 for subtract, so progress moves by pressCount * step.
     */
    private int step;
    private AppSettings chartConfig;
    Handler handler = new Handler();
    // 长按时重复执行的任务
    private ScheduledFuture<?> repeatTask;
    /**
     * Task that repeatedly calls run() on this object while a button is held.
     */
    private ScheduledFuture<?> pressTask;
    private FrameLayout drawer;

    public IndicatorParamView(Context context, int paramValue) {
        this(context, paramValue, false);
    }

    public IndicatorParamView(Context context, int paramValue, boolean allowClick) {
        this.context = context;
        paramView = (SlideMenu) View.inflate(context, R.layout.item_indicator_parameter, null);
        paramView.setEnable(allowClick);
        seekBar = (SeekBar) paramView.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener());
        // The bar is set before the watcher is attached, so this initial value is written to the
        // text directly on the next line.
        seekBar.setProgress(paramValue);
        editText = (EditText) paramView.findViewById(R.id.edit_text);
        editText.setText(paramValue + "");
        editText.addTextChangedListener(new ParamTextWatcher());
        editText.setOnClickListener(this);
        paramView.findViewById(R.id.subtract).setOnTouchListener(this);
        paramView.findViewById(R.id.add).setOnTouchListener(this);
        this.chartConfig = AppSettings.getInstance();
        paramDialog = new DigitInputDialogFragment();
        drawer = (FrameLayout) paramView.findViewById(R.id.drawer);

        // The pause receiver exists only while the dialog is open; it is dropped here however the
        // dialog closes.
        paramDialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (receiver != null) {
                    IndicatorParamView.this.context.unregisterReceiver(receiver);
                    receiver = null;
                }
            }
        });
        // Writing the text goes through ParamTextWatcher, which moves the bar to the confirmed
        // amount.
        paramDialog.setConfirmListener(new DigitInputDialogFragment.AmountConfirmListener() {
            @Override
            public void onAmountConfirmed(int amount) {
                editText.setText(amount + "");
            }
        });
    }

    public int getValue() {
        return seekBar.getProgress();
    }

    public void setValue(int value) {
        seekBar.setProgress(value);
    }

    @Override
    public boolean onTouch(View arg0, MotionEvent event) {
        // Any action other than DOWN or MOVE stops the repetition and clears the pressed
        // state.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                stopRepeat();
                arg0.setPressed(false);
                break;
            // Each press starts two tasks: pressTask applies the step, and repeatTask raises
            // pressCount so that a long hold moves faster. For example, at pressCount 3 with
            // subtract, each run lowers progress by 3.
            case MotionEvent.ACTION_DOWN:
                switch (arg0.getId()) {
                    case R.id.add:
                        step = 1;
                        break;
                    case R.id.subtract:
                        step = -1;
                        break;
                }
                this.pressCount = 1;
                this.pressTask = chartConfig.scheduleRepeating(this, 0, 150);
                this.repeatTask = chartConfig.scheduleRepeating(new Runnable() {
                    @Override
                    public void run() {
                        // Stops raising the step once the press task has been cancelled.
                        if (!pressTask.isCancelled()) {
                            IndicatorParamView.this.pressCount++;
                        }
                    }
                }, 75, 100);
                arg0.setPressed(true);
                break;
        }
        return true;
    }

    @Override
    public void run() {
        seekBar.setProgress(seekBar.getProgress() + pressCount * step);
        // Holding stops on its own only when progress lands exactly on 300 or on 1.
        if (seekBar.getProgress() == 300 || seekBar.getProgress() == 1) {
            stopRepeat();
        }
    }

    private void stopRepeat() {
        if (!repeatTask.isCancelled()) {
            repeatTask.cancel(true);
        }
        if (!pressTask.isCancelled()) {
            pressTask.cancel(true);
        }
    }

    public void dismiss() {
        paramView.resetPosition();
    }

    /**
     * Disables the text field so that a quick second tap cannot open a second dialog; it is
     * re-enabled by a scheduled task with delay 1000.
     */
    @Override
    public void onClick(final View view) {
        view.setClickable(false);
        view.setEnabled(false);
        paramDialog.setHint(editText.getText());
        receiver = new ParamReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.hc.hctrader.module.market.MarketChartActivity.onPause");
        // Lets the chart's pause broadcast close the dialog; the dismiss listener unregisters this
        // receiver.
        context.registerReceiver(receiver, filter);
        paramDialog.show(((FragmentActivity) context).getSupportFragmentManager(), null);
        chartConfig.scheduleDelayed(new Runnable() {
            @Override
            public void run() {
                if (view != null)
                    view.setClickable(true);
                if (view != null)
                    view.setEnabled(true);
            }
        }, 1000);
    }

    /**
     * Adding drawer content also enables the slide menu, even when the row was built with
     * allowClick false.
     */
    public void addContent(View v) {
        drawer.addView(v);
        paramView.setEnable(true);
    }

    private class ParamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (paramDialog != null) {
                paramDialog.dismissDialog();
            }
        }
    }


    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
            // The bar itself can reach 0, but the text never shows less than 1.
            int progress = 1 > i ? 1 : i; // 参数最小为1
            if (editText != null)
                editText.setText("" + progress);
        }
    }

    private class ParamTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        /**
         * Setting the bar triggers onProgressChanged, which rewrites the same text; this watcher
         * then finds the values equal and stops, which ends the loop.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            int newVluae = 1;
            // An empty field is replaced by "1", which re-enters this watcher with that value.
            if (!TextUtils.isEmpty(editable))
                newVluae = Integer.parseInt(editable.toString());
            else
                editText.setText((1) + "");
            if (seekBar != null && newVluae != seekBar.getProgress()) {
                seekBar.setProgress(newVluae);
                // SeekBar clamps to its range, so a typed value above the maximum is written back
                // as the clamped progress.
                int newProgress = seekBar.getProgress();
                if (newVluae != newProgress) {
                    editText.setText("" + newProgress);
                }
            }
        }
    }
}
