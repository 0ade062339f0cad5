/*
 * Lists each instrument's open and close trade settings (amount, price kind, gear) from
 * appManager, lets the user edit them in place, and writes them back when the activity is
 * destroyed. onCreate builds rows through loadInstruments into the params list, and ParamsAdapter
 * renders each row in one of two layouts chosen by its type. Clicking a row's field opens a digit
 * dialog for amounts, a PricingTypePopup list for price kinds or a wheel popup for gears, and each
 * writes straight into that row's InstrumentParam. The search popup adds or removes rows and their
 * stored volumes at once. Other edits reach storage only in onDestroy, which clears all volumes
 * and saves every row in params again.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.hc.hctrader.BaseActivity;
import com.hc.hctrader.model.VarietyTradeParams;
import com.hc.hctrader.module.custom.WheelView;
import com.hc.hctrader.module.general.DigitInputDialogFragment;
import com.hc.hctrader.module.general.SearchFragment;
import com.hc.hctrader.module.general.SettingSearchFragment;
import com.lk.a.a.market.Instrument;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.List;

public class InstrumentParamsListActivity extends BaseActivity implements View.OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_instrument_params_list);
		instrumentList = (ListView)findViewById(R.id.instrument_params_list);
		pricingTypes=getResources().getStringArray(R.array.pricing_types);
		adapter = new ParamsAdapter(this, R.layout.item_instrument_params_list_domestic);
		// The adapter must exist before this call, because loadInstruments ends with
		// notifyDataSetChanged on it.
		loadInstruments();
		instrumentList.setAdapter(adapter);
		((LinearLayout)findViewById(R.id.layout_action_bull_params_switch)).setOnClickListener(this);
		bullSwitch = (Switch)findViewById(R.id.switch_action_enter);
		// Switch states are read from appManager here and written back only in onDestroy.
		bullSwitch.setChecked(appManager.getBullTradeVolumeEnable());
		styleSwitch(bullSwitch);
		bullSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@SuppressLint("NewApi")
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				try {
					// Swaps the track drawable to match the new state; any exception from this is
					// swallowed.
					bullSwitch.setTrackResource(isChecked?R.drawable.background_switch_on:R.drawable.background_switch_off);
				} catch (Exception ex) {
				}
			}
		});
		((LinearLayout)findViewById(R.id.layout_action_bear_params_switch)).setOnClickListener(this);
		bearSwitch = (Switch)findViewById(R.id.switch_action_Exit);
		bearSwitch.setChecked(appManager.getBearTradeVolumeEnable());
		styleSwitch(bearSwitch);
		bearSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@SuppressLint("NewApi")
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked)
					bearSwitch.setTrackResource(R.drawable.background_switch_on);
				else
					bearSwitch.setTrackResource(R.drawable.background_switch_off);
			}
		});
	}
	@Override
	protected void onDestroy() {
		// Clearing first means instruments no longer in params, such as ones removed through
		// search, are not left in storage; every remaining row is then saved again.
		appManager.clearInstrumentVolumes();
		appManager.setBullTradeVolumeEnable(bullSwitch.isChecked());
		appManager.setBearTradeVolumeEnable(bearSwitch.isChecked());
		InstrumentParam param;
		boolean needAdd;
		// Integer.valueOf parses the row's text fields; amounts come from the digit dialog and
		// gears from wheel items with the suffix stripped, so both are integer text.
		for(int i=0;i<params.size();i++){
			param = params.get(i);
			needAdd = false;
			// Type 1 rows keep only an open entry, saved with flag 1. Type 0 rows also save a
			// close entry (mode 2), and their open entry gets flag 0. Price kind and gear go to the
			// instrument params the trade panels read, under the same code and mode.
			if(param.type==1){
				needAdd = true; 
			}else{
				appManager.saveInstrumentVolume(param.code, 2, Integer.valueOf(param.closeAmount), 0);
				appManager.saveInstrumentParams(param.code, 2, new VarietyTradeParams(Integer.valueOf(param.closePriceKind), Integer.valueOf(param.closeAmount), Integer.valueOf(param.closeGear)), 0);
			}
			appManager.saveInstrumentVolume(param.code, 1, Integer.valueOf(param.openAmount), needAdd?1:0);
			appManager.saveInstrumentParams(param.code, 1, new VarietyTradeParams(Integer.valueOf(param.openPriceKind), Integer.valueOf(param.openAmount), Integer.valueOf(param.openGear)), needAdd?1:0);
		}
		super.onDestroy();
	}
	/**
	 * Search popup, built on the first click of the search icon and reused afterwards.
	 */
	private PopupWindow popupWindow;
	private ListView instrumentList;
	private ParamsAdapter adapter;
	/**
	 * Labels for price kinds; a row's price kind is an index into this array, so it must be a
	 * valid position.
	 */
	private String[] pricingTypes;
	/**
	 * Rows shown by the list; the adapter reads this list directly instead of ArrayAdapter's own
	 * storage.
	 */
	private List<InstrumentParam> params;;
	/**
	 * Looked up when the search popup is first built; its listener edits params and storage
	 * directly.
	 */
	private SettingSearchFragment searchFragment;
	private Switch bearSwitch;
	private Switch bullSwitch;
	@Override
	public void initPage() {
		// Replaces the action bar title with a custom view whose back and search buttons both
		// route to onClick.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_setting);
		ImageButton settlementBack = (ImageButton) findViewById(R.id.actionbar_settlement_back);
		TextView titleText = (TextView) findViewById(R.id.actionbar_query_title_text);
		ImageButton openSearchFragmentBtn = (ImageButton) findViewById(R.id.actionbar_query_icon_setting);
		openSearchFragmentBtn.setVisibility(View.VISIBLE);
		openSearchFragmentBtn.setOnClickListener(this);
		settlementBack.setOnClickListener(this);
		titleText.setText(getResources().getString(
				R.string.system_setting_instrument_params));
	}
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		// Back finishes the activity, so onDestroy saves the edits; each switch row toggles its
		// switch, which fires that switch's track-restyling listener.
		switch (v.getId()) {
		case R.id.actionbar_settlement_back:
			this.finish();
			break;
		case R.id.layout_action_bull_params_switch:
			bullSwitch.setChecked(!bullSwitch.isChecked());
			break;
		case R.id.layout_action_bear_params_switch:
			bearSwitch.setChecked(!bearSwitch.isChecked());
			break;
		case R.id.actionbar_query_icon_setting:
			// The popup and its search listener are set up once; later clicks only show the same
			// popup.
			if (popupWindow == null) {
				View content = LayoutInflater.from(this).inflate(
						R.layout.popupwindow_setting_search, null);
				popupWindow = new PopupWindow(content,
						ViewGroup.LayoutParams.MATCH_PARENT, (int)(175*appManager.getScale()), true);
				popupWindow.setTouchable(true);
				popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
				popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
				searchFragment = (SettingSearchFragment) getSupportFragmentManager().findFragmentById(
						R.id.setting_fragment);
				searchFragment
						.setListener(new SearchFragment.SearchListener() {
							@Override
							public void onMarkChanged(String code,
									Instrument obj, boolean isAdded,boolean isExgl) {
								// When isAdded is true the instrument is removed: its row goes
								// (codes matched ignoring case), along with its stored open key
								// code_1 and, for instruments that are not isExgl, its close key
								// code_2.
								if(isAdded){
									for(int i=0;i<params.size();i++){
										if(params.get(i).code.equalsIgnoreCase(code)){
											params.remove(i);
											break;
										}
									}
									appManager.removeInstrumentVolume(code+"_1");
									if(!isExgl)
										appManager.removeInstrumentVolume(code+"_2");
									appManager.showMessage(getResources().getString(R.string.flash_params_delete_add));
								}else{
									// Otherwise a new row starts with price kind 0, gear 0 and
									// amount 1; isExgl rows are type 1 with one open volume
									// flagged 1, the rest are type 0 with open and close volumes
									// of 1, matching the flags onDestroy saves.
									InstrumentParam param = new InstrumentParam();
									param.code=code;
									param.openPriceKind = "0";
									param.openGear="0";
									param.openAmount="1";
									if(isExgl){
										param.type=1;
										appManager.saveInstrumentVolume(code, 1, 1, 1);
									}else{
										appManager.saveInstrumentVolume(code, 1, 1, 0);
										appManager.saveInstrumentVolume(code, 2, 1, 0);
										param.type=0;
										param.closeAmount="1";
									}
									params.add(param);
									appManager.showMessage(getResources().getString(R.string.flash_params_add_delete));
								}
								adapter.notifyDataSetChanged();
							}
							@Override
							public void onInstrumentClicked(EditText v,
									String instrument) {
							}
							
						});

			}
			
			popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			break;
		default:
			break;
		}
	}
	@SuppressLint("NewApi")
	private void styleSwitch(Switch s){
		// Thumb and track drawables are applied only on API 16 and above; older devices keep the
		// platform switch look.
		if(Build.VERSION.SDK_INT>=16){
			s.setThumbResource(R.drawable.ic_kline_switch);
			if(s.isChecked())
				s.setTrackResource(R.drawable.background_switch_on);
			else
				s.setTrackResource(R.drawable.background_switch_off);
		}
	}
	private void loadInstruments(){
		// Keys have the form code_mode, so ABC_1 and ABC_2 both reduce to ABC and give one row;
		// codeList skips the repeats.
		String[] codes = (String[]) appManager.getInstrumentVolumeKeys().toArray(new String[0]);
		List<String> codeList = new ArrayList<String>();
		params = new ArrayList<InstrumentParam>();
		InstrumentParam param;
		// This local array shadows the params field, which is why rows are added through
		// this.params.
		String[] params;
		for (int i = 0; i < codes.length; i++) {
			codes[i] = codes[i].split("_")[0];
			if (!codeList.contains(codes[i])) {
				param = new InstrumentParam();
				codeList.add(codes[i]);
				param.code=codeList.get(codeList.size()-1);
				// The open entry is stored as amount,type text: for example 5,0 gives open amount
				// 5 and a type 0 row, which then also reads its close amount and params.
				params = appManager.getInstrumentVolumeString(param.code+"_1").split(",");
				param.openAmount = params[0];
				param.type=Integer.valueOf(params[1]);
				VarietyTradeParams saved = appManager.getInstrumentParams(param.code, 1);
				param.openPriceKind = String.valueOf(saved.getPriceType());
				param.openGear = String.valueOf(saved.getPriceLevel());
				if(param.type==0){
					param.closeAmount =String.valueOf(appManager.getInstrumentVolume(param.code, 2));
					// A row added but not yet saved by onDestroy has no close params.
					saved = appManager.getInstrumentParams(param.code, 2);
					if(saved != null){
						param.closePriceKind = String.valueOf(saved.getPriceType());
						param.closeGear = String.valueOf(saved.getPriceLevel());
					}
				}
				this.params.add(param);
			}
		}
		adapter.notifyDataSetChanged();
	}
	/**
	 * 
	 * @param textView
	 * @param position
	 * @param mode 1：开仓 2：平仓
	 */
	private void showAmountInput(final TextView textView,final int position,final int mode){
		// Writes the confirmed amount as text to the row at position, the open amount for mode 1
		// and the close amount otherwise, and echoes it into textView.
		DigitInputDialogFragment fragment = new DigitInputDialogFragment();
		fragment.setHint(getResources().getString(R.string.flash_params_input_amount));
		fragment.setConfirmListener(new DigitInputDialogFragment.AmountConfirmListener() {
			@Override
			public void onAmountConfirmed(int amount) {
				if(mode==1)
					params.get(position).openAmount=""+amount;
				else{
					params.get(position).closeAmount=""+amount;
				}
				textView.setText(""+amount);
			}
		});
		fragment.show(getSupportFragmentManager(), null);
	}
	/**
	 * Serves rows from params rather than ArrayAdapter's internal list, picking one of two layouts
	 * by row type.
	 */
	private class ParamsAdapter extends ArrayAdapter<InstrumentParam> {
		private Context context;
		public ParamsAdapter(Context context,int layoutId) {
			super(context,layoutId);
			this.context = context;
		}
		@Override
		public int getItemViewType(int position) {
			// The row type doubles as the view type, so recycled views match their layout; with a
			// view type count of 2, only 0 and 1 fit.
			return params.get(position).type;
		}
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		@Override
		public int getCount() {
			return params.size();
		}
		
		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			// Type 1 rows use the exgl layout with open fields only; its price type section and
			// gear view are hidden.
			if (getItemViewType(position)==1) {
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.item_instrument_params_list_exgl, parent, false);
					holder = new ItemHolder();
					holder.nameView=(TextView)convertView.findViewById(R.id.instrument_name);
					holder.openKindView=(TextView)convertView.findViewById(R.id.open_price_kind);
					holder.openGearView=(TextView)convertView.findViewById(R.id.open_kind_gear);
					holder.openAmountView=(TextView)convertView.findViewById(R.id.open_amount);
					convertView.findViewById(R.id.layout_price_type).setVisibility(View.GONE);
					convertView.findViewById(R.id.open_kind_gear).setVisibility(View.GONE);
					convertView.setTag(holder);
				} else {
					holder = (ItemHolder) convertView.getTag();
				}
			}else{
				if(convertView==null){
					// Type 0 rows use the domestic layout with open and close fields; both price
					// type sections and both gear views are hidden.
					convertView = LayoutInflater.from(context).inflate(R.layout.item_instrument_params_list_domestic, parent, false);
					holder = new ItemHolder();
					holder.nameView=(TextView)convertView.findViewById(R.id.instrument_name);
					holder.openKindView=(TextView)convertView.findViewById(R.id.open_price_kind);
					holder.openGearView=(TextView)convertView.findViewById(R.id.open_kind_gear);
					holder.openAmountView=(TextView)convertView.findViewById(R.id.open_amount);
					holder.closeGearView=(TextView)convertView.findViewById(R.id.close_kind_gear);
					holder.closeKindView=(TextView)convertView.findViewById(R.id.close_price_kind);
					holder.closeAmountView=(TextView)convertView.findViewById(R.id.close_amount);
					convertView.findViewById(R.id.layout_action_bull_price_type).setVisibility(View.GONE);
					convertView.findViewById(R.id.layout_action_bear_price_type).setVisibility(View.GONE);
					convertView.findViewById(R.id.open_kind_gear).setVisibility(View.GONE);
					convertView.findViewById(R.id.close_kind_gear).setVisibility(View.GONE);
					convertView.setTag(holder);
				}else{
					holder = (ItemHolder)convertView.getTag();
				}
				// Price kind text is pricingTypes indexed by the stored kind.
				holder.closeKindView.setText(pricingTypes[Integer.valueOf(params.get(position).closePriceKind)]);
				// The tag has the form position_mode, for example 4_2 for row 4's close kind;
				// PricingTypePopup parses it back to find the row and the field.
				holder.closeKindView.setTag(position+"_2");
				// Gear text shows only for kinds 2 and 3, the same kinds PricingTypePopup gives a
				// gear; other kinds show --, which ValueClickListener ignores.
				if("23".contains(params.get(position).closePriceKind))
					holder.closeGearView.setText(params.get(position).closeGear+getResources().getString(R.string.flash_params_gear));
				else
					holder.closeGearView.setText("--");
				// Listeners are created anew on each bind, so they hold the current position; each
				// one builds its popup on first click.
				holder.closeGearView.setOnClickListener(new ValueClickListener(null, position,2));
				holder.closeAmountView.setText(params.get(position).closeAmount);
				holder.closeKindView.setOnClickListener(new TypeClickListener(null, holder.closeKindView, holder.closeGearView));
				final ItemHolder bound = holder;
				holder.closeAmountView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAmountInput(bound.closeAmountView, position,2);
					}
				});
			}
			// Fields shared by both layouts are bound here for every row.
			holder.nameView.setText((params.get(position).code).toUpperCase());
			holder.openKindView.setText(pricingTypes[Integer.valueOf(params.get(position).openPriceKind)]);
			if("23".contains(params.get(position).openPriceKind))
				holder.openGearView.setText(params.get(position).openGear+getResources().getString(R.string.flash_params_gear));
			else
				holder.openGearView.setText("--");
			holder.openKindView.setTag(position+"_1");
			holder.openAmountView.setText(params.get(position).openAmount);
			holder.openKindView.setOnClickListener(new TypeClickListener(null, holder.openKindView, holder.openGearView));
			holder.openGearView.setOnClickListener(new ValueClickListener(null, position,1));
			final ItemHolder bound = holder;
			holder.openAmountView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAmountInput(bound.openAmountView, position,1);
				}
			});
			return convertView;
		}
		
		private class ItemHolder{
			TextView nameView;
			TextView openKindView;
			TextView openGearView;
			TextView openAmountView;
			TextView closeKindView;
			TextView closeGearView;
			TextView closeAmountView;
		}
		
		/**
		 * Opens the price kind list below the clicked kind view; shown blocks a second show while
		 * the list is open and is cleared on dismiss.
		 */
		private class TypeClickListener implements View.OnClickListener{
			private PricingTypePopup popup;
			private View gearView;
			private boolean shown;
			TypeClickListener(PricingTypePopup popup, View valueView, View gearView){
				this.popup=popup;
				this.gearView=gearView;
			}
			@SuppressLint("NewApi")
			@Override
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				if(popup==null){
					ListView listView = new ListView(InstrumentParamsListActivity.this);
					listView.setAdapter(new PricingTypeAdapter(InstrumentParamsListActivity.this,R.layout.item_list,pricingTypes));
					listView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_round_rect_pricing_border_blue));
					listView.setSelector(getResources().getDrawable(R.drawable.background_transparent));
					// The height is n rows of 30 plus n-1 gaps of 1, scaled: with four kinds it is
					// 123 times getScale().
					popup=new PricingTypePopup(listView, v.getWidth(), (int)
							((pricingTypes.length*30+pricingTypes.length-1)*appManager.getScale()),true);
					popup.setTouchable(true);
					popup.setOutsideTouchable(true);
					popup.setAnimationStyle(android.R.style.Animation_Toast);
					popup.setBackgroundDrawable(new ColorDrawable(0));
					popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							shown=false;
							((TextView)v).setBackgroundColor(getResources().getColor(R.color.transparent));
						}
					});
				}
				if(!shown){
					popup.showFor(v,gearView);
					shown=true;
					// Highlights the kind view while the list is open; onDismiss resets its
					// background.
					if(Build.VERSION.SDK_INT>=16){//api版本16以上
						((TextView)v).setBackground(getResources().getDrawable(R.drawable.shape_round_rect_blue_desh));
					}
				}
			}
			
		}
		
		/**
		 * Opens a wheel of gears from -10 to 10 below a gear view and writes the choice to the
		 * row's open gear (mode 1) or close gear.
		 */
		private class ValueClickListener implements View.OnClickListener{
			private PopupWindow popup;
			private boolean shown;
			private int mode;//1:开仓 2:平仓
			private TextView valueView;
			private int position;
			ValueClickListener(PopupWindow popup,int position,int mode){
				this.popup=popup;
				this.mode=mode;
				this.position=position;
			}
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void onClick(final View v) {
				valueView=(TextView)v;
				// -- marks a kind without gears, so no wheel opens.
				if(valueView.getText().toString().equals("--"))
					return;
				if(popup==null){
					View content = LayoutInflater.from(InstrumentParamsListActivity.this).inflate(R.layout.wheel_view, null);
					popup = new PopupWindow(content,v.getWidth(),(int)(150*appManager.getScale()));
					popup.setTouchable(true);
					popup.setOutsideTouchable(true);
					popup.setAnimationStyle(android.R.style.Animation_Toast);
					popup.setBackgroundDrawable(new ColorDrawable(0xffffff));
					popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							((TextView)v).setBackgroundColor(getResources().getColor(R.color.transparent));
							// shown is cleared 100 ms after dismissal, so a tap on the gear view
							// that itself closed the popup still finds shown true and does not
							// reopen it at once.
							appManager.scheduleDelayed(new Runnable() {
								@Override
								public void run() {
									shown=false;
								}
							},100);
						}
					});
					WheelView wv=(WheelView)content.findViewById(R.id.wheel_view);
					wv.setOffset(2);
					List<String> items=new ArrayList<String>();
					// Builds 21 items, -10 through 10, each followed by the gear suffix.
					for(int i=-10;i<=10;i++)
						items.add(i+getResources().getString(R.string.flash_params_gear));
					wv.setItems(items);
					// Preselects the current text; for example 3 plus the suffix sits at index 13.
					wv.setSeletion(items.indexOf(valueView.getText().toString()));
					wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
						@Override
						public void onItemSelected(int selectedIndex, String item) {
							// Stores the number without the suffix, for example -2.
							valueView.setText(item);
							if(mode==1)
								params.get(position).openGear=(item.replace(getResources().getString(R.string.flash_params_gear), ""));
							else
								params.get(position).closeGear=(item.replace(getResources().getString(R.string.flash_params_gear), ""));
						}
						@Override
						public void onItemClicked() {
							popup.dismiss();
						}
					});
				}
				
				if(!shown){
					popup.showAsDropDown(v,0,0);
					shown=true;
					if(Build.VERSION.SDK_INT>=16)//api版本16以上
						valueView.setBackground(getResources().getDrawable(R.drawable.shape_round_rect_blue_desh));
				}
			}
		}
	}
	
	/**
	 * Rows for the price kind list, with backgrounds chosen by place: the top selector for the
	 * first row, the bottom one for the last and the middle one for the rest.
	 */
	private class PricingTypeAdapter extends ArrayAdapter<String>{
		private String[] items;
		public PricingTypeAdapter(Context context, int layoutId,String[] items) {
			super(context, layoutId,items);
			this.items=items;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				holder=new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list, null);
				holder.text=(TextView)convertView.findViewById(R.id.adapter_text);
				holder.group=(LinearLayout)convertView.findViewById(R.id.adapter_view_group);
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)holder.text.getLayoutParams();
				params.rightMargin=(int)(15*appManager.getScale());
				holder.text.setLayoutParams(params);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			// With a single item, position 0 takes the top selector.
			if(position==0){
				holder.group.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_pricing_up));
			}else if(position==(items.length-1))
				holder.group.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_pricing_down));
			else
				holder.group.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_pricing_mid));
			holder.text.setText(items[position]);
			return convertView;
		}
		
		class ViewHolder{
			private TextView text;
			private LinearLayout group;
		}
	}
	
	/**
	 * Price kind list that serves one kind view and its gear view at a time, both set through
	 * showFor; the content view must be a ListView.
	 */
	private class PricingTypePopup extends PopupWindow{
		private TextView target;
		private TextView gearView;
		private ListView list;
		
		public PricingTypePopup(View contentView, int width, int height,
				boolean focusable) {
			super(contentView, width, height, focusable);
			list=(ListView)contentView;
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Reads the tag set in getView: for example 4_1 gives row 4 and rule 1, the
					// open kind.
					target.setText(pricingTypes[position]);
					String rule=((String)target.getTag()).split("_")[1];
					int pos = Integer.valueOf(((String)target.getTag()).split("_")[0]);
					if(rule.equals("1")){
						params.get(pos).openPriceKind=position+"";
						if(position==2||position==3)
							gearView.setText((params.get(pos).openGear)+getResources().getString(R.string.flash_params_gear));
						else
							gearView.setText("--");
					}else if(params.get(pos).type==0){
						params.get(pos).closePriceKind=position+"";
						if(position==2||position==3)
							gearView.setText((params.get(pos).closeGear)+getResources().getString(R.string.flash_params_gear));
						else
							gearView.setText("--");
					}
					dismiss();
				}
			});
		}

		/**
		 * Must run before any item click, because the click handler uses target and gearView.
		 */
		public void showFor(View anchor,View gearView){
			this.target=(TextView)anchor;
			this.gearView=(TextView)gearView;
			super.showAsDropDown(anchor);
		}
	}
	
	/**
	 * Type 0 rows carry open and close settings, while type 1 rows use only the open ones. onDestroy
	 * saves amounts and flags as instrument volumes, and price kinds and gears as instrument params.
	 */
	private class InstrumentParam{
		private String code;
		/**
		 * These defaults stay in place where stored data leaves a field unset, such as a type 0
		 * row with no saved close params.
		 */
		private String openPriceKind = "0";   //默认开仓行情
		private String openGear="0";			//默认开仓档位
		private String openAmount="1";			//默认开仓数量
		private String closePriceKind = "0";  //默认平仓行情
		private String closeGear="0";		//默认平仓档位
		private String closeAmount="1";		//默认平仓数量
		/**
		 * 0 or 1, set from the stored open entry or by the search listener, and also used as the
		 * adapter's view type.
		 */
		private int type;
	}
}
