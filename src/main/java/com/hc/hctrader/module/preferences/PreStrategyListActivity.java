/*
 * Shows the user's preset trading strategies in a list, with a switch that turns preset-strategy
 * confirmation on or off. loadStrategies reads every stored key from appManager and maps it to an
 * instrument code through the session's variety-instrument map. It fills the strategies list,
 * which the adapter shares by reference. The search popup adds or removes strategies, and the row
 * edit button opens a dialog whose confirm reloads the list. onDestroy wipes the stored strategies
 * and saves the in-memory list again, keyed by product code.
 */
package com.hc.hctrader.module.preferences;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.hc.hctrader.BaseActivity;
import com.hc.hctrader.model.TradeStrategy;
import com.hc.hctrader.module.general.PreStrategySearchFragment;
import com.hc.hctrader.module.general.SearchFragment;
import com.hc.hctrader.module.trade.strategy.AbsStrategyDialogFragment;
import com.hc.hctrader.module.trade.strategy.PreStrategyDialogFragment;
import com.hc.hctrader.util.ClickThrottle;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.a.a.market.Instrument;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.jgjtrader.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Receives clicks from the switch container, the action-bar back button and the search icon, and
 * routes them in onClick by view id.
 */
public class PreStrategyListActivity extends BaseActivity implements
		View.OnClickListener {

	private Switch preStrategySwitch = null;
	/**
	 * The adapter is given this same instance, so each add, remove or clear here followed by
	 * notifyDataSetChanged is what refreshes the ListView. Each element's instrument field holds
	 * an instrument code, not a variety key.
	 */
	private ArrayList<TradeStrategy> strategies;
	private StrategyAdapter adapter;
	/**
	 * Built on the first search-icon click and reused by every later click.
	 */
	private PopupWindow popupWindow = null;
	private PreStrategySearchFragment searchFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_pre_strategy_list);

		// 点击框体，也能改变checked状态
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_pre_strategy_container);
		layout.setOnClickListener(this);

		preStrategySwitch = (Switch) findViewById(R.id.switch_pre_strategy);
		// Set before the listener is attached, so restoring the saved state does not write it back
		// to appManager.
		preStrategySwitch.setChecked(appManager.getPreStrategyConfirm());
		applySwitchStyle(preStrategySwitch);

		preStrategySwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@SuppressLint("NewApi")
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Saves on every toggle, then swaps the track drawable to match the new
						// state.
						appManager.setPreStrategyConfirm(isChecked);
						if (isChecked) {
							preStrategySwitch
									.setTrackResource(R.drawable.background_switch_on);
						} else {
							preStrategySwitch
									.setTrackResource(R.drawable.background_switch_off);
						}
					}
				});

		// Must exist before the adapter is built and before loadStrategies fills it.
		strategies = new ArrayList<TradeStrategy>();
		ListView listview = (ListView) findViewById(R.id.listview_pre_strategy);
		adapter = new StrategyAdapter(this, R.layout.item_pre_strategy,
				strategies);
		listview.setAdapter(adapter);
		loadStrategies();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing first means strategies removed in this screen are not left in storage. Each
		// remaining one is saved under the product code of the instrument found from its stored
		// instrument code.
		appManager.clearPreStrategies(); // 先删除原有的数据，再保存
		Iterator<TradeStrategy> it = strategies.iterator();
		while (it.hasNext()) {
			TradeStrategy strategy = it.next();
			Instrument ins = InstrumentCache.getInstrumentByCode(strategy
					.getInstrument());
			appManager.savePreStrategy(ins.getProductCode(), strategy);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_pre_strategy_container:
			// Inverts the current state; setChecked fires the switch listener, which does the
			// saving.
			boolean isChecked = preStrategySwitch.isChecked() ? false : true;
			preStrategySwitch.setChecked(isChecked);
			break;
		// 标题栏左侧的返回按钮
		case R.id.actionbar_settlement_back:
			finish();
			break;
		case R.id.actionbar_query_icon_setting:
			if (popupWindow == null) {
				// popupwindow add a layout
				View view = LayoutInflater.from(PreStrategyListActivity.this)
						.inflate(R.layout.popupwindow_pre_strategy_search, null);
				// 设置要显示的view
				popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
						(int) (175 * appManager.getScale()), true);
				popupWindow.setTouchable(true);
				popupWindow
						.setAnimationStyle(android.R.style.Animation_InputMethod);
				// A background drawable is set, here fully transparent.
				popupWindow.setBackgroundDrawable(new ColorDrawable(0));
				searchFragment = (PreStrategySearchFragment) getSupportFragmentManager()
						.findFragmentById(R.id.pre_strategy_fragment);
				searchFragment
						.setListener(new SearchFragment.SearchListener() {
							@Override
							public void onInstrumentClicked(EditText inputView,
									String code) {
							}

							@Override
							public void onMarkChanged(String code,
									Instrument instrument, boolean isChecked,
									boolean isPc) {
								// A checked mark means the variety already has a strategy. The
								// loop removes the first list entry whose instrument matches the
								// code mapped from this variety, then the stored entry is removed
								// under the variety code itself.
								if (isChecked) // 处于选中状态-删除的逻辑
								{
									for (int i = 0; i < strategies.size(); i++) {
										Map<String, Instrument> map = (Map<String, Instrument>) appManager
												.checkSession(
												PreStrategyListActivity.this)
												.getAttribute(
														"com.lk.lktrader.variety_instrument_map");
										Instrument intru = map.get(code);
										String instrunCode = intru.getCode();
										if (strategies.get(i).getInstrument()
												.equals(instrunCode)) {
											strategies.remove(i);
											break;
										}
									}
									appManager.removePreStrategy(code);
									appManager
											.showMessage(getResources()
													.getString(
															R.string.flash_params_delete_add));
									adapter.notifyDataSetChanged();
								} else // 处于非选中状态添加的逻辑
								{
									// New strategies start as type 1 (the spread label in
									// describeStrategyType) with zero limits and threshold, and
									// pricing type 0 (the market-price label in
									// describeExecuteMode).
									TradeStrategy strategy = new TradeStrategy();
									strategy.setStrategyType(1);
									strategy.setProfitLimit(0f);
									strategy.setLossLimit(0f);
									strategy.setStrategyThreshold(0f);
									strategy.setPricingType(0);
									strategy.setPrice(0f);
									Map<String, Instrument> map = (Map<String, Instrument>) appManager
											.checkSession(PreStrategyListActivity.this)
											.getAttribute("com.lk.lktrader.variety_instrument_map");
									Instrument intru = map.get(code);
									strategy.setInstrument(intru.getCode());
									strategies.add(strategy);
									// Saved under the variety code, the same key form that
									// loadStrategies later reads back.
									appManager.savePreStrategy(code,
											strategy);
									adapter.notifyDataSetChanged();
									appManager
											.showMessage(getResources()
													.getString(
															R.string.flash_params_add_delete));
								}
							}

						});

			}
			// 设置popupwindow的显示位置，此处是在手机屏幕底部
			popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			break;
		}

	}

	// 单击修改弹框
	private void showStrategyDialog(int position) {
		// Ignores a second tap that ClickThrottle counts as a double tap, so one press opens only
		// one dialog.
		if (!ClickThrottle.isDoubleTap()) {
			Instrument instrument = InstrumentCache
					.getInstrumentByCode(strategies.get(position)
							.getInstrument());
			PreStrategyDialogFragment dialog = PreStrategyDialogFragment
					.newInstance(instrument);
			dialog.show(getSupportFragmentManager(), null);
			dialog.setListener(new AbsStrategyDialogFragment.StrategyListener() {
				@Override
				public void onStrategyConfirmed(TradeStrategy strategy) {
					// Reloads everything from appManager instead of patching one row, so the list
					// matches what the dialog stored. Cancel leaves the list as it is.
					strategies.clear();
					loadStrategies();
				}

				@Override
				public void onStrategyCancelled(boolean isPreStrategy) {
				}
			});
		}
	}

	private void loadStrategies() {
		// Keys are variety codes. Each one with a stored strategy is resolved through the session
		// map, and the strategy's instrument field is overwritten with the mapped instrument code.
		String[] contracts = (String[]) appManager.getPreStrategyKeys()
				.toArray(new String[0]);// 将预设策略的set转换成数组
		List<String> set = new ArrayList<String>();
		for (int i = 0; i < contracts.length; i++) {
			String instrument = contracts[i];
			if (!set.contains(instrument)) {
				TradeStrategy strategy = appManager.getPreStrategy(instrument);
				if (strategy != null) {
					Map<String, Instrument> map = (Map<String, Instrument>) appManager.checkSession(
							PreStrategyListActivity.this).getAttribute(
							"com.lk.lktrader.variety_instrument_map");
					Instrument intru = map.get(instrument);
					strategy.setInstrument(intru.getCode());
					// Type 0 strategies get their profit and loss limits reset to zero, and that
					// reset is written back to storage before the strategy is shown.
					if (strategy.getStrategyType() == 0) {
						strategy.setProfitLimit(0f);
						strategy.setLossLimit(0f);
						appManager.savePreStrategy(instrument, strategy);
					}
					strategies.add(strategy);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void initPage() {
		// 设置标题栏主题
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_setting);
		ImageButton backButton = (ImageButton) findViewById(R.id.actionbar_settlement_back);
		TextView headTitle = (TextView) findViewById(R.id.actionbar_query_title_text);
		ImageButton iconSearch = (ImageButton) findViewById(R.id.actionbar_query_icon_setting);
		iconSearch.setVisibility(View.VISIBLE);
		iconSearch.setOnClickListener(this);
		backButton.setOnClickListener(this);
		headTitle.setText("预设策略");
	}

	@SuppressLint("NewApi")
	private void applySwitchStyle(Switch sw) {
		// Custom thumb and track drawables are applied only on API 16 and above; older devices
		// keep the platform look.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			sw.setThumbResource(R.drawable.ic_kline_switch);
			if (sw.isChecked()) {
				sw.setTrackResource(R.drawable.background_switch_on);
			} else {
				sw.setTrackResource(R.drawable.background_switch_off);
			}
		}
	}

	/**
	 * Modes 2 and 3 treat price as a depth level and truncate it, so mode 2 with price 3.7 shows
	 * level 3. Mode 1 prints the float as is, for example 2500.0.
	 */
	private String describeExecuteMode(int executeMode, float price) {
		String result = null;
		switch (executeMode) {
		case 0:
			result = "市价";
			break;
		case 1:
			result = "限价：" + price;
			break;
		case 2:
			result = "对手价:" + (int) price + "档";
			break;
		case 3:
			result = "同向对手价：" + (int) price + "档";
			break;
		}
		return result + "执行";
	}

	/**
	 * Maps types 0 to 4 to their labels; any other type returns null.
	 */
	private String describeStrategyType(int strategyType) {
		String result = null;
		switch (strategyType) {
		case 0:
			result = "指定价格";
			break;
		case 1:
			result = "指定点差";
			break;
		case 2:
			result = "指定百分比";
			break;
		case 3:
			result = "跟踪止盈";
			break;
		case 4:
			result = "跟踪止损";
			break;
		}
		return result;
	}

	/**
	 * Types 0 and 1 pass the limits through the shared price format. Type 2 shows them as raw
	 * floats with a percent sign, so 5 becomes "5.0%". Type 3 adds the threshold before the profit
	 * limit, type 4 shows only the loss limit, and any other type gives an empty string.
	 */
	private String describeStrategyDetail(int strategyType, float profitLimit,
			float lossLimit, float threshold) {
		StringBuilder builder = new StringBuilder();
		NumberFormat format = TradeTextFormat.getPriceFormat();
		switch (strategyType) {
		case 0:
		case 1:
			builder.append("(盈:" + format.format(profitLimit) + ",");
			builder.append("损:" + format.format(lossLimit) + ")");
			break;
		case 2:
			builder.append("(盈:" + profitLimit + "%,");
			builder.append("损:" + lossLimit + "%)");
			break;
		case 3:
			builder.append("(启:" + format.format(threshold) + ",撤:"
					+ format.format(profitLimit) + ",");
			builder.append("损:" + format.format(lossLimit) + ")");
			break;
		case 4:
			builder.append("(撤：" + format.format(lossLimit) + ")");
			break;
		}
		return builder.toString();
	}

	/**
	 * Reads the activity's list directly, so it has no copy to keep in sync.
	 */
	private class StrategyAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<TradeStrategy> strategies;
		private int layoutResId;

		/**
		 * Cached on each row view through setTag, so findViewById runs only when a row is first
		 * inflated.
		 */
		class ViewHolder {
			TextView instrumentText;
			TextView strategyTypeText;
			TextView strategyDetailText;
			TextView thresholdTypeText;
			TextView executeModeText;
			Button editButton;
		}

		public StrategyAdapter(Context context, int resource,
				List<TradeStrategy> strategies) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layoutResId = resource;
			this.strategies = strategies;
		}

		@Override
		public int getCount() {
			return strategies.size();
		}

		@Override
		public Object getItem(int position) {
			return strategies.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so they shift when entries are removed.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(layoutResId, parent, false);
				holder = new ViewHolder();
				holder.instrumentText = (TextView) convertView
						.findViewById(R.id.tv_instrument);
				holder.strategyTypeText = (TextView) convertView
						.findViewById(R.id.tv_strategy_type);
				holder.strategyDetailText = (TextView) convertView
						.findViewById(R.id.tv_strategy_detail);
				holder.thresholdTypeText = (TextView) convertView
						.findViewById(R.id.tv_threshold_type);
				holder.executeModeText = (TextView) convertView
						.findViewById(R.id.tv_execute_mode);
				holder.editButton = (Button) convertView
						.findViewById(R.id.btn_pre_strategy_edit);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			TradeStrategy strategy = strategies.get(position);
			// Uppercasing with Locale.US keeps the result the same whatever the device locale.
			holder.instrumentText.setText(InstrumentCache
					.getInstrumentByCode(strategy.getInstrument())
					.getProductCode().toUpperCase(Locale.US));
			holder.strategyTypeText.setText(describeStrategyType(strategy
					.getStrategyType()));
			holder.strategyDetailText.setText(describeStrategyDetail(
					strategy.getStrategyType(), strategy.getProfitLimit(),
					strategy.getLossLimit(), strategy.getStrategyThreshold()));
			// Every row shows the same fixed trigger label, whatever the strategy.
			holder.thresholdTypeText.setText("最新价触发");
			holder.executeModeText.setText(describeExecuteMode(
					strategy.getPricingType(), strategy.getPrice()));
			// Reassigned on every bind because recycled rows move to new positions, and the
			// listener must capture the current one.
			holder.editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showStrategyDialog(position);
				}
			});
			return convertView;
		}
	}

}
