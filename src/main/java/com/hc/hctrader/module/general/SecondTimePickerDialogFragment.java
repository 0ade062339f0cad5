/*
 * Shows a dialog with hour, minute and second wheels that starts at a Calendar passed in the
 * arguments and returns the picked time through OnTimePickedListener. onCreate reads the original
 * time, onCreateView builds and preselects the wheels through initViews, and the confirm button
 * reads the three wheels into a new Calendar. Cancel only dismisses the dialog.
 */
package com.hc.hctrader.module.general;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.hc.hctrader.module.custom.WheelView;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 选择秒的时间pricker对话框
 */
public class SecondTimePickerDialogFragment extends DialogFragment implements View.OnClickListener {
    private WheelView hourWheel;
    private WheelView minuteWheel;
    private WheelView secondWheel;

    private Calendar originalTime;
    private OnTimePickedListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry a Calendar under original_time; initViews reads it to preselect
        // the wheels.
        originalTime = (Calendar) getArguments().get("original_time");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the dialog's content is shown, so that the window gets no title bar.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_fragment_time_pricker_second, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;

            case R.id.btn_confirm:
                // The date and milliseconds come from the current moment; only hour, minute and
                // second come from the wheels. The listener must be set, because it is called
                // without a null check.
                dismiss();
                Calendar time = Calendar.getInstance();
                time.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hourWheel.getSeletedItem()));
                time.set(Calendar.MINUTE, Integer.valueOf(minuteWheel.getSeletedItem()));
                time.set(Calendar.SECOND, Integer.valueOf(secondWheel.getSeletedItem()));
                listener.onTimePicked(time);
                break;
        }
    }

    private void initViews(View rootView) {
        hourWheel = (WheelView) rootView.findViewById(R.id.wheelview_hour);
        setupWheel(hourWheel, 1, 24);
        minuteWheel = (WheelView) rootView.findViewById(R.id.wheelview_minute);
        setupWheel(minuteWheel, 1, 60);
        secondWheel = (WheelView) rootView.findViewById(R.id.wheelview_second);
        setupWheel(secondWheel, 1, 60);
        // Passes the raw field values; for example, 14:05:30 passes 14, 5 and 30. In each wheel,
        // the item at list index i is the string of i.
        hourWheel.setSeletion(originalTime.get(Calendar.HOUR_OF_DAY));
        minuteWheel.setSeletion(originalTime.get(Calendar.MINUTE));
        secondWheel.setSeletion(originalTime.get(Calendar.SECOND));
        ((Button) rootView.findViewById(R.id.btn_cancel)).setOnClickListener(this);
        ((Button) rootView.findViewById(R.id.btn_confirm)).setOnClickListener(this);
    }

    /**
     * Fills the wheel with the strings 0 up to end minus one, giving hours 0 to 23 and minutes or
     * seconds 0 to 59; the offset is handed to the wheel unchanged.
     */
    private void setupWheel(WheelView wheel, int offset, int end) {
        wheel.setOffset(offset);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < end; i++) {
            items.add(String.valueOf(i));
        }
        wheel.setItems(items);
    }

    public void setListener(OnTimePickedListener listener) {
        this.listener = listener;
    }

    public interface OnTimePickedListener {
        void onTimePicked(Calendar time);
    }

}
