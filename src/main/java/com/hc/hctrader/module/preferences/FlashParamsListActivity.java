/*
 * Builds the flash-trade settings screen: an on/off switch, one default open and close pricing
 * type with its gear, and a list of per-product open and close amounts. loadParams reads the
 * stored values into currentParams and paramsList, bindParams and the list adapter show them, and
 * popups and dialogs edit those objects in memory. Nothing is written back until onDestroy, which
 * saves the switch, the default pricing entries and each product's amounts. Products are added or
 * removed through the search popup, which also writes their raw stored entries straight away.
 */
package com.hc.hctrader.module.preferences;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.hc.hctrader.BaseActivity;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.VarietyTradeParams;
import com.hc.hctrader.module.custom.DialogHelper;
import com.hc.hctrader.module.custom.WheelView;
import com.hc.hctrader.module.general.DigitInputDialogFragment;
import com.hc.hctrader.module.general.FlashSearchFragment;
import com.hc.hctrader.module.general.SearchFragment;
import com.lk.a.a.market.Instrument;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FlashParamsListActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Backs the list rows; the adapter reads this list directly instead of its own ArrayAdapter
	 * storage, so it must be non-null before the list is drawn.
	 */
	private List<InstrumentParams> paramsList;
	private InstrumentListAdapter listAdapter;

	private PopupWindow searchPopup;
	private FlashSearchFragment searchFragment;
	private Switch switchView;
	private String[] pricingTypeNames;
   /**
    * The single default pricing setting edited by the top row views; bindParams creates a fresh
    * one if loadParams found no stored price type keys.
    */
   private InstrumentParams currentParams;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_flash_params_list);

		ListView instrumentList = (ListView) findViewById(R.id.instrument_params_list);

		RelativeLayout switchLayout = (RelativeLayout) findViewById(R.id.setting_flash_switch_layout);
		switchLayout.setOnClickListener(this);
		AppSettings settings = AppSettings.getInstance();

		switchView = (Switch) findViewById(R.id.setting_flash_switch);
		switchView.setChecked(settings.getFlashTradeEnabled());

		updateSwitchStyle(switchView);

		switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@SuppressLint("NewApi")
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Cancelling the warning calls setChecked(false), which re-enters this listener
				// with false and switches the track back off.
				try {
					if (isChecked) {
						switchView
								.setTrackResource(R.drawable.background_switch_on);
						// Risk warning; cancelling it turns the switch back off
						DialogHelper
								.showConfirmDialog(FlashParamsListActivity.this,
										getResources().getString(
												R.string.flash_params_dialog_title),
										getResources().getString(
												R.string.flash_params_dialog_content),
										getResources().getString(
												R.string.action_confirm),
										getResources().getString(
												R.string.action_cancel),
										null,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												switchView
														.setChecked(false);
											}
										}).setCancelable(false);
					} else {
						switchView
								.setTrackResource(R.drawable.background_switch_off);
					}

				} catch (Throwable e) {
					// Any failure while styling or showing the dialog falls back to plain on and
					// off labels on the switch.
					switchView.setTextOn(getResources().getString(
							R.string.switch_on));
					switchView.setTextOff(getResources().getString(
							R.string.switch_off));
				}
			}
		});

		// Loaded before bindParams, which indexes this array by the stored price type number.
		pricingTypeNames = getResources().getStringArray(
				R.array.flash_pricing_types);

		// The adapter is created before loadParams because loadParams ends with
		// notifyDataSetChanged on it.
		listAdapter = new InstrumentListAdapter(this,
				R.layout.item_instrument_params_list_domestic);

		loadParams();

      bindParams();

		instrumentList.setAdapter(listAdapter);
	}

   /**
    * Fills the default open and close row from currentParams and wires its editors; pricing clicks
    * open a list popup, gear clicks a wheel popup. Amount views are hidden here, so only pricing
    * type and gear are editable in this row.
    */
   private void bindParams() {
      TextView openPricingTypeView = (TextView) findViewById(R.id.open_price_kind);
      TextView openGearView = (TextView) findViewById(R.id.open_kind_gear);
      TextView closePricingTypeView = (TextView) findViewById(R.id.close_price_kind);
      TextView closeGearView = (TextView) findViewById(R.id.close_kind_gear);
      TextView openAmountView = (TextView) findViewById(R.id.open_amount);
      TextView closeAmountView = (TextView) findViewById(R.id.close_amount);

      openAmountView.setVisibility(View.GONE);
      closeAmountView.setVisibility(View.GONE);

      if(currentParams == null) {
         currentParams = new InstrumentParams();
      }

      // The stored type is a decimal string used as an index, e.g. "2" shows pricingTypeNames[2];
      // a value outside the array would throw here.
      openPricingTypeView.setText(pricingTypeNames[Integer.valueOf(currentParams.openPriceType)]);
      closePricingTypeView.setText(pricingTypeNames[Integer.valueOf(currentParams.closePriceType)]);
      openAmountView.setText(currentParams.openAmount);
      closeAmountView.setText(currentParams.closeAmount);
      // Only pricing types 1 and 2 carry a gear; any other type shows "--", which
      // GearClickListener treats as "no gear to edit".
      if ("1".equals(currentParams.openPriceType) || "2".equals(currentParams.openPriceType)) {
         openGearView.setText(currentParams.openGear
            + getResources().getString(R.string.flash_params_gear));
      } else {
         openGearView.setText("--");
      }

      if ("1".equals(currentParams.closePriceType) || "2".equals(currentParams.closePriceType)) {
         closeGearView.setText(currentParams.closeGear
            + getResources().getString(R.string.flash_params_gear));
      } else {
         closeGearView.setText("--");
      }

      // Each pricing listener gets the matching gear view as its anchor so a new pricing choice
      // can refresh the gear text next to it.
      openPricingTypeView.setOnClickListener(
         new PricingClickListener(null, openGearView, currentParams, 1));
      closePricingTypeView.setOnClickListener(
         new PricingClickListener(null, closeGearView, currentParams, 2));

      openGearView.setOnClickListener(new GearClickListener(null, currentParams, 1));
      closeGearView.setOnClickListener(new GearClickListener(null, currentParams, 2));

      openAmountView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            showAmountInput((TextView) v, currentParams, 1);
         }
      });
      closeAmountView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            showAmountInput((TextView) v, currentParams, 2);
         }
      });
   }

   @SuppressLint("NewApi")
	private void updateSwitchStyle(Switch s) {
		// Thumb and track drawables are only applied from Jelly Bean on; older versions keep the
		// platform switch look.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			s.setThumbResource(R.drawable.ic_kline_switch);
			if (s.isChecked()) {
				s.setTrackResource(R.drawable.background_switch_on);
			} else {
				s.setTrackResource(R.drawable.background_switch_off);
			}
		}
	}

	@Override
	protected void onDestroy() {
      // Stored price types are cleared first so only the two default entries written below remain.
      appManager.clearFlashTradePriceTypes();
		appManager.setFlashTradeEnabled(switchView.isChecked());
		// Gear is kept only for types that are substrings of "12", i.e. types 1 and 2; for example
		// type "3" is not contained, so its gear is reset to "0" before saving.
		if(!"12".contains(currentParams.openPriceType)) {
			currentParams.openGear = "0";
		}
		if(!"12".contains(currentParams.closePriceType)) {
			currentParams.closeGear = "0";
		}
      // Each default entry is stored as "type:gear", e.g. type 1 with gear -2 becomes "1:-2"; kind
      // 2 is close and kind 1 is open.
      appManager.saveFlashTradePriceType("com.lk.lktrader.user_default_", 2, currentParams.closePriceType + ":" + currentParams.closeGear);
      appManager.saveFlashTradePriceType("com.lk.lktrader.user_default_", 1, currentParams.openPriceType + ":" + currentParams.openGear);
      // Each product's amounts are saved with the price type and gear it already has.
      for (InstrumentParams p : paramsList) {
         VarietyTradeParams open = appManager.getFlashTradeParams(p.name, 1);
         // Amounts are always digit strings, either from String.valueOf or from the digit dialog,
         // so parseInt succeeds; the last flag is true only for type 1 rows.
         appManager.saveFlashTradeParams(p.name, 1, open.getPriceType(), open.getPriceLevel(), Integer.parseInt(p.openAmount), p.type == 1);
         // Type 1 rows have no close side, so only type 0 rows save a close entry.
         if (p.type == 0) {
            VarietyTradeParams close = appManager.getFlashTradeParams(p.name, 2);
            appManager.saveFlashTradeParams(p.name, 2, close.getPriceType(), close.getPriceLevel(), Integer.parseInt(p.closeAmount), false);
         }
      }

		super.onDestroy();
	}

	/**
	 * Rebuilds currentParams and paramsList from storage; must run after listAdapter exists and
	 * before bindParams reads currentParams.
	 */
	private void loadParams() {
      String[] keys = (String[]) appManager.getPriceTypeKeys().toArray(new String[0]);
      List<String> nameList = new ArrayList<>();
      // The list is rebuilt from the stored flash params and grows through the search listener
      // in onClick.
      paramsList = new ArrayList<>();
      for (int i = 0; i < keys.length; i++) {
			// Keys end in a one-character kind, so stripping the last character groups open and
			// close keys of one name; duplicates after stripping are skipped.
			keys[i] = keys[i].substring(0, keys[i].length() - 1);
			if (nameList.contains(keys[i])) {
				continue;
			}
			InstrumentParams p = new InstrumentParams();
			nameList.add(keys[i]);
			// Every pass reads the fixed default key, not keys[i], so whenever at least one key
			// exists currentParams ends up holding the stored default open and close values.
			VarietyTradeParams openParam = appManager.getPriceTypeParams("com.lk.lktrader.user_default_", 1);
			// A missing stored entry falls back to type "0" with gear "0", which bindParams shows
			// as the first pricing name and "--".
			if(openParam != null) {
				p.openPriceType = String.valueOf(openParam.getPriceType());
				p.openGear = String.valueOf(openParam.getPriceLevel());
			} else {
				p.openPriceType = "0";
				p.openGear = "0";
			}
			VarietyTradeParams closeParam = appManager.getPriceTypeParams("com.lk.lktrader.user_default_", 2);
			if(closeParam != null) {
				p.closePriceType = String.valueOf(closeParam.getPriceType());
				p.closeGear = String.valueOf(closeParam.getPriceLevel());
			} else {
				p.closePriceType = "0";
				p.closeGear = "0";
			}
         currentParams = p;
      }
      // One row per product saved through the search: "code1" holds the open entry, and a
      // "code2" close entry marks a type 0 row.
      for (String key : appManager.getFlashTradeParamsKeys()) {
         if (!key.endsWith("1")) {
            continue;
         }
         InstrumentParams p = new InstrumentParams();
         // The name is the key without its kind digit, e.g. "cu1" gives "cu"; with keys "cu1",
         // "cu2" and "gc1", "cu" becomes a type 0 row with both amounts and "gc" a type 1 row.
         p.name = key.substring(0, key.length() - 1);
         p.openAmount = String.valueOf(appManager.getFlashTradeParams(p.name, 1).getVolume());
         if (appManager.hasFlashTradeParams(p.name + "2")) {
            p.closeAmount = String.valueOf(appManager.getFlashTradeParams(p.name, 2).getVolume());
         } else {
            p.type = 1;
         }
         paramsList.add(p);
      }

		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Mutable row state shared between the list, the popups and onDestroy; editors write into
	 * these fields directly. type 0 rows have open and close sides, type 1 rows only an open side.
	 */
	private class InstrumentParams {
		private int type;

		private String name;

		/**
		 * Price types hold the decimal index of the chosen entry in pricingTypeNames, and gears
		 * hold a signed number as text.
		 */
		private String openPriceType = "0";

		private String openGear = "0";

		/**
		 * Amounts default to "1" and are replaced only by whole numbers from the digit dialog.
		 */
		private String openAmount = "1";

		private String closePriceType = "0";

		private String closeGear = "0";

		private String closeAmount = "1";
	}

	private class InstrumentListAdapter extends ArrayAdapter<InstrumentParams> {

		private Context context;

		public InstrumentListAdapter(Context context, int resource) {
			super(context, resource);
			this.context = context;

		}

		@Override
		public int getItemViewType(int position) {
			// The row type doubles as the view type, so it must stay 0 or 1 to fit
			// getViewTypeCount.
			return paramsList.get(position).type;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types let the list recycle each layout only into rows of the same type, so
			// the getTag casts below always find the matching holder.
			return 2;
		}

		@Override
		public int getCount() {
			// Counts paramsList rather than the adapter's own items, which are never added.
			return paramsList.size();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			InstrumentViewHolder holder;

			// Type 1 rows use the layout with only an open amount and never touch closeAmountView,
			// which stays null in their holder.
			if (getItemViewType(position) == 1) {
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(
						R.layout.item_instrument_params_list_exgl, parent, false);
					holder = new InstrumentViewHolder();
					holder.nameView = (TextView) convertView
							.findViewById(R.id.instrument_name);
					holder.openAmountView = (TextView)convertView
							.findViewById(R.id.open_amount);
					convertView.findViewById(R.id.open_price_kind_img).setVisibility(View.GONE);
					convertView.setTag(holder);
				} else {
					holder = (InstrumentViewHolder) convertView.getTag();
				}
			} else {							// 内盘
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(
						R.layout.item_instrument_params_list_domestic, parent, false);
					holder = new InstrumentViewHolder();
					holder.nameView = (TextView) convertView
							.findViewById(R.id.instrument_name);
					holder.openAmountView = (TextView)convertView
							.findViewById(R.id.open_amount);
					holder.closeAmountView = (TextView)convertView
							.findViewById(R.id.close_amount);
					convertView.findViewById(R.id.open_price_kind_img).setVisibility(View.GONE);
					convertView.findViewById(R.id.close_price_kind_img).setVisibility(View.GONE);
					convertView.setTag(holder);
				} else {
					holder = (InstrumentViewHolder) convertView.getTag();
				}
				holder.closeAmountView
						.setText(paramsList.get(position).closeAmount);
				// Click listeners are re-attached on every bind because a recycled row may now
				// show a different position.
				holder.closeAmountView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAmountInput(holder.closeAmountView, paramsList
								.get(position), 2);
					}
				});
			}
			// Names are upper-cased with a fixed locale so the display does not depend on the
			// device language.
			holder.nameView.setText(paramsList.get(position).name.toUpperCase(Locale.US));
			holder.openAmountView
					.setText(paramsList.get(position).openAmount);
			holder.openAmountView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAmountInput(holder.openAmountView, paramsList
							.get(position), 1);
				}
			});
			return convertView;
		}

		private class InstrumentViewHolder {
			TextView nameView;
			TextView openAmountView;
			TextView closeAmountView;
		}
	}

	/**
	 * Opens a digit dialog and, on confirm, writes the amount into the open or close field of the
	 * given row (kind 1 or 2) and into the view. The change lives only in memory until onDestroy
	 * saves it.
	 */
	private void showAmountInput(final TextView view, final InstrumentParams p, final int kind) {
		final DigitInputDialogFragment fragment = new DigitInputDialogFragment();
		fragment.setHint(getResources().getString(
				R.string.flash_params_input_amount));
		fragment.setConfirmListener(new DigitInputDialogFragment.AmountConfirmListener() {
			@Override
			public void onAmountConfirmed(int amount) {
				if (kind == 1)
					p.openAmount = "" + amount;
				else
					p.closeAmount = "" + amount;

				view.setText(amount + "");
			}
		});

		fragment.show(getSupportFragmentManager(), null);
	}

	/**
	 * Opens the pricing type list under the clicked view, building the popup on the first click
	 * and reusing it afterwards. popupShown stops a second show while it is open.
	 */
	private class PricingClickListener implements View.OnClickListener {

		private PricingPopupWindow popup;
		private boolean popupShown;
		private InstrumentParams params;
		private View anchorView;
		private int kind; // 开仓 1， 平仓 2

		private PricingClickListener(PricingPopupWindow popup,
				final View anchorView, final InstrumentParams params, final int kind) {
			this.popup = popup;
			this.anchorView = anchorView;
			this.params = params;
			this.kind = kind;
		}

		@SuppressLint("NewApi")
		@Override
		public void onClick(final View v) {
			if (popup == null) {


				ListView listView = new ListView(
						FlashParamsListActivity.this);
				listView.setAdapter(new PricingAdapter(
						FlashParamsListActivity.this,
						R.layout.item_list, pricingTypeNames));
				listView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.shape_round_rect_pricing_border_blue));
				listView.setSelector(
					getResources().getDrawable(R.drawable.background_transparent));
				// Height gives 30 scaled units per entry plus one per gap between entries; with 4
				// names it is (120 + 3) times the scale.
				popup = new PricingPopupWindow(listView, v.getWidth(),
						(int) ((30 * (pricingTypeNames.length) + (pricingTypeNames.length) - 1) * appManager
								.getScale()), true, params, kind);

				popup.setTouchable(true);
				popup.setOutsideTouchable(true);
				popup.setAnimationStyle(android.R.style.Animation_Toast);
				popup.setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
				// Dismissing clears the highlight and allows the next click to show the popup
				// again.
				popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						popupShown = false;
						((TextView) v)
								.setBackgroundColor(getResources().getColor(R.color.transparent));
					}
				});
			}
			if (!popupShown) {
				// showAt must be used instead of showAsDropDown so the popup knows which views to
				// update when an item is picked.
				popup.showAt(v, anchorView);
				popupShown = true;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					((TextView) v)
							.setBackground(getResources().getDrawable(
									R.drawable.shape_round_rect_blue_desh));
				}
			}
		}
	}

	/**
	 * A pricing list popup bound to one InstrumentParams and one side; an item click stores the
	 * position as the new price type, refreshes the gear view and closes the popup.
	 */
	private class PricingPopupWindow extends PopupWindow {

		private TextView priceTypeView;
		private TextView gearView;
		private InstrumentParams params;
		private int kind; // 开仓:1, 平仓:2
		private ListView listView;

		public PricingPopupWindow(View contentView, int width, int height,
				boolean focusable, InstrumentParams p, int kind) {
			super(contentView, width, height, focusable);
			this.params = p;
			this.kind = kind;
			listView = (ListView) contentView;
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					priceTypeView.setText(pricingTypeNames[position]);
					// The list position is the price type, e.g. picking position 2 stores "2" and
					// shows the stored gear with its suffix; other positions show "--".
					if (kind == 1) {
						params.openPriceType = position + "";
						if (position == 1 || position == 2) {
							gearView.setText(params.openGear
									+ getResources().getString(
											R.string.flash_params_gear));
						} else {
							gearView.setText("--");
						}
					} else if (params.type == 0) {
						params.closePriceType = position + "";
						if (position == 1 || position == 2) {
							gearView.setText(params.closeGear
									+ getResources().getString(
											R.string.flash_params_gear));
						} else {
							gearView.setText("--");
						}
					}
					dismiss();
				}
			});
		}

		/**
		 * Records the clicked view and the gear view before showing, since the item click listener
		 * writes to both.
		 */
		public void showAt(View v, View anchor) {
			this.priceTypeView = (TextView) v;
			this.gearView = (TextView) anchor;
			super.showAsDropDown(v);
		}

	}

	/**
	 * Draws pricing names with a background chosen by position: top style for the first row,
	 * bottom style for the last and middle style for the rest.
	 */
	private class PricingAdapter extends ArrayAdapter<String> {

		private String[] values;

		public PricingAdapter(Context context, int resource,
				String[] pricingTypes) {
			super(context, resource, pricingTypes);
			this.values = pricingTypes;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PricingViewHolder holder;
			if (convertView == null) {
				holder = new PricingViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.item_list, null);
				holder.label = (TextView) convertView
						.findViewById(R.id.adapter_text);
				holder.container = (LinearLayout) convertView
						.findViewById(R.id.adapter_view_group);
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.label
						.getLayoutParams();
				// Right margin of 15 scaled units is applied once, when the row is first inflated.
				layoutParams.rightMargin = (int) (15 * appManager
						.getScale());
				holder.label.setLayoutParams(layoutParams);
				convertView.setTag(holder);
			} else {
				holder = (PricingViewHolder) convertView.getTag();
			}
			// The first check wins, so a list of one item gets the top style.
			if (position == 0) {
				holder.container.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.selector_pricing_up));
			} else if (position == values.length - 1) {
				holder.container.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.selector_pricing_down));
			} else {
				holder.container.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.selector_pricing_mid));
			}
			holder.label.setText(values[position]);
			return convertView;
		}

		class PricingViewHolder {
			private TextView label;
			private LinearLayout container;
		}
	}

	/**
	 * Opens a wheel of gears from -10 to 10 under a gear view and writes the chosen number into
	 * the open or close gear of params, depending on gearKind.
	 */
	private class GearClickListener implements View.OnClickListener {

		private PopupWindow popup;
		private boolean popupShown;
		private int gearKind; // 开仓，平仓
		private InstrumentParams params;

		GearClickListener(PopupWindow popup, final InstrumentParams params,
				final int gearKind) {
			this.popup = popup;
			this.gearKind = gearKind;
			this.params = params;
		}

		@SuppressLint("NewApi")
		@Override
		public void onClick(final View anchor) {
			// A "--" gear means the current pricing type has no gear, so clicks are ignored.
			if (!((TextView) anchor).getText().toString().equals("--")) {
				if (popup == null) {
					View wheelView = LayoutInflater.from(
							FlashParamsListActivity.this).inflate(
							R.layout.wheel_view, null);
					popup = new PopupWindow(wheelView, anchor.getWidth(),
							(int) (150 * appManager.getScale()));
					popup.setTouchable(true);
					popup.setOutsideTouchable(true);
					popup.setAnimationStyle(android.R.style.Animation_Toast);
					// The colour has a zero alpha byte, so this background is fully transparent.
					popup
							.setBackgroundDrawable(new ColorDrawable(
									0xffffff));
					popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							((TextView) anchor)
									.setBackgroundColor(getResources()
											.getColor(R.color.transparent));
							// Delayed so the dismissing tap does not reopen the popup
							appManager.scheduleDelayed(new Runnable() {
								@Override
								public void run() {
									popupShown = false;
								}
							}, 100L);
						}
					});

					WheelView view = (WheelView) wheelView
							.findViewById(R.id.wheel_view);
					view.setOffset(2);
					List<String> items = new ArrayList<String>();
					// 21 entries, each a number followed by the gear suffix, e.g. "-3" plus the
					// suffix.
					for (int i = -10; i <= 10; i++) {
						items.add(i
								+ getResources().getString(
										R.string.flash_params_gear));
					}
					view.setItems(items);
					// Preselects the entry whose text matches the current gear view, such as "0"
					// plus the suffix.
					view.setSeletion(
						items.indexOf(((TextView) anchor).getText().toString()));
					view
							.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

								@Override
								public void onItemSelected(int position,
										String item) {
									((TextView) anchor).setText(item);
									if (gearKind == 1) {
										// The suffix is stripped so only the signed number is
										// stored, e.g. "-3" plus the suffix becomes "-3".
										params.openGear = item
												.replace(
														getResources()
																.getString(
																		R.string.flash_params_gear),
														"");
									} else {
										params.closeGear = item
												.replace(
														getResources()
																.getString(
																		R.string.flash_params_gear),
														"");
									}
								}

								@Override
								public void onItemClicked() {
									popup.dismiss();
								}
							});

				}

				// The popup is shown only when popupShown is false; the dismiss listener resets it
				// after the delay.
				if (!popupShown) {
					popup.showAsDropDown(anchor, 0, 0);
					popupShown = true;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						((TextView) anchor)
								.setBackground(getResources().getDrawable(
										R.drawable.shape_round_rect_blue_desh));
					}
				}
			}

		}

	}

	@Override
	public void initActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_setting);

		ImageButton backBtn = (ImageButton) findViewById(R.id.actionbar_settlement_back);
		TextView titleView = (TextView) findViewById(R.id.actionbar_query_title_text);
		ImageButton searchBtn = (ImageButton) findViewById(R.id.actionbar_query_icon_setting);
		// The search button is hidden but still wired to onClick, which opens the product search
		// popup.
		searchBtn.setVisibility(View.GONE);
		searchBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		titleView.setText(getResources().getString(
				R.string.flash_params_open_close));

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Finishing leads to onDestroy, which is where every edit on this screen is saved.
		case R.id.actionbar_settlement_back:
			finish();
			break;
		case R.id.actionbar_query_icon_setting:
			// The search popup and its fragment listener are built once and reused on later
			// clicks.
			if (searchPopup == null) {
				View contentView = LayoutInflater.from(this).inflate(
						R.layout.popupwindow_flash_search, null);
				searchPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
						(int) (175 * appManager.getScale()), true);
				searchPopup.setTouchable(true);
				searchPopup.setAnimationStyle(android.R.style.Animation_InputMethod);
				searchPopup.setBackgroundDrawable(new ColorDrawable(0));

				searchFragment = (FlashSearchFragment) getSupportFragmentManager()
						.findFragmentById(R.id.flash_fragment);
				searchFragment.setListener(new SearchFragment.SearchListener() {
					@Override
					public void onMarkChanged(String name, Instrument inst, boolean mark, boolean isInter) {

						// A marked product is unmarked: its row and its stored entries are
						// removed, the close entry only for non-inter products, which are the ones
						// saved with one.
						if (mark) {
							for (int i = 0; i < paramsList.size(); i++) {
								if (paramsList.get(i).name
										.equalsIgnoreCase(name)) {
									paramsList.remove(i);
									break;
								}
							}
							appManager.removeFlashTradeParams(name, 1);
							if (!isInter)
								appManager.removeFlashTradeParams(name, 2);
							appManager.showMessage(getResources().getString(
									R.string.flash_params_delete_add));
						} else {
							// An unmarked product becomes a new row with default values; inter
							// products get only an open entry and type 1, the rest get open and
							// close entries and type 0, matching how loadParams rebuilds them.
							InstrumentParams params = new InstrumentParams();
							params.name = name;
							params.openPriceType = "0";
							params.openGear = "0";
							params.openAmount = "1";

							if (isInter) {
								params.type = 1;
								// The raw open entries for the two cases differ only in their last
								// field.
								appManager.saveFlashTradeRaw(name, 1, "0:0,1,1");
							} else {
								appManager.saveFlashTradeRaw(name, 1, "0:0,1,0");
								appManager.saveFlashTradeRaw(name, 2, "0:0,1");
								params.type = 0;
								params.closePriceType = "0";
								params.closeGear = "0";
								params.closeAmount = "1";
							}
							paramsList.add(params);
							appManager.showMessage(getResources().getString(
									R.string.flash_params_add_delete));
						}
						listAdapter.notifyDataSetChanged();
					}

					@Override
					public void onInstrumentClicked(EditText searchView, String instrument) {
						searchView.setText("");
					}
				});
			}
			searchPopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.setting_flash_switch_layout:
			// Clicking anywhere on the switch row flips the switch, which runs the same change
			// listener as a direct toggle.
			switchView.setChecked(switchView.isChecked() ? false : true);
			break;
		}
	}

}
