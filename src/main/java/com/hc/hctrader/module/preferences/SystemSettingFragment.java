/*
 * Builds a settings screen that mirrors values from the shared AppSettings singleton into
 * switches, radio buttons and two dropdown popups, and writes most user changes straight back
 * through its setters. onCreate fetches the singleton and the popup item arrays. onCreateView
 * inflates the layout, routes almost every row and control click to one onClick dispatcher keyed
 * by view id, and sets each control's initial state. onResume binds the three chart-line switches,
 * and onDestroyView calls saveAccount. The line-switch fields stay null until onResume has run, so
 * their onClick cases depend on that order.
 */
package com.hc.hctrader.module.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.data.callback.LoadListener;
import com.hc.hctrader.data.callback.UpdateCheckTask;
import com.hc.hctrader.module.custom.DialogHelper;
import com.hc.hctrader.module.general.InstrumentInfo;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the single OnClickListener for every row and control, so one switch on view id decides
 * each action. The InstrumentInfo methods at the end return fixed values for this screen.
 */
public class SystemSettingFragment extends BaseFragment implements OnClickListener, InstrumentInfo {

	/**
	 * Shared singleton assigned in onCreate. It must be set before onCreateView, which reads it
	 * for every initial control state.
	 */
	private AppSettings settings;
	/**
	 * Both are SelectionPopup instances built in onCreateView and shown below their anchor rows.
	 */
	private PopupWindow quickTradePopup, orderFeedbackPopup;
	private LinearLayout quickTradeAnchor, orderFeedbackAnchor;
	/**
	 * The position of a string in these arrays is the index stored through setQuickTradePanel or
	 * setOrderFeedback.
	 */
	private String[] quickTradeItems, orderFeedbackItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = AppSettings.getInstance();
		quickTradeItems = getActivity().getResources().getStringArray(R.array.quick_trade_panel);
		orderFeedbackItems = getActivity().getResources().getStringArray(R.array.order_feedback);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// With a null parent, the root's XML layout parameters are not resolved against the
		// container.
		View view = inflater.inflate(R.layout.fragment_system_setting, null);
		LinearLayout entryParameter = (LinearLayout) view.findViewById(R.id.setting_entry_parameter);
		LinearLayout flashParameter = (LinearLayout) view.findViewById(R.id.setting_flash_parameter);
		LinearLayout pre_strategy = (LinearLayout) view.findViewById(R.id.setting_strategy_pre);
		LinearLayout order_confirmation = (LinearLayout) view.findViewById(R.id.setting_order_confirmation);
		LinearLayout clear_confirmation = (LinearLayout) view.findViewById(R.id.setting_clear_confirmation);
		LinearLayout display_mode = (LinearLayout) view.findViewById(R.id.setting_display_mode);
		LinearLayout market_baseline = (LinearLayout) view.findViewById(R.id.setting_market_baseline);
		LinearLayout quick_trade = (LinearLayout) view.findViewById(R.id.setting_quick_trade);
		LinearLayout order_feedback = (LinearLayout) view.findViewById(R.id.setting_order_feedback);
		LinearLayout strategy = (LinearLayout) view.findViewById(R.id.setting_strategy);
		LinearLayout feedback = (LinearLayout) view.findViewById(R.id.setting_feedback);
		LinearLayout panel_mode = (LinearLayout) view.findViewById(R.id.setting_panel_mode);
		View question = view.findViewById(R.id.set_security_questions);
		// The security-questions row gets a listener only when getType() is 1. Otherwise the row
		// and its divider are hidden, so the set_security_questions case in onClick cannot fire.
		if (settings.getType() == 1) {
			question.setOnClickListener(this);
		} else {
			question.setVisibility(View.GONE);
			view.findViewById(R.id.line).setVisibility(View.GONE);
		}
		LinearLayout password = (LinearLayout) view.findViewById(R.id.setting_password);
		LinearLayout appUpdate = (LinearLayout) view.findViewById(R.id.setting_app_update);
		orderConfirmSwitch = (Switch) view.findViewById(R.id.setting_order_confirm_switch);
		clearConfirmSwitch = (Switch) view.findViewById(R.id.setting_clear_confirm_switch);
		quickTradeAnchor = (LinearLayout) view.findViewById(R.id.quick_trade);
		orderFeedbackAnchor = (LinearLayout) view.findViewById(R.id.order_feedback);
		TextView quickTradeType = (TextView) view.findViewById(R.id.quick_trade_type);
		TextView orderFeedbackType = (TextView) view.findViewById(R.id.order_feedback_type);
		RadioButton modeDefault = (RadioButton) view.findViewById(R.id.setting_default);
		RadioButton modeOrder = (RadioButton) view.findViewById(R.id.setting_order);
		// Insertion order defines the mode numbers: index 0 is the default radio and index 1 is
		// the order radio, matching setDisplayMode(0), setDisplayMode(1) and the modulo cycling in
		// onClick.
		displayModeRadios = new ArrayList<>();
		displayModeRadios.add(modeDefault);
		displayModeRadios.add(modeOrder);
		lastSettlementRadio = (RadioButton) view.findViewById(R.id.setting_last_settlement);
		currentOpenRadio = (RadioButton) view.findViewById(R.id.setting_current_open);
		strategyOnceRadio = (RadioButton) view.findViewById(R.id.setting_strategy_once);
		strategyAllTimeRadio = (RadioButton) view.findViewById(R.id.setting_strategy_all_time);
		panelModeAutoRadio = (RadioButton) view.findViewById(R.id.setting_panel_mode_auto);
		panelModeManualRadio = (RadioButton) view.findViewById(R.id.setting_panel_mode_manual);
		// These must run before the setChecked calls further down. Each track starts as the off
		// drawable, and a later setChecked(true) fires the new listener, which swaps the track to
		// on.
		initConfirmSwitch(orderConfirmSwitch);
		initConfirmSwitch(clearConfirmSwitch);

		modeDefault.setOnClickListener(this);
		strategy.setOnClickListener(this);
		panel_mode.setOnClickListener(this);
		modeOrder.setOnClickListener(this);
		entryParameter.setOnClickListener(this);
		flashParameter.setOnClickListener(this);
		pre_strategy.setOnClickListener(this);
		order_confirmation.setOnClickListener(this);
		clear_confirmation.setOnClickListener(this);
		display_mode.setOnClickListener(this);
		market_baseline.setOnClickListener(this);
		quick_trade.setOnClickListener(this);
		quickTradeAnchor.setOnClickListener(this);
		orderFeedbackAnchor.setOnClickListener(this);
		order_feedback.setOnClickListener(this);
		feedback.setOnClickListener(this);
		password.setOnClickListener(this);
		appUpdate.setOnClickListener(this);
		// The popup lists are built in code, and each uses an ItemListAdapter over the same array
		// its popup reads labels from.
		ListView quickTradePanelList = new ListView(getActivity());
		quickTradePanelList.setAdapter(new ItemListAdapter(getActivity(), R.layout.item_list, quickTradeItems));
		quickTradePanelList.setBackgroundDrawable(getActivity().getResources().getDrawable(
				R.drawable.shape_round_rect_pricing_border_blue));
		quickTradePanelList.setSelector(getResources().getDrawable(R.drawable.background_transparent));
		ListView orderFeedbackList = new ListView(getActivity());
		orderFeedbackList.setAdapter(new ItemListAdapter(getActivity(), R.layout.item_list, orderFeedbackItems));
		orderFeedbackList.setBackgroundDrawable(getActivity().getResources().getDrawable(
				R.drawable.shape_round_rect_pricing_border_blue));
		orderFeedbackList.setSelector(getResources().getDrawable(R.drawable.background_transparent));
		// Width is 80 times the settings scale, so a scale of 2.0 gives 160 pixels. Height wraps
		// the list.
		quickTradePopup = new SelectionPopup(quickTradePanelList, (int) (80 * settings.getScale()),
				ViewGroup.LayoutParams.WRAP_CONTENT, true, quickTradeType, quickTradeItems, new IndexSelectListener() {

					@Override
					public void onIndexSelected(int index) {
						settings.setQuickTradePanel(index);
					}
				});
		quickTradePopup.setTouchable(true);
		quickTradePopup.setAnimationStyle(android.R.style.Animation_Toast);
		// On older platform versions, a PopupWindow needs a non-null background before it will
		// close on an outside touch or the back key.
		quickTradePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		orderFeedbackPopup = new SelectionPopup(orderFeedbackList, (int) (80 * settings.getScale()),
				ViewGroup.LayoutParams.WRAP_CONTENT, true, orderFeedbackType, orderFeedbackItems,
				new IndexSelectListener() {
					@Override
					public void onIndexSelected(int index) {
						settings.setOrderFeedback(index);
					}
				});
		orderFeedbackPopup.setTouchable(true);
		orderFeedbackPopup.setAnimationStyle(android.R.style.Animation_Toast);
		orderFeedbackPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The switches also route to onClick, so tapping the switch or its row both run the same
		// toggle case.
		orderConfirmSwitch.setOnClickListener(this);
		clearConfirmSwitch.setOnClickListener(this);
		lastSettlementRadio.setOnClickListener(this);
		currentOpenRadio.setOnClickListener(this);
		strategyOnceRadio.setOnClickListener(this);
		strategyAllTimeRadio.setOnClickListener(this);
		panelModeAutoRadio.setOnClickListener(this);
		panelModeManualRadio.setOnClickListener(this);
		orderConfirmSwitch.setChecked(settings.getOrderConfirm());
		// Local copy that the order-confirmation case in onClick flips, instead of reading
		// settings again.
		orderConfirmed = settings.getOrderConfirm();
		clearConfirmSwitch.setChecked(settings.getClearConfirm());
		setDisplayMode(settings.getPositionDisplayMode());
		String[] items = getResources().getStringArray(R.array.quick_trade_panel);
		// Clamps a stale stored index. For example, with 3 items and a stored 5, the index becomes
		// 0 before it is used to index the array.
		if (settings.getQuickTradePanel() >= items.length) {
			settings.setQuickTradePanel(0);
		}
		quickTradeIndex = settings.getQuickTradePanel();
		quickTradeType.setText(items[quickTradeIndex]);
		orderFeedbackIndex = settings.getOrderFeedback();
		orderFeedbackType.setText(getActivity().getResources().getStringArray(R.array.order_feedback)[orderFeedbackIndex]);
		// A baseline of 1 selects last settlement, and any other value selects current open.
		if (settings.getMarketBaseline() == 1) {
			lastSettlementRadio.setChecked(true);
		} else {
			currentOpenRadio.setChecked(true);
		}

		// 0 checks the once radio and 1 checks the all-time radio. Any other value leaves both
		// unchecked.
		int strategyType = settings.getStrategyLifeType();
		if (strategyType == 0) {
			strategyOnceRadio.setChecked(true);
		} else if (strategyType == 1) {
			strategyAllTimeRadio.setChecked(true);
		}
		// 0 selects auto, and any other value selects manual.
		if (settings.getPanelMode() == 0) {
			panelModeAutoRadio.setChecked(true);
		} else {
			panelModeManualRadio.setChecked(true);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinding on every resume re-reads the three line settings, so the switches reflect the
		// current stored values each time the screen returns.
		bindLineSwitches(getView());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Changes made on this screen are followed by saveAccount once the view is torn down.
		settings.saveAccount();
	}

	@Override
	public void onClick(View v) {
		// A row and the control inside it share a case, so either tap gives the same result.
		switch (v.getId()) {
		case R.id.setting_default:
			setDisplayMode(0);
			break;
		case R.id.setting_order:
			setDisplayMode(1);
			break;
		case R.id.setting_entry_parameter:
			startActivity(new Intent(getActivity(), InstrumentParamsListActivity.class));
			break;
		case R.id.setting_flash_parameter:
			startActivity(new Intent(getActivity(), FlashParamsListActivity.class));
			break;
		case R.id.setting_strategy_pre:
			startActivity(new Intent(getActivity(), PreStrategyListActivity.class));
			break;
		case R.id.setting_order_confirmation:
		case R.id.setting_order_confirm_switch:
			// Tapping the switch toggles it before this runs. setChecked then forces it to the
			// flipped field value, keeping switch, field and settings in step.
			orderConfirmed = !orderConfirmed;
			settings.setOrderConfirm(orderConfirmed);
			orderConfirmSwitch.setChecked(orderConfirmed);
			break;
		case R.id.setting_clear_confirmation:
		case R.id.setting_clear_confirm_switch:
			// Both lines negate the same stored value. The switch is updated first, before the
			// setter changes what getClearConfirm returns.
			clearConfirmSwitch.setChecked(!settings.getClearConfirm());
			settings.setClearConfirm(!settings.getClearConfirm());
			break;
		case R.id.setting_display_mode:
			// Cycles through the radios. With two of them, 0 becomes 1 and 1 becomes 0.
			setDisplayMode((displayMode + 1) % displayModeRadios.size());
			break;
		case R.id.setting_quick_trade:
		case R.id.quick_trade:
			quickTradePopup.showAsDropDown(quickTradeAnchor);
			break;
		case R.id.setting_order_feedback:
		case R.id.order_feedback:
			orderFeedbackPopup.showAsDropDown(orderFeedbackAnchor);
			break;
		case R.id.setting_strategy:
			// A row tap flips to whichever radio is not checked and stores the matching value.
			// Tapping a radio directly only stores the value, because the radio has already
			// checked itself.
			if (strategyOnceRadio.isChecked()) {
				strategyAllTimeRadio.setChecked(true);
				settings.setStrategyLifeType(1);
			} else {
				strategyOnceRadio.setChecked(true);
				settings.setStrategyLifeType(0);
			}
			break;
		case R.id.setting_strategy_once:
			settings.setStrategyLifeType(0);
			break;
		case R.id.setting_strategy_all_time:
			settings.setStrategyLifeType(1);
			break;
		case R.id.setting_panel_mode:
			if (panelModeAutoRadio.isChecked()) {
				panelModeManualRadio.setChecked(true);
				settings.setPanelMode(1);
			} else {
				panelModeAutoRadio.setChecked(true);
				settings.setPanelMode(0);
			}
			break;
		case R.id.setting_panel_mode_auto:
			settings.setPanelMode(0);
			break;
		case R.id.setting_panel_mode_manual:
			settings.setPanelMode(1);
			break;
		case R.id.setting_market_baseline:
			if (lastSettlementRadio.isChecked()) {
				currentOpenRadio.setChecked(true);
				settings.setMarketBaseline(0);
			} else {
				lastSettlementRadio.setChecked(true);
				settings.setMarketBaseline(1);
			}
			break;
		case R.id.setting_last_settlement:
			settings.setMarketBaseline(1);
			break;
		case R.id.setting_current_open:
			settings.setMarketBaseline(0);
			break;
		case R.id.setting_feedback:
			startActivity(new Intent(getActivity(), FeedbackActivity.class));
			break;
		case R.id.set_security_questions:
			startActivity(new Intent(getActivity(), SecurityQuestionActivity.class));
			break;
		case R.id.setting_password:
			startActivity(new Intent(getActivity(), PasswordModificationActivity.class));
			break;
		case R.id.setting_app_update:
			// The update check runs through settings.execute. Only the error path shows anything,
			// a message built from the error text.
			settings.execute(new UpdateCheckTask(getActivity(), new LoadListener() {

				@Override
				public void onSuccess(Object obj) {

				}

				@Override
				public void onError(String msg, Exception e) {
					settings.showMessage(msg);
				}
			}));
			break;
		case R.id.position_line_switch_container:
			// Flipping the switch fires the checked-change listener installed in initLineSwitch,
			// and that listener stores the new value.
			positionLineSwitch.setChecked(!positionLineSwitch.isChecked());
			break;
		case R.id.order_line_switch_container:
			orderLineSwitch.setChecked(!orderLineSwitch.isChecked());
			break;
		case R.id.strategy_line_switch_container:
			strategyLineSwitch.setChecked(!strategyLineSwitch.isChecked());
			break;
		default:
			break;
		}
	}

	/**
	 * Assigned in onCreateView, except the three line switches, which are assigned in
	 * bindLineSwitches from onResume.
	 */
	private Switch orderConfirmSwitch, clearConfirmSwitch, positionLineSwitch, orderLineSwitch, strategyLineSwitch;
	private RadioButton lastSettlementRadio, currentOpenRadio, strategyOnceRadio, strategyAllTimeRadio,
			panelModeAutoRadio, panelModeManualRadio;
	private boolean orderConfirmed;
	private int quickTradeIndex, orderFeedbackIndex;
	/**
	 * Current index into displayModeRadios, kept so the display-mode row can advance to the next
	 * mode.
	 */
	private int displayMode;
	private List<RadioButton> displayModeRadios;

	/**
	 * Needs a non-null view, which is why it is called from onResume rather than onCreate.
	 */
	private void bindLineSwitches(View view) {
		RelativeLayout position_line_switch_container = (RelativeLayout) view
				.findViewById(R.id.position_line_switch_container);
		positionLineSwitch = (Switch) view.findViewById(R.id.position_line_switch);
		RelativeLayout order_line_switch_container = (RelativeLayout) view
				.findViewById(R.id.order_line_switch_container);
		orderLineSwitch = (Switch) view.findViewById(R.id.order_line_switch);
		RelativeLayout strategy_line_switch_container = (RelativeLayout) view
				.findViewById(R.id.strategy_line_switch_container);
		strategyLineSwitch = (Switch) view.findViewById(R.id.strategy_line_switch);
		position_line_switch_container.setOnClickListener(this);
		order_line_switch_container.setOnClickListener(this);
		strategy_line_switch_container.setOnClickListener(this);
		// All three switch fields are assigned before any listener is installed. The position
		// listener reaches strategyLineSwitch, and onStrategyLineToggled reaches
		// positionLineSwitch.
		initLineSwitch(positionLineSwitch);
		initLineSwitch(orderLineSwitch);
		initLineSwitch(strategyLineSwitch);
	}

	@SuppressLint("NewApi")
	private void initLineSwitch(final Switch lineSwitch) {
		// An id outside the three cases leaves the checked state as it was.
		switch (lineSwitch.getId()) {
		case R.id.position_line_switch:
			lineSwitch.setChecked(settings.getPositionLine());
			break;
		case R.id.order_line_switch:
			lineSwitch.setChecked(settings.getOrderLine());
			break;
		case R.id.strategy_line_switch:
			lineSwitch.setChecked(settings.getStrategyLine());
			break;
		}
		try {
			lineSwitch.setThumbResource(R.drawable.ic_kline_switch);
			// The track is picked from the current state because setChecked ran before this
			// listener existed, so no listener updated it.
			lineSwitch.setTrackResource(lineSwitch.isChecked() ? R.drawable.background_switch_on
					: R.drawable.background_switch_off);
			lineSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
					if (isChecked) {
						lineSwitch.setTrackResource(R.drawable.background_switch_on);
					} else {
						lineSwitch.setTrackResource(R.drawable.background_switch_off);
					}
					switch (lineSwitch.getId()) {
					case R.id.position_line_switch:
						settings.setPositionLine(isChecked);
						// Turning the position line off forces the strategy line off. That
						// setChecked fires the strategy listener, which reaches
						// onStrategyLineToggled(false) and stores false.
						if (!isChecked) {
							strategyLineSwitch.setChecked(false);
						}
						break;
					case R.id.order_line_switch:
						settings.setOrderLine(isChecked);
						break;
					case R.id.strategy_line_switch:
						onStrategyLineToggled(isChecked);
						break;
					}
				}
			});
		} catch (Throwable e) {
			// Fallback for platforms without the drawable setters: text labels and the same per-id
			// storage, with no track swapping.
			lineSwitch.setTextOn(getResources().getString(R.string.switch_on));
			lineSwitch.setTextOff(getResources().getString(R.string.switch_off));
			lineSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
					switch (lineSwitch.getId()) {
					case R.id.position_line_switch:
						settings.setPositionLine(isChecked);
						if (!isChecked) {
							strategyLineSwitch.setChecked(false);
						}
						break;
					case R.id.order_line_switch:
						settings.setOrderLine(isChecked);
						break;
					case R.id.strategy_line_switch:
						onStrategyLineToggled(isChecked);
						break;
					}
				}
			});
		}
	}

	/**
	 * Enabling the strategy line requires the position line. If it is off, a dialog asks first,
	 * and nothing is stored until the user answers. Confirm turns the position switch on, and its
	 * listener stores true, then stores the strategy line as true. The cancel button unchecks the
	 * strategy switch and stores false. Dismissing the dialog only unchecks the switch, and that
	 * switch's listener then calls this method with false, which stores false.
	 */
	private void onStrategyLineToggled(boolean isChecked) {
		if (isChecked) {
			if (!positionLineSwitch.isChecked()) {
				DialogHelper.showConfirmDialog(
						getActivity(),
						"",
						getResources().getString(R.string.strategy_line_open_warning),
						getResources().getString(R.string.action_confirm),
						getResources().getString(R.string.action_cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								positionLineSwitch.setChecked(true);
								settings.setStrategyLine(true);
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								strategyLineSwitch.setChecked(false);
								settings.setStrategyLine(false);
							}
						}, new DialogHelper.DialogCancelCallback() {
							@Override
							public void onCancel() {
								strategyLineSwitch.setChecked(false);
							}
						});
			} else {
				// The position line is already on, so the value is stored without asking.
				settings.setStrategyLine(isChecked);
			}
		} else {
			settings.setStrategyLine(false);
		}
	}

	@SuppressLint("NewApi")
	private void initConfirmSwitch(final Switch aSwitch) {
		try {
			aSwitch.setThumbResource(R.drawable.ic_kline_switch);
			aSwitch.setTrackResource(R.drawable.background_switch_off);
			aSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
					if (isChecked) {
						aSwitch.setTrackResource(R.drawable.background_switch_on);
					} else {
						aSwitch.setTrackResource(R.drawable.background_switch_off);
					}
				}
			});
			aSwitch.setTextOn("");
			aSwitch.setTextOff("");
		} catch (Throwable e) {
			aSwitch.setTextOn(getResources().getString(R.string.switch_on));
			aSwitch.setTextOff(getResources().getString(R.string.switch_off));
		}
	}

	/**
	 * mode must be a valid index into displayModeRadios, 0 or 1 here. Any other value makes get
	 * throw before anything is stored.
	 */
	private void setDisplayMode(int mode) {
		displayMode = mode;
		displayModeRadios.get(mode).setChecked(true);
		settings.setPositionDisplayMode(mode);
	}

	/**
	 * Receives the list position the user picked in a SelectionPopup.
	 */
	private interface IndexSelectListener {
		void onIndexSelected(int index);
	}

	/**
	 * contentView must be a ListView, because the constructor casts it. On a click, the chosen
	 * item's text goes into textView, its position goes to the listener, and the popup dismisses
	 * itself. The position matches an index in items because the list's adapter is built from the
	 * same array.
	 */
	private class SelectionPopup extends PopupWindow {
		public SelectionPopup(View contentView, int width, int height, boolean focusable, final TextView textView,
				final String[] items, final IndexSelectListener listener) {
			super(contentView, width, height, focusable);
			((ListView) contentView).setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					textView.setText(items[arg2]);
					listener.onIndexSelected(arg2);
					dismiss();
				}
			});
		}
	}

	/**
	 * Keeps its own reference to the array so getView can tell which row is last.
	 */
	private class ItemListAdapter extends ArrayAdapter<String> {

		private String[] items;

		public ItemListAdapter(Context context, int resource, String[] objects) {
			super(context, resource, objects);
			items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			// Inflates and caches the lookups only when no recycled row is supplied. Recycled rows
			// carry their holder in the tag.
			if (convertView == null) {
				holder = new ItemViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list, null);
				holder.label = (TextView) convertView.findViewById(R.id.adapter_text);
				holder.container = (LinearLayout) convertView.findViewById(R.id.adapter_view_group);
				holder.label.setGravity(Gravity.CENTER);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			// The first row gets the top shape, the last row the bottom shape, and the rest the
			// middle shape. With a single item, position 0 is checked first, so it gets the top
			// shape.
			if (position == 0) {
				holder.container.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_pricing_up));
			} else if (position == items.length - 1) {
				holder.container.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_pricing_down));
			} else {
				holder.container.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_pricing_mid));
			}
			holder.label.setText(items[position]);
			return convertView;
		}

		/**
		 * Caches the label and container lookups so recycled rows skip findViewById.
		 */
		class ItemViewHolder {
			private TextView label;
			private LinearLayout container;
		}
	}

	@Override
	public String getLabel() {
		return "TYPE_SYSTEMSETTING";
	}

	@Override
	public int getCount2() {
		return R.string.navigation_drawer_setting;
	}

	@Override
	public int getIndex() {
		return R.drawable.selector_navigation_drawer_setting;
	}

	@Override
	public short getKind() {
		return 41;
	}
}
