/*
 * Builds the K-line chart settings panel and passes user actions to the host activity, which must
 * implement ChartActionListener because onAttach casts it. onCreateView inflates the layout, then
 * wires the cycle tabs, the move and zoom buttons, the moving-average switch and the indicator
 * switch. Each switch starts from the value saved in AppSettings. In the normal path a toggle
 * recolors the track, tells the listener and saves the new state back. Holding a move button
 * schedules repeated moves on AppSettings' scheduler and posts each move to the UI thread. The two
 * parameter popups are created on first click, reused after that, and closed when the view is
 * destroyed.
 */
package com.hc.hctrader.module.market;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.util.ClickThrottle;
import com.lk.jgjtrader.R;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class KLineChartSettingFragment extends BaseFragment implements View.OnClickListener {
	private ChartActionListener listener;
	protected final AppSettings appSettings = AppSettings.getInstance();
    private Switch averageSwitch;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement
        // ChartActionListener. Every callback below uses listener, so attach must happen before
        // any of them run.
        listener = (ChartActionListener) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_marketchart_kline_setting, null);
        initTabs(view);
        initChartControls(view);
        initAverageSwitch(view);
        initIndicatorSwitch(view);
        return view;
    }

    //指标开关初始化
    @SuppressLint("NewApi")
    private void initIndicatorSwitch(final View view) {
    	initIndicatorList(view);
        indicatorSwitch = (Switch) view.findViewById(R.id.indicatorSwitch);
        indicatorSwitch.setChecked(appSettings.getKlineIndicatorShow());
		// If setting the thumb or track drawables throws, the catch only sets the on/off text. In
		// that case no change listener is registered, so toggling this switch neither notifies the
		// chart nor saves the setting.
		try {
			indicatorSwitch.setThumbResource(R.drawable.ic_kline_switch);  
			// The first track drawable follows the saved checked state, so the look matches the
			// setting before any toggle.
			int resId = indicatorSwitch.isChecked() ? R.drawable.background_switch_on : R.drawable.background_switch_off;
			indicatorSwitch.setTrackResource(resId);  
			indicatorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton view, boolean on) {
					int resId = on ? R.drawable.background_switch_on : R.drawable.background_switch_off;
					indicatorSwitch.setTrackResource(resId);
					// The chart is updated first and the setting saved second. Clicking the
					// indicator_item row reaches here too, because onClick flips the switch.
					listener.setIndicatorVisible(on);
					appSettings.setKlineIndicatorShow(on);
				}
			});
		} catch(Throwable e) {
			indicatorSwitch.setTextOn(getResources().getString(R.string.switch_on));
			indicatorSwitch.setTextOff(getResources().getString(R.string.switch_off));
		}		
		view.findViewById(R.id.indicator_set).setOnClickListener(this);
		view.findViewById(R.id.indicator_item).setOnClickListener(this);
     }

    //指标标签
    private void initIndicatorList(final View view) {
    	final RecyclerView indicatorType = (RecyclerView) view.findViewById(R.id.indicator_type);
    	final IndicatorTabBinder binder = new IndicatorTabBinder();
    	binder.bind(indicatorType);
    }
    //点击弹出指标设置弹框
    public void showIndicatorPopup() {
    	// The popup is built once, which needs a live activity and the chart view from the
    	// listener, and then reused on later calls.
    	if(indicatorPopup==null) {
    		indicatorPopup = new KlineIndicatorPopup(getActivity(), listener.getChartView());
    	}
    	indicatorPopup.show();
    }
    /**
     * These are declared after the methods that assign them. The popups stay null until their
     * first click.
     */
    private Switch indicatorSwitch;
    private KlineIndicatorPopup indicatorPopup;
    private IndicatorParamPopup averagePopup;
    /**
     * A Handler made with no Looper argument binds to the constructing thread's Looper. Moves are
     * posted through it so moveChart runs on that thread and not on the scheduler's thread.
     */
    private Handler uiHandler = new Handler();
	 
    //均线开关初始化
    @SuppressLint("NewApi")
	private void initAverageSwitch(final View view) {
        averageSwitch = (Switch) view.findViewById(R.id.averageSwitch);  
        averageSwitch.setChecked(appSettings.getKlineMaShow());
        
		try {
			averageSwitch.setThumbResource(R.drawable.ic_kline_switch);  
			int resId = averageSwitch.isChecked() ? R.drawable.background_switch_on : R.drawable.background_switch_off;
			averageSwitch.setTrackResource(resId);  
			averageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton view, boolean on) {
					int resId = on ? R.drawable.background_switch_on : R.drawable.background_switch_off;
					averageSwitch.setTrackResource(resId);  
					listener.setAverageVisible(on);
					appSettings.setKlineMaShow(on);
				}
			});
		} catch(Throwable e) {
			averageSwitch.setTextOn(getResources().getString(R.string.switch_on));
			averageSwitch.setTextOff(getResources().getString(R.string.switch_off));
		}
		view.findViewById(R.id.average_setting).setOnClickListener(this);
		view.findViewById(R.id.average_item).setOnClickListener(this);
    }

	//图表联动控制初始化
	private void initChartControls(final View view) {
        // The step passed to moveChart is -1 for the left button and +1 for the right button.
        view.findViewById(R.id.kline_move_left).setOnTouchListener(new RepeatTouchListener(-1));
        view.findViewById(R.id.kline_move_right).setOnTouchListener(new RepeatTouchListener(+1));
        view.findViewById(R.id.zoomIn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                listener.zoomIn();
            }
        });
        view.findViewById(R.id.zoomOut).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                listener.zoomOut();
            }
        });
    }

    private void initTabs(final View view) {
        new KlineCyclePicker().bindView(view, getChildFragmentManager());
    }
	

    //图控制按钮联动
    private class RepeatTouchListener implements View.OnTouchListener {
        private final int step;
        /**
         * Both futures are set on ACTION_DOWN and cancelled on ACTION_UP or ACTION_CANCEL, and
         * both are guarded by this listener's monitor.
         */
        private ScheduledFuture<?> scheduledMove, scheduledLongPress;

        private Runnable longPressRunnable = new Runnable() {

            @Override
            public void run() {
                // This shares a lock with the release branch of onTouch. If the finger has already
                // lifted, scheduledMove is cancelled, the check fails, and no faster repeat is
                // started after release.
                synchronized (RepeatTouchListener.this) {
                    if (!scheduledMove.isCancelled()) {
                        scheduledMove.cancel(true);
                        // After a long hold the move period drops from 100 to 25 in
                        // scheduleRepeating's units, which gives four times as many moves per
                        // interval.
                        scheduledMove = appSettings.scheduleRepeating(moveRunnable, 0, 25);
                    }
                }
            }
        };

        private Runnable moveRunnable = new Runnable() {

            @Override
            public void run() {
                // This runs on the scheduler's thread, so it only posts the actual move to
                // uiHandler.
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.moveChart(step);
                    }
                });
            }
        };

        public RepeatTouchListener(final int step) {
            this.step = step;
        }

        @SuppressLint("ClickableViewAccessibility")
		@Override
        public boolean onTouch(final View view, final MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.setPressed(true);
                    // The delay of 0 makes the first move immediate, then one move every 100
                    // units. The long-press speed-up fires after 4 seconds of holding.
                    scheduledMove = appSettings.scheduleRepeating(moveRunnable, 0, 100);
                    scheduledLongPress = appSettings.scheduleDelayed(longPressRunnable, 4, TimeUnit.SECONDS);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    synchronized (this) {
                        scheduledMove.cancel(true);
                        scheduledLongPress.cancel(true);
                    }
                    view.setPressed(false);
                    break;
            }
            // Returning true consumes ACTION_DOWN, so the later UP or CANCEL events are delivered
            // here and can stop the repeats.
            return true;
        }
    };

    //接口方法回调
    public static interface ChartActionListener {

        public void moveChart(int step);

        public void zoomIn();

        public void zoomOut();

        public void setIndicatorVisible(boolean visible);

        public void setAverageVisible(boolean checked);

        /**
         * The caller passes the tab index chosen in IndicatorParamPopup, not a period length.
         */
        public void setAveragePeriod(int period);
        
        public View getChartView();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId() ) {
        case R.id.average_item:
        	// Flipping the switch in code fires its OnCheckedChangeListener, so a row click
        	// behaves like a direct toggle.
        	averageSwitch.setChecked(!averageSwitch.isChecked());
        	break;
        case R.id.average_setting:
    		if(averagePopup==null) {
    			averagePopup = new IndicatorParamPopup(getActivity(), listener.getChartView());
    			averagePopup.setCallback(new IndicatorParamPopup.IndicatorTypeListener() {

    				@Override
    				public void onIndicatorTabChanged(int index) {
    					listener.setAveragePeriod(index);
    				}
    			});
    		}
    		averagePopup.show();
        	break;
        case R.id.indicator_item:
        	indicatorSwitch.setChecked(!indicatorSwitch.isChecked());
        	break;
        case R.id.indicator_set:
        	// The popup opens only when ClickThrottle.isDoubleTap() returns false, so a rapid
        	// repeated tap is ignored.
        	if(!ClickThrottle.isDoubleTap()) 
        		showIndicatorPopup();
        	break;
        }
	}
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only popups that exist and are currently showing are closed. The average popup is
        // dismissed while the indicator popup is hidden, and both instances stay in their fields
        // for reuse.
        if(averagePopup!=null && averagePopup.isShowing()) {
        	averagePopup.dismiss();
        }
        if(indicatorPopup!=null && indicatorPopup.isShowing()) {
        	indicatorPopup.hide();
        }
    }
}
