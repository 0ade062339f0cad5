/*
 * Popup that edits lists of moving-average periods for two tabs: K-line (tag 1, up to 6 values)
 * and volume (tag 2, up to 5). selectTab reads the tab's comma-separated setting from AppSettings
 * and fills the container with IndicatorParamView rows, reusing recycled rows before creating new
 * ones, then appends an add button while below the cap. saveIndicators writes the rows back as a
 * comma list; it runs on submit and before a tab switch. show registers a receiver that dismisses
 * the popup on the chart activity's pause broadcast, and onDismiss unregisters it and reports the
 * selected tab to the callback.
 */
package com.hc.hctrader.module.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.market.indicator.IndicatorParamView;
import com.hc.hctrader.util.IndicatorSettings;
import com.lk.jgjtrader.R;

import java.util.LinkedList;
import java.util.List;

public class IndicatorParamPopup implements View.OnClickListener, PopupWindow.OnDismissListener {
	private PopupWindow popupWindow;

	private AppSettings settings = AppSettings.getInstance();
	float density = settings.getScale();
	private IndicatorTypeListener callback;
	private CompoundButton klineTab;
	private CompoundButton volumeTab;
	/**
	 * Rows shown now, in display order; saveIndicators writes their values in this order.
	 */
	private List<IndicatorParamView> activeItems = new LinkedList<>();
	/**
	 * Rows taken out of view, kept for reuse; each row moves between this list and activeItems, so
	 * its delete button is built only once.
	 */
	private List<IndicatorParamView> recycledItems = new LinkedList<>();
	private LinearLayout itemContainer;
	private TextView describeText;
	private View anchorView;
	private ScrollView scrollView;
	/**
	 * Row cap for the current tab, set by selectTab (6 for K-line, 5 for volume) and checked by
	 * refreshAddButton and the add-button click.
	 */
	private int maxCount;
	private LinearLayout addButtonLayout;
	private Context context;
	private CompoundButton selectedTab;
	private String indicatorConfig="";
	private DismissReceiver dismissReceiver;

	public IndicatorParamPopup(Context context, View parent) {
		anchorView = parent;
		this.context = context;
		View view = View.inflate(context, R.layout.popupwindow_marketchart_indicator_parameter_setting, null);
		view.findViewById(R.id.back).setOnClickListener(this);
		view.findViewById(R.id.submit).setOnClickListener(this);

		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
		popupWindow.setOnDismissListener(this);
		addTabs(context, (FrameLayout) view.findViewById(R.id.title_container));
		itemContainer = (LinearLayout) view.findViewById(R.id.container);
		describeText = (TextView) view.findViewById(R.id.indicator_describe);

		view.findViewById(R.id.rollback).setOnClickListener(this);
		scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
	}



	/**
	 * Both tabs share the id R.id.rb, so onClick tells them apart by tag; tags 1 and 2 are the
	 * type codes used by selectTab, saveIndicators and the callback.
	 */
	protected void addTabs(Context context, FrameLayout titleLayout) {
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		View radioButtonView = View.inflate(context, R.layout.radiobutton_start, null);
		klineTab = (CompoundButton) radioButtonView.findViewById(R.id.rb);
		klineTab.setText(context.getResources().getString(R.string.k_line));
		klineTab.setTag(1);
		klineTab.setOnClickListener(this);

		View radioButtonView2 = View.inflate(context, R.layout.radiobutton_end, null);
		volumeTab = (CompoundButton) radioButtonView2.findViewById(R.id.rb);
		volumeTab.setText(context.getResources().getString(R.string.k_volume));
		volumeTab.setTag(2);
		volumeTab.setOnClickListener(this);

		linearLayout.addView(radioButtonView);
		linearLayout.addView(radioButtonView2);
		titleLayout.addView(linearLayout);
	}

	/**
	 * Opens on the tab stored as default, which is updated whenever the user switches tabs.
	 */
	public void show() {
		selectTab(settings.getKlineMaDefault());
		dismissReceiver = new DismissReceiver();
		IntentFilter filter = new IntentFilter();
		// DismissReceiver closes the popup when a broadcast with this action arrives; onDismiss
		// unregisters it.
		filter.addAction("com.hc.hctrader.module.market.MarketChartActivity.onPause");
		context.registerReceiver(dismissReceiver, filter);
		scrollView.scrollTo(0, 0);
		popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Overwrites the current tab's saved list with the value from the label getter, then
			// reloads the rows from it, dropping unsaved edits.
			case R.id.rollback:
				int type = (Integer) selectedTab.getTag();
				if (type == 1) {
					String config = settings.getKlineMaLabel();
					settings.setKlineMa(config);
				} else {
					String config = settings.getVolumeMaLabel();
					settings.setKlineVolumeMa(config);
				}
				selectTab(type);
				break;
			case R.id.rb:
				if (selectedTab != v) {
				    // Saves the old tab's rows first, because selectTab rebuilds from settings and
				    // would lose the edits.
				    saveIndicators();
					selectTab((Integer) v.getTag());
					settings.setKlineMaDefault((Integer) v.getTag());
				}else{
					// A click toggles a CompoundButton, so clicking the tab that is already
					// selected would uncheck it; this checks it again.
					selectedTab.setChecked(true);
				}
				break;
			// 1000 is the id of the add-parameter button
			case 1000:
				int endValue;
				if (activeItems.size() == 0) {
					endValue = 5;
				} else {
					// The new period grows from the last row: a last value of 20 gives
					// (int)(25.0)+10 = 35, and 5 gives (int)(6.25)+10 = 16.
					endValue = (int) (activeItems.get(activeItems.size() - 1).getValue() * 1.25f) + 10;
				}
				IndicatorParamView edittextView;
				if (recycledItems.size() > 0) {
					edittextView = recycledItems.remove(0);
					edittextView.setValue(endValue);
				} else {
					edittextView = createIndicatorItem(endValue);
				}
				activeItems.add(edittextView);
				// Inserted before the last child, which is the add button, since that button was
				// visible to be clicked.
				itemContainer.addView(edittextView.paramView, itemContainer.getChildCount() - 1);
				if (activeItems.size() >= maxCount) {
					// Once the cap is reached, the last child is the add button, so removing it
					// hides the button.
					itemContainer.removeViewAt(itemContainer.getChildCount() - 1);
				}
				break;
			case R.id.back:
				popupWindow.dismiss();
				break;
			case R.id.submit:
				saveIndicators();
				popupWindow.dismiss();
				break;
			default:
				// Any other clicked view is a row's delete button, whose tag is its row (set in
				// createIndicatorItem); refreshAddButton puts the add button back at the end if it
				// was hidden.
				IndicatorParamView item = (IndicatorParamView) v.getTag();
				item.dismiss();
				activeItems.remove(item);
				itemContainer.removeView(item.paramView);
				recycledItems.add(item);
				refreshAddButton();
				break;
		}

	}

	/**
	 * Moves every shown row to the recycled list and rebuilds from the saved setting, so unsaved
	 * edits on the current tab are discarded; callers save first when they need them.
	 */
	private void selectTab(int type) {
		resetItems();
		itemContainer.removeAllViews();
		recycledItems.addAll(activeItems);
		activeItems.clear();

		klineTab.setChecked(type == 1);
		volumeTab.setChecked(type == 2);
		selectedTab = type == 1 ? klineTab : volumeTab;
		String describe = null;
		switch (type) {
			case 1:
				indicatorConfig = settings.getKlineMa();
				describe = context.getString(R.string.KLINE_MA_DES);
				maxCount = 6;
				break;
			case 2:
				indicatorConfig = settings.getKlineVolumeMa();
				describe = context.getString(R.string.VOLUME_MA_DES);
				maxCount = 5;
				break;
		}
		// An empty setting leaves no rows, only the add button.
		if (!TextUtils.isEmpty(indicatorConfig)) {
			int[] params = IndicatorSettings.parseSettings(indicatorConfig);
			for (int i = 0; i < params.length; i++) {
				int tabType = params[i];
				IndicatorParamView edittextView;
				if (recycledItems.size() > 0) {
					edittextView = recycledItems.remove(0);
					edittextView.setValue(tabType);
				} else {
					edittextView = createIndicatorItem(tabType);
				}
				activeItems.add(edittextView);
				itemContainer.addView(edittextView.paramView);
			}
		}
		refreshAddButton();
		describeText.setText(describe);
	}

	/**
	 * Builds the add button once and reuses it; on later calls it is removed first, so it is never
	 * added twice and always ends up as the last child. It does nothing at the cap.
	 */
	private void refreshAddButton() {
		if (activeItems.size() < maxCount) {
			if (addButtonLayout == null) {
				addButtonLayout = new LinearLayout(context);
				addButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
				addButtonLayout.setGravity(Gravity.CENTER_VERTICAL);

				ImageView imageView = new ImageView(context);
				imageView.setImageResource(R.drawable.add_param_icon);
				imageView.setBackgroundResource(R.drawable.shape_radius_blue_border);
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				addButtonLayout.addView(imageView);
				ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
				((LinearLayout.LayoutParams) layoutParams).height = (int) (42 * settings.getScale() + 0.5f);
				((LinearLayout.LayoutParams) layoutParams).width = (int) (80 * settings.getScale() + 0.5f);
				imageView.setLayoutParams(layoutParams);
				imageView.setOnClickListener(this);
				// Matches case 1000 in onClick.
				imageView.setId(1000);

				TextView des = new TextView(context);
				des.setPadding((int) (5f * density + 0.5f), 0, 0, 0);
				des.setTextColor(context.getResources().getColor(R.color.text_dialog_trade_record));
				addButtonLayout.addView(des);
			} else {
				itemContainer.removeView(addButtonLayout);
			}
			// Child 1 is the hint text view added above; its text includes the current maxCount,
			// so it is refreshed on every call.
			TextView des = (TextView) addButtonLayout.getChildAt(1);
			// The second argument is used only when the line.separator property is unset.
			String lineSeparator = System.getProperty("line.separator", "/n");
			des.setText(context.getResources().getString(R.string.k_line_before) + lineSeparator + context.getResources().getString(R.string.k_line_between)
					+ maxCount + context.getResources().getString(R.string.k_line_after));
			itemContainer.addView(addButtonLayout);
		}
	}

	/**
	 * Joins row values with commas and drops the trailing one: rows 5, 10, 20 give "5,10,20", and
	 * no rows give an empty string.
	 */
	private void saveIndicators() {
		StringBuilder params = new StringBuilder();
		for (int i = 0; i < activeItems.size(); i++) {
			IndicatorParamView item = activeItems.get(i);
			params.append(item.getValue());
			params.append(",");
		}
		if (params.length() > 0) {
			params.delete(params.length() - 1, params.length());
		}
		// selectedTab is set by selectTab, so show must have run before this.
		switch ((Integer) selectedTab.getTag()) {
			case 1:
				settings.setKlineMa(params.toString());
				break;
			case 2:
				settings.setKlineVolumeMa(params.toString());
				break;
		}
	}


	private View createDeleteButton() {
		TextView deleteButton = new TextView(context);
		deleteButton.setLayoutParams(new ViewGroup.LayoutParams((int) (80 * density + 0.5f), ViewGroup.LayoutParams.MATCH_PARENT));
		deleteButton.setBackgroundColor(context.getResources().getColor(R.color.theme_red));
		deleteButton.setText(context.getResources().getString(R.string.action_delete));
		deleteButton.setTextColor(context.getResources().getColor(R.color.theme_white));
		deleteButton.setGravity(Gravity.CENTER);
		return deleteButton;
	}

	/**
	 * The button's tag links it back to its row for the delete branch of onClick.
	 */
	private IndicatorParamView createIndicatorItem(int value) {
		IndicatorParamView indicatorItem = new IndicatorParamView(context, value, true);
		View deleteButton = createDeleteButton();
		indicatorItem.addContent(deleteButton);
		deleteButton.setTag(indicatorItem);
		deleteButton.setOnClickListener(this);
		return indicatorItem;
	}

	@Override
	public void onDismiss() {
		resetItems();
		if (callback != null) {
			int tabType = (Integer) selectedTab.getTag();
			callback.onIndicatorTabChanged(tabType);
		}
		if (dismissReceiver != null)
		context.unregisterReceiver(dismissReceiver);
		// Cleared so that a later dismissal does not unregister the same receiver again.
		dismissReceiver=null;
	}

	public void setCallback(IndicatorTypeListener callback) {
		this.callback = callback;
	}

	public interface IndicatorTypeListener {
		void onIndicatorTabChanged(int type);
	}

	private void resetItems() {
		for (IndicatorParamView item : activeItems) {
			item.dismiss();
		}
	}

	public boolean isShowing() {
		return popupWindow != null ? popupWindow.isShowing() : false;
	}

	public void dismiss() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}

	}

	private class DismissReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}
	}

}
