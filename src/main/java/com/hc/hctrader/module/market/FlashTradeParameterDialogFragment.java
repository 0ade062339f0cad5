/*
 * Shows and edits the flash-order settings for one instrument and one trade direction: price type,
 * price level and volume. onCreate reads the direction and instrument code from the arguments.
 * initViews then loads the saved values from AppSettings into one FlashParams instance. The three
 * click handlers (a price-type list popup, a level wheel popup and an amount input dialog) all
 * change that same instance in place. While a popup is open the dialog is resized to make room for
 * it. onDismiss saves the final values and calls the listener without a null check, so setListener
 * has to be called before the dialog closes.
 */
package com.hc.hctrader.module.market;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.VarietyTradeParams;
import com.hc.hctrader.module.custom.WheelView;
import com.hc.hctrader.module.general.DigitInputDialogFragment;
import com.lk.a.a.market.Instrument;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 1.获取闪电报单参数
 * 2.保存闪电报单参数
 * 3.修改闪电报单参数
 *
 */
public class FlashTradeParameterDialogFragment extends DialogFragment {
	private PriceChangeListener listener;
	private String[] priceTypes;
	private String productCode;
	private String instrumentCode;
	private int layoutHeight;
	/**
	 * The single settings object for this dialog. The listeners and popups get this reference, not
	 * a copy, so their edits are exactly what onDismiss saves.
	 */
	private FlashParams params;
	/**
	 * Read as a short from the arguments. onDismiss compares it with 1, and it is widened to int
	 * when handed to the listeners.
	 */
	private short direction;
	private AppSettings tradeManager;

	/**
	 * 闪电报单参数：报价类型、档位、手数
	 */
	private class FlashParams {
		/**
		 * Index into priceTypes; the list popup sets it to the clicked row position.
		 */
		private int priceType = 0;
		/**
		 * Only used when priceType is 1 or 2; onDismiss resets it to 0 for every other type.
		 */
		private int priceLevel = 0;
		private int volume = 1;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		tradeManager = AppSettings.getInstance();

		Bundle args = getArguments();
		direction = args.getShort("direction");
		instrumentCode = args.getString("instrumentCode");
		Instrument instrument = InstrumentCache.getInstrumentByCode(instrumentCode);
		productCode = instrument.getProductCode();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		//隐藏标题
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		//背景色
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

		View view = null;

		// Loaded before initViews, because initViews and the popups index this array by priceType.
		priceTypes = getResources().getStringArray(R.array.flash_pricing_types);

		view = inflater.inflate(R.layout.dialog_flash_trade_parameter, container, false);

		initViews(view);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Keeps the width just short of the screen and sets the height to the given value plus 20 px.
	 * The popups call it with layoutHeight plus their own height when they open, and with
	 * layoutHeight when they close.
	 */
	private void resizeDialog(int height) {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The scale is multiplied before the cast: a scale of 2.75 takes 27 px off the screen
		// width.
		getDialog().getWindow().setLayout(metrics.widthPixels - (int) (tradeManager.getScale() * 10), height + 20);
	}

	/**
	 * dialog关闭时，保存参数并通知监听者
	 * @param dialog
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// Keeps the level only for price types 1 and 2, the same types that show a level. For
		// example, priceType 3 gives "3", which "12" does not contain, so the level is saved as 0.
		if (!"12".contains(params.priceType + "")) {
			params.priceLevel = 0;
		}

		// The price type and level are saved per direction under a fixed key as "type:level".
		tradeManager.saveFlashTradePriceType("com.lk.lktrader.user_default_", direction, params.priceType+":"+params.priceLevel);
		// For general-exchange contracts, the values are always saved under direction 1 with a
		// trailing flag of 1, so both directions share one entry. Other contracts store the volume
		// per direction with flag 0. Direction 1 gets ",0" appended; any other direction is stored
		// under 2 with no flag. For example, type 1, level 3 and volume 5 in direction 1 give
		// "1:3,5,0".
		if (InstrumentCache.isGeneralExchangeCode(instrumentCode)) { // 普通合约
			tradeManager.saveFlashTradeRaw(productCode, 1, params.priceType + ":" + params.priceLevel+","+params.volume+",1");
			tradeManager.saveInstrumentVolume(productCode, 1, params.volume, 1);
		} else {
			// 其他合约
			tradeManager.saveInstrumentVolume(productCode, direction, params.volume, 0);
			if (direction == 1) {
				tradeManager.saveFlashTradeRaw(productCode, 1, params.priceType + ":" + params.priceLevel+","+params.volume+",0");
			} else {
				tradeManager.saveFlashTradeRaw(productCode, 2, params.priceType + ":" + params.priceLevel+","+params.volume);
			}
		}

		// The listener is notified only after everything has been saved.
		listener.onParamsChanged(params.priceType, params.priceLevel, params.volume);
	}

	/**
	 * Works out the initial volume. When the volume switch for this direction is on (the bull
	 * switch for 1, the bear switch otherwise), it uses the saved instrument volume. A value of -1
	 * means nothing was saved, so it falls back to the variety flash params, and then to 1 if
	 * those are absent.
	 */
	private int resolveVolume(Instrument instrument, int tradeDirection) {
		int volume = 1;
		if (tradeDirection == 1 ? tradeManager.getBullTradeVolumeEnable() : tradeManager.getBearTradeVolumeEnable()) {
			volume = tradeManager.getInstrumentVolume(instrument.getProductCode(), tradeDirection);
			if (volume == -1) { // 未保存数量时取品种参数
				VarietyTradeParams p = tradeManager.getFlashTradeParams(instrument.getProductCode(), tradeDirection);
				volume = p != null ? p.getVolume() : 1;
			}
		} else {
			VarietyTradeParams p = tradeManager.getFlashTradeParams(instrument.getProductCode(), tradeDirection);
			volume = p != null ? p.getVolume() : 1;
		}
		return volume;
	}

	private void initViews(View view) {
		LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
		// The layout's fixed height is the base that resizeDialog grows and shrinks around.
		layoutHeight = layoutRoot.getLayoutParams().height;

		TextView openPriceKind = (TextView) view.findViewById(R.id.open_price_kind);
		TextView openKindGear = (TextView) view.findViewById(R.id.open_kind_gear);
		TextView openAmount = (TextView) view.findViewById(R.id.open_amount);

		// Created only once, so if the view is rebuilt the existing instance is reused and simply
		// reloaded from the saved settings below.
		if (params == null) {
			params = new FlashParams();
		}

		VarietyTradeParams p = tradeManager.getPriceTypeParams("com.lk.lktrader.user_default_", direction);
		// With no saved settings for this direction, the defaults are type 0 and level 0.
		if (p == null) {
			params.priceType = 0;
			params.priceLevel = 0;
		} else {
			params.priceType = p.getPriceType();
			params.priceLevel = p.getPriceLevel();
		}

		Instrument instrument = InstrumentCache.getInstrumentByCode(instrumentCode);
		params.volume = resolveVolume(instrument, direction);
		// The saved priceType must be a valid index into priceTypes.
		openPriceKind.setText(priceTypes[Integer.valueOf(params.priceType)]);
		openAmount.setText("" + params.volume);
		// "--" marks a type that has no level. GearClickListener checks for this exact text and
		// will not open its wheel.
		if (1 == params.priceType || 2 == params.priceType) {
			openKindGear.setText(params.priceLevel + getResources().getString(R.string.flash_params_gear));
		} else {
			openKindGear.setText("--");
		}
		// Both popups are passed as null and built on the first click.
		openPriceKind.setOnClickListener(new PriceTypeClickListener(null, openKindGear, params, direction));
		openKindGear.setOnClickListener(new GearClickListener(null, params, direction));
		openAmount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAmountInput((TextView) v, params, direction);
			}
		});
	}

	/**
	 * The confirmed amount is written straight into the shared params and into the text view.
	 * Nothing is saved until the dialog is dismissed.
	 */
	private void showAmountInput(final TextView view, final FlashParams params, final int openDirection) {
		DigitInputDialogFragment input = new DigitInputDialogFragment();
		input.setHint(getResources().getString(R.string.flash_params_input_amount));
		input.setConfirmListener(new DigitInputDialogFragment.AmountConfirmListener() {
			@Override
			public void onAmountConfirmed(int amount) {
				params.volume = amount;
				view.setText(amount + "");
			}
		});
		input.show(getActivity().getSupportFragmentManager(), null);
	}

	public void setListener(PriceChangeListener listener) {
		this.listener = listener;
	}

	public interface PriceChangeListener {
		void onParamsChanged(int priceType, int priceLevel, int volume);
	}

	/**
	 * Turns each price type into a row whose background depends on its position: one style for the
	 * top row, one for the bottom row and one for the rows between.
	 */
	private class PriceTypeAdapter extends ArrayAdapter<String> {
		private String[] items;

		public PriceTypeAdapter(Context context, int resource, String[] objects) {
			super(context, resource, objects);
			items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse their holder, so the inflate and the scaled 15-unit right margin
			// are done once per row view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list, null);
				holder.text = (TextView) convertView.findViewById(R.id.adapter_text);
				holder.group = (LinearLayout) convertView.findViewById(R.id.adapter_view_group);
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.text.getLayoutParams();
				params.rightMargin = (int) (15 * tradeManager.getScale());
				holder.text.setLayoutParams(params);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Because position 0 is checked first, a list with a single item gets the top-row
			// drawable.
			if (position == 0) {
				holder.group.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_pricing_up));
			} else if (position == items.length - 1) {
				holder.group.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_pricing_down));
			} else {
				holder.group.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_pricing_mid));
			}

			holder.text.setText(items[position]);
			return convertView;
		}

		class ViewHolder {
			private TextView text;
			private LinearLayout group;
		}
	}

	/**
	 * 报价类型选择弹窗
	 */
	private class PriceTypeClickListener implements View.OnClickListener {
		/**
		 * Tracks whether this popup is currently showing. The popup's dismiss listener resets it
		 * to false.
		 */
		private boolean expanded;
		private PriceTypePopup popup;
		private View anchor;
		private FlashParams params;
		private int direction;

		private PriceTypeClickListener(PriceTypePopup popup, View anchor, FlashParams params, int direction) {
			this.popup = popup;
			this.anchor = anchor;
			this.params = params;
			this.direction = direction;
		}

		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			// The popup is built on the first click and reused after that.
			if (popup == null) {
				final View view = v;
				ListView listView = new ListView(getActivity());
				listView.setAdapter(new PriceTypeAdapter(getActivity(), R.layout.item_list, priceTypes));
				listView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_round_rect_pricing_border_blue));
				listView.setSelector(getResources().getDrawable(R.drawable.background_transparent));
				// The height is scaled at 30 units per entry; for example, 4 types at a scale of 2
				// give 240 px.
				popup = new PriceTypePopup(listView, view.getWidth(), (int) (priceTypes.length * 30 * tradeManager.getScale()), true, params, direction);
				popup.setTouchable(true);
				popup.setOutsideTouchable(true);
				popup.setAnimationStyle(android.R.style.Animation_Toast);
				popup.setBackgroundDrawable(new ColorDrawable(0x00000000));
				// On close, the dialog size and the text background are restored so the next click
				// can open the popup again.
				popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						expanded = false;
						((TextView) view).setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
						resizeDialog(layoutHeight);
					}
				});
			}
			// A click while the popup is expanded does nothing here. Closing happens through the
			// popup's own dismissal, such as a touch outside it.
			if (!expanded) {
				popup.showAt(v, anchor);
				expanded = true;
				if (Build.VERSION.SDK_INT >= 16) {
					((TextView) v).setBackground(getResources().getDrawable(R.drawable.shape_round_rect_blue_desh));
				}
				resizeDialog(layoutHeight + popup.getHeight());
			}
		}
	}

	/**
	 * The target text views are only known once showAt is called, so the item handler relies on
	 * showAt having run first.
	 */
	private class PriceTypePopup extends PopupWindow {
		private int direction;
		private FlashParams params;
		private TextView priceTypeView;
		private TextView gearView;
		private ListView listView;

		public PriceTypePopup(View contentView, int width, int height, boolean focusable, final FlashParams params, final int direction) {
			super(contentView, width, height, focusable);
			this.params = params;
			this.direction = direction;
			listView = (ListView) contentView;
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					priceTypeView.setText(priceTypes[position]);
					// The row position becomes the price type, so the list order must match the
					// priceTypes indices. The level is not cleared here; onDismiss does that.
					params.priceType = position;
					if (position == 1 || position == 2) {
						gearView.setText(params.priceLevel + getResources().getString(R.string.flash_params_gear));
					} else {
						gearView.setText("--");
					}
					dismiss();
				}
			});
		}

		public void showAt(View anchor, View gearView) {
			this.priceTypeView = (TextView) anchor;
			this.gearView = (TextView) gearView;
			super.showAsDropDown(anchor);
		}
	}

	/**
	 * 档位选择弹窗
	 */
	private class GearClickListener implements View.OnClickListener {
		/**
		 * The level wheel, built on the first click. Unlike the price-type list, a second click
		 * closes it.
		 */
		private boolean expanded;
		private PopupWindow popup;
		private int direction;
		private FlashParams params;

		GearClickListener(PopupWindow popup, FlashParams params, int direction) {
			this.popup = popup;
			this.direction = direction;
			this.params = params;
		}

		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			// "--" means the current price type has no level.
			if (((TextView) v).getText().toString().equals("--"))
				return;
			if (popup == null) {
				final View view = v;
				View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.wheel_view, null);
				popup	= new PopupWindow(popupView, v.getWidth(), (int) (100 * tradeManager.getScale()));
				popup.setTouchable(true);
				popup.setOutsideTouchable(true);
				popup.setAnimationStyle(android.R.style.Animation_Toast);
				popup.setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
				popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						expanded = false;
						((TextView) view).setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
						resizeDialog(layoutHeight);
					}
				});

				WheelView wheelView = (WheelView) popupView.findViewById(R.id.wheel_view);
				wheelView.setOffset(2);
				List<String> items = new ArrayList<>();
				// There are 21 entries, from -10 to 10, so level 0 is at index 10.
				for (int i = -10; i <= 10; i++) {
					items.add(i + getResources().getString(R.string.flash_params_gear));
				}
				wheelView.setItems(items);
				// The current text uses the same "level + suffix" form as the entries, so indexOf
				// finds it.
				int index = items.indexOf(((TextView) v).getText().toString());
				wheelView.setSeletion(index);
				wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
					@Override
					public void onItemSelected(int selectedIndex, String item) {
						((TextView) view).setText(item);
						// The level is recovered by removing the suffix; for example, "-3"
						// followed by the suffix parses to -3.
						params.priceLevel = Integer.parseInt(item.replace(getResources().getString(R.string.flash_params_gear), ""));
					}

					@Override
					public void onItemClicked() {
						popup.dismiss();
					}
				});
			}
			if (!expanded) {
				// The dialog is enlarged before the popup is shown below the view.
				resizeDialog(layoutHeight + popup.getHeight());
				popup.showAsDropDown(v, 0, 0);
				expanded = true;
				if (Build.VERSION.SDK_INT >= 16) {
					((TextView) v).setBackground(getResources().getDrawable(R.drawable.shape_round_rect_blue_desh));
				}

			} else {
				popup.dismiss();
			}
		}
	}
}
