/*
 * Popup for editing an indicator's integer parameters, shown at the bottom of the anchor view.
 * show() takes the indicator name and an optional parameter string, and fills the container with
 * one IndicatorParamView per value. It reuses views from earlier calls and registers a receiver
 * that closes the popup on the chart's pause broadcast. Submit joins the first paramCount values
 * with commas and saves them under the indicator name. Rollback applies and saves the settings
 * string held for the indicator, and dismissing unregisters the receiver.
 */
package com.hc.hctrader.module.market.indicator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.util.IndicatorSettings;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.List;

public class IndicatorPopup implements View.OnClickListener, PopupWindow.OnDismissListener {
    private PopupWindow popup;
    private Context context;
    private TextView titleView;
    private TextView describeView;
    private LinearLayout container;
    private View parameterPanel;
    private String indicatorName;
    private AppSettings appConfig = AppSettings.getInstance();
    /**
     * Grows across calls and never shrinks; only the first paramCount entries belong to the
     * current indicator.
     */
    private List<IndicatorParamView> paramViews = new ArrayList<IndicatorParamView>();
    private PopupWindow.OnDismissListener dismissListener;
    /**
     * Number of parameters shown now; saveParams and rollback read only this many views.
     */
    private int paramCount;
    private View anchorView;
    private DismissReceiver dismissReceiver;
    private ScrollView scrollView;

    public IndicatorPopup(Context context, View anchorView) {
        this.anchorView = anchorView;
        this.context = context;

        View view = View.inflate(context, R.layout.popupwindow_marketchart_indicator_parameter_setting, null);
        //bind back and submit
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.submit).setOnClickListener(this);
        popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setAnimationStyle(android.R.style.Animation_InputMethod);
        popup.setOnDismissListener(this);
        FrameLayout titleContainer = (FrameLayout) view.findViewById(R.id.title_container);
        titleView = new TextView(context);
        titleContainer.addView(titleView);

        container = (LinearLayout) view.findViewById(R.id.container);
        parameterPanel = view.findViewById(R.id.parameter);
        describeView = (TextView) view.findViewById(R.id.indicator_describe);
        view.findViewById(R.id.rollback).setOnClickListener(this);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
    }

    /**
     * parameters[0] is the indicator name, and parameters[1], if present, is its settings string.
     */
    public void show(String[] parameters) {
        container.removeAllViews();
        indicatorName = parameters[0];
        // convert parameters
        int[] paramValues = new int[0];
        // With no settings string the count is 0, and the parameter panel is hidden.
        if (parameters.length > 1) {
            paramValues = IndicatorSettings.parseSettings(parameters[1]);
        }
        paramCount = paramValues.length;
        titleView.setText(indicatorName + context.getResources().getString(R.string.indicator_params_setting));
        // set parameters
        for (int i = 0; i < paramValues.length; i++) {
            IndicatorParamView paramView;
            // add param view if necessary
            if (paramViews.size() <= i) {
                // Views are created only when the list is shorter than needed. For example, a
                // first show with 3 values creates 3 views, and a later show with 2 values reuses
                // the first two and leaves the third out of the container.
                paramView = new IndicatorParamView(context, paramValues[i]);
                paramViews.add(paramView);
            } else {
                // OR update view
                paramView = paramViews.get(i);
                paramView.setValue(paramValues[i]);
            }
            container.addView(paramView.paramView);
        }
        if (paramValues.length > 0)
            parameterPanel.setVisibility(View.VISIBLE);
        else
            parameterPanel.setVisibility(View.GONE);

        // The description comes from the string resource named after the indicator plus "_DES".
        describeView.setText(context.getResources().getIdentifier(indicatorName + "_DES", "string",
                context.getPackageName()));

        // The receiver is registered on each show and unregistered in onDismiss.
        dismissReceiver = new DismissReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.hc.hctrader.module.market.MarketChartActivity.onPause");
        context.registerReceiver(dismissReceiver, filter);
        scrollView.scrollTo(0, 0);
        popup.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                popup.dismiss();
                break;
            case R.id.submit:
                saveParams();
                popup.dismiss();
                break;
            case R.id.rollback:
                // Rollback stores the settings string straight away, without waiting for submit.
                if (paramCount < 1) {
                    break;
                }
                // Reads the settings string that appConfig returns for this name, applies its
                // values to the views in order, and saves it.
                String defaultValue = appConfig.getIndicatorDisplayName(indicatorName);
                int[] values = IndicatorSettings.parseSettings(defaultValue);
                for (int i = 0; i < values.length; i++) {
                    paramViews.get(i).setValue(values[i]);
                }
                appConfig.setIndicator(indicatorName, defaultValue);
                break;
        }
    }

    /**
     * For example, values 12, 26 and 9 build "12,26,9,", and the trailing comma is then removed.
     */
    private void saveParams() {
        if (paramCount < 1)
            return;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < paramCount; i++) {
            builder.append(paramViews.get(i).getValue());
            builder.append(",");
        }
        builder.delete(builder.length() - 1, builder.length());
        appConfig.setIndicator(indicatorName, builder.toString());
    }

    /**
     * Runs for back, submit and the pause broadcast alike, so the receiver is released whichever
     * way the popup closes.
     */
    @Override
    public void onDismiss() {
        if (dismissListener != null)
            dismissListener.onDismiss();
        if (dismissReceiver != null)
            context.unregisterReceiver(dismissReceiver);
        dismissReceiver = null;
    }

    private class DismissReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (popup != null && popup.isShowing())
                popup.dismiss();
        }
    }

}
