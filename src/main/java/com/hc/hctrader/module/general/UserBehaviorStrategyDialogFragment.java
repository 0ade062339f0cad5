/*
 * Builds a dialog that sets a profit-taking and stop-loss strategy for one instrument. It reads
 * the order, edit flag, price tick, number format and any existing profit and loss strategies from
 * its arguments. Each limit is shown as a price in a text view, paired with a scrollbar that
 * counts ticks, plus and minus buttons that move one tick, and a shared number-entry dialog. The
 * trade rule for the instrument's product bounds the scrollbars and the required gap between the
 * two limits. On confirm the inputs are checked and packed into a new TradeStrategy, which is
 * saved as the instrument's control strategy when creating one and is handed to the
 * StrategyCallback; cancel and confirm both dismiss, and dismissal fires the optional Refreshable.
 */
package com.hc.hctrader.module.general;

import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.TradeStrategy;
import com.hc.hctrader.module.custom.CustomTakeValueArticle;
import com.hc.hctrader.util.ClickThrottle;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.Order;
import com.lk.a.a.market.TradeRuleSet;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.jgjtrader.R;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * 止赢止损设置对话框
 */
public class UserBehaviorStrategyDialogFragment extends DialogFragment implements View.OnClickListener, View.OnLongClickListener {
	/**
	 * Order taken from the arguments; its symbol picks the instrument, and its getMargin and
	 * getFee values bound a limit-type execution price on confirm.
	 */
	private Order market;
	private StrategyCallback listener;// 策略服务回调
	private TextView profitLimitView;
	private TextView lossLimitView;
	private Spinner strategyTypeSpinner; 
	private Spinner pricingTypeSpinner; 
	private TextView priceView;
	/**
	 * Both scrollbars hold tick counts, not prices; their callbacks multiply by priceTick before
	 * writing to the matching text view.
	 */
	private CustomTakeValueArticle profitScrollbar, lossScrollbar; // 止盈止损窗口滚动条
	private double priceTick;// 最小变动价位
	private NumberFormat priceFormat;// 价格格式化样式
	/**
	 * Set just before the number-entry dialog opens, so the single shared input listener knows
	 * which field the entered number belongs to.
	 */
	private TextView editingView;// 正在编辑的文本框
	/**
	 * One instance is reused for every field; only its hint changes between openings.
	 */
	private DefaultNumberInputDialogFragment numberInputDialog; // 电话键盘Fragment
	/**
	 * False when creating a strategy, which restores and saves a per-instrument control strategy;
	 * true when editing, which merges the passed profit and loss strategies instead.
	 */
	private boolean isEditMode;
	private AppSettings tradeManager;
	private Instrument contract;
	private NumberFormat numberFormat;
	private TradeRuleSet config;
	/**
	 * Assigned only when the session policy is enabled; it supplies the default, lower and upper
	 * limits and the required profit/loss gap, all counted in ticks.
	 */
	private TradeRuleSet.TradeRule limitRule;
	/**
	 * Strategy whose values seed the fields; it stays null when a new strategy has no stored
	 * control strategy, and the defaults from limitRule are used instead.
	 */
	private TradeStrategy strategy=null;
	/**
	 * Optional hook run from onDismiss, whichever way the dialog closes.
	 */
	private Refreshable dismissCallback;
	
	public UserBehaviorStrategyDialogFragment() {
		super();
		// Lets back-press and outside taps close the dialog without going through cancelStrategy.
		this.setCancelable(true);
	}
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);		
	}
	public void setDismissCallback(Refreshable dismissCallback) {
		this.dismissCallback = dismissCallback;
	}
	/**
	 * 设定回调接口
	 *
	 * @param listener
	 */
	public void setListener(StrategyCallback listener) {
		this.listener = listener;
	}



	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The title feature must be requested before the dialog's content is set, so this comes
		// before anything else in onCreateView.
		this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		View view = inflater.inflate(R.layout.dialog_user_behavior_strategy_setting, null);

		this.market = (Order) this.getArguments().get("com.hc.hctrader.strategy_dialog_last_market");// 市场窗口最后选中的行情
		this.isEditMode = this.getArguments().getBoolean("com.hc.hctrader_strategy_edit");//编辑或设置
		this.priceTick = this.getArguments().getDouble("com.hc.hctrader.strategy_dialog_price_tick");//最小变动价位
		this.priceFormat = (NumberFormat) this.getArguments().get("com.hc.hctrader.strategy_dialog_number_format");//格式
		TradeStrategy lossStrategy = (TradeStrategy)this.getArguments().get("com.hc.hctrader.strategy_loss_limit");//止损策略
		TradeStrategy profitStrategy = (TradeStrategy)this.getArguments().get("com.hc.hctrader.strategy_profit_limit");//止盈策略
		// A separate price format from the one passed in; the fields below are written with
		// priceFormat.
		this.numberFormat  = TradeTextFormat.getPriceFormat();
		this.tradeManager  = AppSettings.getInstance();		
		this.numberInputDialog = new DefaultNumberInputDialogFragment();
		// Routes each entered number by the field being edited: a Button target, or the profit and
		// loss fields, go through applyPrice, which snaps to the tick grid and range-checks; the
		// price field in level mode takes a whole level instead.
		this.numberInputDialog.setListener(new DefaultNumberInputDialogFragment.NumberInputListener() {
			public void onInputInvalid(String message) {
				tradeManager.showMessage(getResources().getString(R.string.trade_data_format_incorrect) + message);
			}
			public void onNumberEntered(double number) {
				if (editingView != null) {
					if(editingView instanceof Button){
						applyPrice(number, editingView);
					}else{
						if (priceView == editingView) {
							switch(pricingTypeSpinner.getSelectedItemPosition()){
							case 2:
							case 3:	
								// Levels are capped at 10; for example 12 becomes "10" with a
								// message, while 3.7 is truncated to "3". Values below zero are
								// not clamped here.
								if(number > 10){
									tradeManager.showMessage("档位最大值为10");
									editingView.setText(String.valueOf(10));
								}else{
									editingView.setText(String.valueOf((int)number));
								}
								break;
							default:
								// In limit mode the execution price is snapped to the tick grid
								// like the limits; checkRange never rejects the price field, so it
								// is always written back.
								applyPrice(number, editingView);	
								break;
							}
						} else {
							applyPrice(number, editingView);
						}
					}
				}
			}
		
		});
		
	
		this.strategyTypeSpinner   = (Spinner) view.findViewById(R.id.strategy_type);
		this.pricingTypeSpinner	   = (Spinner) view.findViewById(R.id.pricing_type);
		final Spinner priceTypeSpinner = (Spinner) view.findViewById(R.id.threshold_type);
		this.priceView = (TextView) view.findViewById(R.id.strategy_price);
		this.profitScrollbar = (CustomTakeValueArticle) view.findViewById(R.id.profit_limit_scrollbar);
		this.lossScrollbar   = (CustomTakeValueArticle) view.findViewById(R.id.loss_limit_scrollbar);
		TextView profitLimitLabel = (TextView) view.findViewById(R.id.profit_limit_label);
		TextView lossLimitLabel = (TextView) view.findViewById(R.id.loss_limit_label);
		final LinearLayout profitLimitContainer = (LinearLayout) view.findViewById(R.id.profit_limit_container);
		final LinearLayout lossLimitContainer   = (LinearLayout) view.findViewById(R.id.loss_limit_container);
		Button profitLimitIncrease = (Button) view.findViewById(R.id.profit_limit_increase);
		Button profitLimitDecrease = (Button) view.findViewById(R.id.profit_limit_decrease);
		Button lossLimitIncrease   = (Button) view.findViewById(R.id.loss_limit_increase);
		Button lossLimitDecrease   = (Button) view.findViewById(R.id.loss_limit_decrease);
		Button strategyConfirm = (Button) view.findViewById(R.id.strategy_confirm);
		Button strategyCancel  = (Button) view.findViewById(R.id.strategy_cancel);
		this.profitLimitView = (TextView) view.findViewById(R.id.profit_limit);
		this.lossLimitView   = (TextView) view.findViewById(R.id.loss_limit);
		final LinearLayout strategyPriceTypeContainer = (LinearLayout) view.findViewById(R.id.strategy_pricetype_container);
		final Button priceLevelDecrease = (Button) view.findViewById(R.id.strategy_price_level_decrease);
		final Button priceLevelIncrease = (Button) view.findViewById(R.id.strategy_price_level_increase);

		this.profitLimitView.setHint(this.getResources().getString(R.string.trade_strategy_hint));
		this.lossLimitView.setHint(this.getResources().getString(R.string.trade_strategy_hint));
		// Each step button shows one tick as a formatted price, for example "0.2" when the tick is
		// 0.2, because each press moves its limit by exactly one tick.
		profitLimitIncrease.setText(this.priceFormat.format(this.priceTick));
		profitLimitDecrease.setText(this.priceFormat.format(this.priceTick));
		lossLimitIncrease.setText(this.priceFormat.format(this.priceTick));
		lossLimitDecrease.setText(this.priceFormat.format(this.priceTick));
		this.profitLimitView.setOnClickListener(this);
		this.lossLimitView.setOnClickListener(this);
		this.priceView.setOnClickListener(this);
		profitLimitIncrease.setOnClickListener(this);
		profitLimitDecrease.setOnClickListener(this);
		lossLimitIncrease.setOnClickListener(this);
		lossLimitDecrease.setOnClickListener(this);
		priceLevelIncrease.setOnClickListener(this);
		priceLevelDecrease.setOnClickListener(this);
		strategyConfirm.setOnClickListener(this);
		strategyCancel.setOnClickListener(this);
		// Scrollbar listeners and styling must be in place before the strategy-type listener calls
		// refreshScrollbars.
		this.setupScrollbars();

		// 设定止赢止损方式的选择列表
		ArrayAdapter<String> strategyTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_trade, R.id.spinner_item_label, getResources().getStringArray(R.array.user_behavior_strategy_types));
		strategyTypeAdapter.setDropDownViewResource(R.layout.item_general_list_left);
		strategyTypeSpinner.setAdapter(strategyTypeAdapter);		
		// Position 0 is the only strategy type the listener below reacts to.
		strategyTypeSpinner.setSelection(0);
		
		// 设定价格类型的选择列表
		ArrayAdapter<String> pricingTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_trade, R.id.spinner_item_label, getResources().getStringArray(R.array.pricing_types));
		pricingTypeAdapter.setDropDownViewResource(R.layout.item_general_list_left);
		pricingTypeSpinner.setAdapter(pricingTypeAdapter);
		
		// 设定触发价格类型的选择列表
		ArrayAdapter<String> priceTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_trade, R.id.spinner_item_label, getResources().getStringArray(R.array.trigger_price_types));
		priceTypeAdapter.setDropDownViewResource(R.layout.item_general_list_left);
		priceTypeSpinner.setAdapter(priceTypeAdapter);
				
		// 设定"执行价格类型"下拉选择列表变化时的动作
		pricingTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:// 市价
					priceView.setVisibility(View.GONE);
					strategyPriceTypeContainer.setVisibility(View.GONE);
					priceLevelDecrease.setVisibility(View.GONE);
					priceLevelIncrease.setVisibility(View.GONE);
					break;
				case 1:// 限价
					priceView.setVisibility(View.VISIBLE);
					strategyPriceTypeContainer.setVisibility(View.VISIBLE);
					priceLevelDecrease.setVisibility(View.GONE);
					priceLevelIncrease.setVisibility(View.GONE);
					priceView.setHint(getResources().getString(R.string.trade_close_position_price));
					break;
				case 2:// 排队价
				case 3:// 对手价
					priceView.setVisibility(View.VISIBLE);
					strategyPriceTypeContainer.setVisibility(View.VISIBLE);
					priceLevelDecrease.setVisibility(View.VISIBLE);
					priceLevelIncrease.setVisibility(View.VISIBLE);
					priceView.setHint(getResources().getString(R.string.gears));
					break;
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing
			}
		});
		// 设定"执行方式"下拉选择列表变化时的动作
		strategyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Position 0 makes both limit rows visible and reloads the scrollbars from limitRule
			// and the current strategy, which rewrites both limit texts.
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:// 限价方式
					profitLimitContainer.setVisibility(View.VISIBLE);
					profitLimitLabel.setVisibility(View.VISIBLE);
					lossLimitContainer.setVisibility(View.VISIBLE);
					lossLimitLabel.setVisibility(View.VISIBLE);
					profitLimitLabel.setText(getResources().getString(R.string.trade_stop_by_profit));// 止盈点差
					lossLimitLabel.setText(getResources().getString(R.string.trade_stop_by_loss));// 止损点差
					refreshScrollbars();
					break;
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing
			}
		});
		
		// 获取交易规则
		this.config = this.tradeManager.checkSession(getContext()).getPolicy();
		this.contract = InstrumentCache.getInstrumentByCode(this.market.getSymbol());
		if(this.config.isEnabled()){
			this.limitRule = this.config.getRules().get(this.contract.getProductCode().toUpperCase(Locale.US));
		}
		
		// A new strategy restores the control strategy last saved for this instrument code;
		// without one, the rule's fixed defaults in ticks are turned into prices, for example 10
		// ticks at a 0.2 tick gives 2.0.
		if(!this.isEditMode){	// 新建策略
			TradeStrategy strategy = this.tradeManager.getControlStrategy(this.contract.getCode());
			if(strategy != null){	// 存在止损策略 还原上次止损设置
				this.strategy = strategy;
			}else{
				this.profitLimitView.setText(this.priceFormat.format(this.limitRule.getFixedProfitLimit() *this.priceTick));
				this.lossLimitView.setText(this.priceFormat.format(this.limitRule.getFixedLossLimit() *this.priceTick));
			}
		}else{		// 编辑策略
			if(profitStrategy != null){
				this.strategy = profitStrategy;
			}else{
				this.strategy = new TradeStrategy();
				this.strategy.setStrategyType(1);// 默认限价方式
				this.strategy.setProfitLimit((float) (this.limitRule.getFixedProfitLimit() * this.priceTick));
			}
			if(lossStrategy != null){
				this.strategy.setLossLimit(lossStrategy.getLossLimit());
				// With only a loss strategy present, its execution type, pricing type and price
				// are copied so the dialog opens on the loss strategy's execution settings.
				if(profitStrategy == null){
					//将止盈交易的执行类型 同为止损类型做好交互 
					this.strategy.setStrategyType(lossStrategy.getStrategyType());//执行方式
					this.strategy.setPricingType(lossStrategy.getPricingType());
					this.strategy.setPrice(lossStrategy.getPrice());
				}
			}else{
				this.strategy.setLossLimit((float) (this.limitRule.getFixedLossLimit() * this.priceTick));
			}
		}
		
		// Seeds the spinner and fields from the chosen strategy; its stored limits are multiplied
		// by priceTick here before display.
		if(this.strategy != null){
			this.pricingTypeSpinner.setSelection(this.strategy.getPricingType());	// 执行价格类型
			this.profitLimitView.setText(this.priceFormat.format(this.strategy.getProfitLimit()*this.priceTick));
			this.lossLimitView.setText(this.priceFormat.format(this.strategy.getLossLimit()*this.priceTick));
			// The price field shows a formatted price for limit pricing, and a whole level number
			// for queue and counterparty pricing, matching what confirmStrategy accepts for each.
			switch(this.pricingTypeSpinner.getSelectedItemPosition()){
			case 1:	//限价
				this.priceView.setText(this.priceFormat.format(this.strategy.getPrice()));
				break;
			case 2:	//排队价
			case 3:	//对手价
				this.priceView.setText(String.valueOf((int)this.strategy.getPrice()));
				break;
			}
		}
		
		return view;
	}
	/**
	 * 设定滚动条（还原为初始状态）
	 */
	private void setupScrollbars() {
		// 设定止盈滚动条的样式
		profitScrollbar.setCursorBmp(BitmapFactory.decodeResource(getResources(), R.drawable.red_cursor));
		profitScrollbar.setTrunkBmp(BitmapFactory.decodeResource(getResources(), R.drawable.cursor_line_red));
		profitScrollbar.setTrunkBmpDeep(BitmapFactory.decodeResource(getResources(), R.drawable.cursor_line_red_deep));
		// Marks the first scrollbar as the profit side and the second as the loss side; what the
		// flag changes lies inside CustomTakeValueArticle.
		profitScrollbar.setIsProfit(true);
		profitScrollbar.setOnScrollListener(new CustomTakeValueArticle.ScrollListener() {
			// Converts the scrolled tick count to a price, for example 7 ticks at 0.5 is written
			// as 3.5, and hands the raw count back to the scrollbar as text.
			public String onScroll(double number) {
				setFormattedText(priceTick * number, profitLimitView);
				return String.valueOf(number);
			}
		});
		profitScrollbar.setOnClickListener(new CustomTakeValueArticle.ClickListener() {
			public String onClick(double number) {
				setFormattedText(priceTick * number, profitLimitView);
				return String.valueOf(number);
			}
		});

		// 设定止损滚动条的样式
		lossScrollbar.setCursorBmp(BitmapFactory.decodeResource(getResources(), R.drawable.blue_cursor));
		lossScrollbar.setTrunkBmp(BitmapFactory.decodeResource(getResources(), R.drawable.cursor_line_blue));
		lossScrollbar.setTrunkBmpDeep(BitmapFactory.decodeResource(getResources(), R.drawable.cursor_line_blue_deep));
		lossScrollbar.setIsProfit(false);
		lossScrollbar.setOnScrollListener(new CustomTakeValueArticle.ScrollListener() {
			public String onScroll(double number) {
				setFormattedText(priceTick * number, lossLimitView);
				return String.valueOf(number);
			}
		});
		lossScrollbar.setOnClickListener(new CustomTakeValueArticle.ClickListener() {
			public String onClick(double number) {
				setFormattedText(priceTick * number, lossLimitView);
				return String.valueOf(number);
			}
		});
	}
	/**
	 * 刷新止赢止损的滚动条状态
	 */
	private void refreshScrollbars(){
		profitScrollbar.invalidate();
		lossScrollbar.invalidate();
		// Resets both scrollbars to whole-tick precision, strategy type 1 and the rule's tick
		// bounds before positioning their cursors.
		profitScrollbar.setPrecision(0);
		lossScrollbar.setPrecision(0);	
		profitScrollbar.setStrategyType(1);//编辑上次的止损策略 只能是限价
		lossScrollbar.setStrategyType(1);
		profitScrollbar.setLimits(this.limitRule.getProfitLowerLimit(), this.limitRule.getProfitUpper());
		lossScrollbar.setLimits(this.limitRule.getLossLowerLimit(),
				this.limitRule.getLossUpperLimit());
		if (this.strategy != null) {// 编辑或新建
			// Strategy limits are divided by the tick to place the cursor; the 0.001 keeps a
			// quotient such as 2.9999999 from truncating to 2 when it means 3.
			profitScrollbar.setXValue((int) (this.strategy.getProfitLimit()/this.priceTick + 0.001));
			this.profitLimitView.setText(this.priceFormat.format(this.strategy.getProfitLimit()));
			lossScrollbar.setXValue((int) (this.strategy.getLossLimit()/this.priceTick + 0.001));
			this.lossLimitView.setText(this.priceFormat.format(this.strategy.getLossLimit()));
		} else {// 新建默认值
			// Without a strategy, the cursors go to the rule's fixed tick counts and the texts
			// show those counts times the tick.
			this.profitScrollbar.setXValue(this.limitRule.getFixedProfitLimit());
			this.lossScrollbar.setXValue(this.limitRule.getFixedLossLimit());
			this.profitLimitView.setText(this.priceFormat.format(this.limitRule.getFixedProfitLimit()*this.priceTick));
			this.lossLimitView.setText(this.priceFormat.format(this.limitRule.getFixedLossLimit()*this.priceTick));
		}

	}
	/**
	 * 格式化输入文本
	 *
	 * @param number
	 * @param view
	 */
	private void setFormattedText(double number, TextView view) {
		// All limit and price text passes through priceFormat, so every field shows the same
		// number of decimals.
		view.setText(this.priceFormat.format(number));
	}

	public void onStart() {
		super.onStart();
		DisplayMetrics metrics = new DisplayMetrics();  
        // The dialog window exists by onStart, so it can now be stretched to the full screen width
        // with height fitting its content.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        getDialog().getWindow().setLayout(metrics.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	public void onClick(View view) {
		// Dispatches by view id; step buttons move a limit by one tick or a level by one, and the
		// three text fields open the shared number-entry dialog.
		switch (view.getId()) {
			case R.id.strategy_confirm:// 确定
				this.confirmStrategy();
				break;
			case R.id.strategy_cancel:// 取消
				this.cancelStrategy();
				break;
			case R.id.profit_limit_decrease:// 止盈减少
				this.adjustByTicks(this.profitLimitView, -1);
				break;
			case R.id.profit_limit_increase:// 止盈增加
				this.adjustByTicks(this.profitLimitView, 1);
				break;
			case R.id.loss_limit_decrease:// 止损减少
				this.adjustByTicks(this.lossLimitView, -1);
				break;
			case R.id.loss_limit_increase:// 止损增加
				this.adjustByTicks(this.lossLimitView, 1);
				break;
			case R.id.strategy_price_level_decrease:// 档位减1
				this.stepLevel(this.priceView, -1);
				break;
			case R.id.strategy_price_level_increase:// 档位加1
				this.stepLevel(this.priceView, 1);
				break;
			case R.id.profit_limit:// 止盈文本框
			case R.id.loss_limit:	// 止损文本框
			case R.id.strategy_price:// 价格文本框
				// Repeated taps in quick succession are ignored so the input dialog is not shown
				// twice.
				if (!ClickThrottle.isRepeatedTap()) {
					this.editingView = (TextView) view;
					if(this.editingView == this.priceView){
						// The hint asks for a price in limit mode and a level in queue or
						// counterparty mode; in market mode the price field is hidden and the hint
						// is left as it was.
						switch(this.pricingTypeSpinner.getSelectedItemPosition()){
						case 1://限价
							this.numberInputDialog.setHint("请输入价格");
							break;
						case 2://排队价
						case 3://对手价
							this.numberInputDialog.setHint("请输入档位");
							break;
						}
					}else{
						this.numberInputDialog.setHint("请输入价格");
					}
					this.numberInputDialog.show(getActivity().getSupportFragmentManager(), null);
				}
				break;
		}
	}

	
	/**
	 * 校验止盈值和止损值的点差是否满足交易规则中的要求
	 */
	private boolean validateProfitLossGap() {
		// Checks the gap only when the rule enables it; the difference in whole ticks is profit
		// minus loss, truncated after adding 0.001.
		if (this.limitRule.isDiffEnabled()) {
			double profitTicks = Double.valueOf(this.profitLimitView.getText().toString()) / this.priceTick;
			double lossTicks = Double.valueOf(this.lossLimitView.getText().toString()) / priceTick;
			int diff = this.limitRule.getDiff();
			int gap = (int) (profitTicks - lossTicks + 0.001);
			// A non-negative diff is a minimum gap and a negative diff a maximum; for example
			// profit 2.0, loss 1.0 at a 0.5 tick gives a gap of 4 minus 2, which is 2, and fails
			// when diff is 3.
			if (diff >= 0) {
				if(gap < diff) {
					this.tradeManager.showMessage("止赢点差必须比止损点差多" + diff + "个变动价位.");
					return false;
				}
			} else if(gap > diff) {
				this.tradeManager.showMessage("止赢点差必须比止损点差少" + Math.abs(diff) + "个变动价位.");
				return false;
			}
		}
		return true;
	}
	/**
	 * 校验数值是否越界
	 * 
	 * @param value
	 * @param view
	 */
	private Boolean checkRange(int value, TextView view) {
		// Only the profit and loss fields are bounded, using their scrollbar limits in ticks; any
		// other view passes. The message reports the excess, for example value 53 against a
		// maximum of 50 gives 3.
		Boolean ifOK = true;
		if (view == this.profitLimitView && (value > this.profitScrollbar.getMaxValue() || value < this.profitScrollbar.getMinValue())) {
			if (value > this.profitScrollbar.getMaxValue()) {
				int excess = (int) (value - profitScrollbar.getMaxValue());
				this.tradeManager.showMessage("当前止盈值超出最大值范围"+Math.abs(excess)+"个变动价位.");
			}
			if (value < this.profitScrollbar.getMinValue()) {
				int excess = (int) (this.profitScrollbar.getMinValue() - value);
				this.tradeManager.showMessage("当前止盈值超出最小值范围"+Math.abs(excess)+"个变动价位.");
			}
			ifOK = false;
		} else if (view == lossLimitView && (value > this.lossScrollbar.getMaxValue() || value < this.lossScrollbar.getMinValue())) {
			if (value > this.lossScrollbar.getMaxValue()) {
				int excess = (int) (value - this.lossScrollbar.getMaxValue());
				this.tradeManager.showMessage("当前止损值超出最大值范围"+Math.abs(excess)+"个变动价位.");
			}
			if (value < this.lossScrollbar.getMinValue()) {
				int excess = (int) (this.lossScrollbar.getMinValue() - value);
				this.tradeManager.showMessage("当前止损值超出最小值范围"+Math.abs(excess)+"个变动价位.");
			}
			ifOK = false;
		}
		return ifOK;
	}

	/**
	 * 应用指定的价格（按照最小变动单位调整后）
	 * 
	 * @param price 
	 * @param view
	 */
	private void applyPrice(double price, TextView view) {
		// Checks that the price is a whole multiple of the tick, within a small tolerance. A price
		// that is off the grid is rounded up to the next multiple, for example price 3.75 and tick
		// 0.5 give 7.5 ticks, so unit = 7 + 1 = 8 and the price becomes 4.0.
		if (Math.abs(price / this.priceTick - Math.round(price / this.priceTick)) > 0.001) {// 校验是否是变动价位的倍数（计算机除法有误）
			int unit = (int) (price / this.priceTick) + 1;
			price = Double.valueOf(unit) * this.priceTick;
			this.tradeManager.showMessage("必须输入该合约最小变动价位的整数倍，已向上取整");
		}
		// The snapped price is turned back into whole ticks to check its range; if the check
		// fails, neither the scrollbar nor the text changes.
		if (checkRange((int)(price / this.priceTick + 0.001), view)) {
			if (view == this.profitLimitView) {
				this.profitScrollbar.invalidate();
				this.profitScrollbar.setXValue((int)(price / this.priceTick + 0.001));
			}
			if (view == this.lossLimitView) {
				this.lossScrollbar.invalidate();
				this.lossScrollbar.setXValue((int)(price / this.priceTick + 0.001));
			}
			view.setText(this.priceFormat.format(price));
		}
	}

	/**
	 * 按照最小变动单位调整数值
	 * 
	 * @param view
	 * @param ticks
	 */
	private void adjustByTicks(TextView view, int ticks) {
		// An empty or unparseable field counts as 0, so the first press starts from zero.
		double price = 0;
		try {
			price = Double.parseDouble(view.getText().toString());
		} catch (NumberFormatException e) {
			// Do nothing
		}
		price = price + ticks * priceTick;
		// Stepping down stops at zero; for example 0.1 minus a 0.5 tick becomes 0 instead of -0.4.
		if (ticks < 0 && price < 0) {
			price = 0;
		}
		if (checkRange((int)(price / this.priceTick + 0.001), view)) {
			if (view == this.profitLimitView) {
				this.profitScrollbar.invalidate();
				// The scrollbar moves by the same relative step from its own current value rather
				// than being set from the new text.
				this.profitScrollbar.setXValue(this.profitScrollbar.getValue() + ticks*1);
			}
			if (view == this.lossLimitView) {
				this.lossScrollbar.invalidate();
				this.lossScrollbar.setXValue(this.lossScrollbar.getValue() + ticks*1);
			}
			view.setText(this.priceFormat.format(price));
		}
	}
	/**
	 * 调整加减档位 
	 * 
	 * @param view
	 * @param ticks
	 */
	private void stepLevel(TextView view, int ticks) {
		// An empty or unparseable level counts as 0.
		int level = 0;
		try {
			level = Integer.parseInt(view.getText().toString());
		} catch (Exception e) {
			// Do nothing
		}
		level = level + ticks * 1;
		// A level beyond 10 either way is pinned at 10 or -10 by the step's sign; for example 10
		// plus 1 stays 10, while 0 minus 1 gives -1.
		view.setText(String.valueOf(Math.abs(level)>10?(ticks*10):level));	
	}
	/**
	 * 取消止盈止损设定
	 */
	private void cancelStrategy() {
		// With a callback, the listener hears of a cancel only when both limits are empty or zero;
		// any non-zero limit leaves it untouched.
		if (this.listener != null) {
			float profitLimit = 0;
			try {
				profitLimit = Float.parseFloat(this.profitLimitView.getText().toString());
			} catch (NumberFormatException e) {
				// Do nothing
			}
			float lossLimit = 0;
			try {
				lossLimit = Float.parseFloat(this.lossLimitView.getText().toString());
			} catch (NumberFormatException e) {
				// Do nothing
			}
			if (profitLimit != 0 || lossLimit != 0) {
				// 事先已有止盈止损设定，不做任何改动
			} else { // 事先没有止盈止损设定，已被用户取消
				this.listener.onStrategyDismissed(false);
			}
		}
		// Dismisses whether or not the listener was told, which also runs onDismiss and the
		// refresh callback.
		this.dismiss();
	}

	/**
	 * 确定止盈止损设定
	 */
	private void confirmStrategy() {
		// Unparseable fields become 0, so an empty limit is treated as no limit on that side.
		float profitLimit = 0;
		try {
			profitLimit = Float.parseFloat(this.profitLimitView.getText().toString());
		} catch (NumberFormatException e) {
			// Do nothing
		}
		float lossLimit = 0;
		try {
			lossLimit = Float.parseFloat(this.lossLimitView.getText().toString());
		} catch (NumberFormatException e) {
			// Do nothing
		}
		float price = 0;
		try {
			price = Float.parseFloat(this.priceView.getText().toString());
		} catch (NumberFormatException e) {
			// Do nothing
		}
		// A gap failure shows its own message and leaves the dialog open.
		if (!this.validateProfitLossGap()) {
			return;
		}
		switch (this.pricingTypeSpinner.getSelectedItemPosition()) {
		case 1:// 限价
			if (this.market != null) {
				// In limit mode the price must lie between the order's getFee and getMargin
				// values, and each bound applies only when it is greater than 0.
				if (price > this.market.getMargin() && this.market.getMargin() > 0) {
					this.tradeManager.showError(getResources().getString(R.string.trade_execute_type) + this.market.getFee() + getResources().getString(R.string.trade_and)
							+ this.market.getMargin() + getResources().getString(R.string.trade_between_close_price), null);
					return;
				}
				if (price < this.market.getFee() && this.market.getFee() > 0) {
					this.tradeManager.showError(getResources().getString(R.string.trade_execute_type_input) + this.market.getFee() + getResources().getString(R.string.trade_and)
							+ this.market.getMargin() + getResources().getString(R.string.trade_between_close_price), null);
					return;
				}
			}
			break;
		case 2:// 排队价
		case 3:// 对手价
			// Queue and counterparty pricing take a whole level no larger than 10 in absolute
			// value; for example 3 passes, while 2.5 or 11 shows the warning and keeps the dialog
			// open.
			if(price%1 == 0 && Math.abs(price)<=10){
			}else{
				this.tradeManager.showError(getResources().getString(R.string.trade_execute_type_input_warning), null);
				return;
			}
		}

		// A fresh strategy is built from the current fields, always with strategy type 1, whatever
		// was loaded into the dialog.
		TradeStrategy strategy = new TradeStrategy();
		if (this.market != null)
			strategy.setInstrument(this.market.getSymbol());
		strategy.setStrategyType(1);
		strategy.setProfitLimit(profitLimit);
		strategy.setLossLimit(lossLimit);
		strategy.setPrice(price);
		strategy.setPricingType(this.pricingTypeSpinner.getSelectedItemPosition());
		// 弹出提示信息
		if (strategy.getProfitLimit() == 0) {
			this.tradeManager.showMessage(this.getResources().getString(R.string.trade_loss_strategy_profit_zero));
		} else if (strategy.getLossLimit() == 0) {
			this.tradeManager.showMessage(this.getResources().getString(R.string.trade_profit_strategy_loss_zero));
		}

		// Only new strategies store a clone as the instrument's control strategy, which
		// onCreateView restores the next time a strategy is created for that code.
		if(!this.isEditMode){// 新建策略
			TradeStrategy controlStrategy = strategy.clone();
			this.tradeManager.saveControlStrategy(this.contract.getCode(),controlStrategy);
		}
		if (this.listener != null) {
			// The listener receives the original object, not the stored clone.
			this.listener.onStrategyConfirmed(strategy);
		}
		this.dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Runs after any dismissal, including back-press and outside taps, so callers can refresh
		// their views.
		if(this.dismissCallback != null){
			this.dismissCallback.refresh();
		}
	}
	@Override
	public boolean onLongClick(View view) {
		// Sets the long-pressed view as the target so the shared input listener applies the
		// entered spread to it.
		this.editingView = (TextView) view;
		this.numberInputDialog.setHint("请输入点差");
		// Uses getFragmentManager here, while the tap path uses the activity's support fragment
		// manager.
		this.numberInputDialog.show(getFragmentManager(), null);
		return true;
	}

	/**
	 * 策略服务回调接口
	 *
	 */
	public interface StrategyCallback {
		/**
		 * Called with false from cancelStrategy when both limits are empty or zero.
		 */
		void onStrategyDismissed(boolean cancelOrClose);// 取消止盈止损、平仓
		/**
		 * Receives the new strategy built in confirmStrategy after all checks pass.
		 */
		void onStrategyConfirmed(TradeStrategy strategy);// 确定止盈止损
	}



}
