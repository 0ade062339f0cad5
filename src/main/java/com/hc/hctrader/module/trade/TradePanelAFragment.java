/*
 * Runs an order-entry panel for one exchange instrument at a time. It turns live quotes into price
 * fields and button labels, and it builds normal orders, closing orders and conditional pre-orders
 * that it passes to TradeServiceHolder. updateQuote makes the panel active, registers the EventBus
 * and trade-gear callbacks, and switches instrument through showMessage. After that, onMarket and
 * updateOrder keep marketQuote current, and reset undoes the subscriptions. The panel has three
 * selection modes that exclude each other: a held position, a cancellable order and a pre-order.
 * Each is marked on the shared object through its enabled or done flag, and refresh clears all
 * three together. The position, order and capital maps come from the session's trade gear, and a
 * four-page pager shows capital, positions, trades and orders below the inputs.
 */
package com.hc.hctrader.module.trade;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.hc.values.BooleanValue;
import com.hc.values.Placeholder;
import com.hc.hctrader.core.action.TradeServiceHolder;
import com.hc.hctrader.util.ClickThrottle;
import com.hc.hctrader.util.StrategyHelper;
import com.hc.hctrader.util.TradeTextFormat;
import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.model.TradeStrategy;
import com.hc.hctrader.model.VarietyPreOrderParams;
import com.hc.hctrader.model.VarietyTradeParams;
import com.hc.hctrader.module.capital.BaseCapitalDialogFragment;
import com.hc.hctrader.module.custom.BasicFragmentPagerAdapter;
import com.hc.hctrader.module.custom.DialogHelper;
import com.hc.hctrader.module.custom.StrategyMenu;
import com.hc.hctrader.module.general.BaseTradePanel;
import com.hc.hctrader.module.general.DefaultNumberInputDialogFragment;
import com.hc.hctrader.module.general.DigitInputDialogFragment;
import com.hc.hctrader.module.general.NumberInputDialogFragment;
import com.hc.hctrader.module.general.SecondTimePickerDialogFragment;
import com.hc.hctrader.module.general.UserBehaviorStrategyDialogFragment;
import com.hc.hctrader.module.general.Refreshable;
import com.hc.hctrader.module.query.mvp.order.QueryOrderFragment;
import com.hc.hctrader.module.query.mvp.trade.QueryTradeFragment;
import com.hc.hctrader.module.trade.strategy.AbsStrategyDialogFragment;
import com.hc.hctrader.module.trade.strategy.NormalStrategyDialogFragment;
import com.lk.a.a.market.DepthLevel;
import com.lk.a.a.market.Portfolio;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.Order;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.TradeOrder;
import com.lk.a.a.market.MarketQuote;
import com.lk.a.a.market.TradeRecord2;
import com.lk.a.a.market.TradeRuleSet;
import com.lk.base.quote.Session;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.util.RecordComparator;
import com.lk.base.quote.util.TimeUtils;
import com.lk.base.quote.util.UuidUtils;
import com.lk.base.quote.MarketListener;
import com.lk.jgjtrader.R;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class TradePanelAFragment extends BaseTradePanel implements View.OnClickListener, View.OnLongClickListener, MarketListener {
  /**
   * Host activity, which onAttach requires to implement PanelListener. It receives panel heights,
   * gear changes and requests to switch to another instrument code.
   */
  private PanelListener tradePanelListener;
  private com.hc.hctrader.base2.AppSettings tradeConfig;
  private String instrumentCode;
  private Instrument contract;
  private NumberFormat priceFormat;
  /**
   * Latest quote for instrumentCode. showMessage seeds it with an empty Order, and updateOrder
   * replaces it only with quotes whose symbol matches, so most price text on the panel reads from
   * it.
   */
  private Order marketQuote;
  // rule
  private TradeRuleSet tradeRuleSet;
  /**
   * Rule for the current product. showMessage looks it up by upper-cased product code, but only
   * while the rule set is enabled.
   */
  private TradeRuleSet.TradeRule tradeRule;
  /**
   * Set when the limit price should follow the market. refreshPriceTexts rewrites a limit price
   * only while this flag or floating-by-market is set, and any manual price step or dialog entry
   * clears it.
   */
  private boolean priceDirty;
  /**
   * Set by updateQuote and cleared by reset. onPause, onResume, showMessage and updateOrder do
   * nothing while it is false.
   */
  private boolean active;
  // UI
  private RadioGroup priceTypeGroup;
  private RadioButton marketRadio;
  private RadioButton limitRadio;
  private RadioButton rivalRadio;
  private Spinner gearSpinner;
  private Spinner actionTypeSpinner;
  private View actionTypeDivider;
  private CheckBox floatByMarketCheck;
  private TextView priceLevelLabel;
  private Spinner orderTypeSpinner;
  private TextView amountView;
  private TextView amountLimitView;
  private Button strategySettingsButton;
  private LinearLayout strategyInfoLayout;
  private CheckBox strategySwitch;
  private TextView thresholdView;
  private TextView thresholdDividerView;
  private TextView strategyProfitView;
  private TextView profitLossDividerView;
  private TextView strategyLossView;
  private ImageButton amountIncreaseButton;
  private ImageButton amountDecreaseButton;
  private Button priceIncreaseButton;
  private Button priceDecreaseButton;
  private TextView priceView;
  private Button buyButton;
  private Button sellButton;
  private Button reverseButton;
  private Button appendPositionButton;
  private Button cancelButton;
  private Button cancelAllButton;
  private Button cancelPreOrderButton;
  private Button updatePreOrderButton;
  private Button clearButton;
  // Position Info
  private ViewPager positionPager;
  private PositionFragment positionFragment;
  private BaseCapitalDialogFragment capitalFragment;

  // Selected Position
  private TradeOrder selectedPosition;
  // Cancellable Order
  private OrderRequest cancelOrder;

  /**
   * Pre-order currently shown for viewing or cancelling, marked through its done flag; null when
   * none is selected.
   */
  private OrderRequest preOrder;

  /**
   * Positions keyed by account id, direction, hedge flag and offset flag joined into one string;
   * taken from the trade gear in onCreate.
   */
  private Map<String, TradeOrder> positionMap;
  /**
   * Positions keyed by label, used instead of positionMap while positionMode is 1.
   */
  private Map<String, TradeOrder> positionMapByOrder;
  /**
   * Capital entries by name; calcMaxVolume reads only the BASE entry.
   */
  private Map<String, Portfolio> capitalMap;
  /**
   * Orders keyed by the value of getSymbol2, which refreshPositionList uses to find the
   * cancellable order again after the list changes.
   */
  private Map<String, OrderRequest> orderMap;

  private TextView amountLimitDirectionView;
  /**
   * Gap between the chosen limit price and the last price while floating by market is on;
   * refreshPriceTexts adds it to each new last price. For example, a last price of 3500 with an
   * offset of 2 shows 3502, and a following quote of 3510 shows 3512.
   */
  private double floatingOffset;
  /**
   * 1 lists and looks up positions by order label through positionMapByOrder; any other value uses
   * positionMap.
   */
  private int positionMode;
  private TradeGear tradeGear;
  private boolean positionSelected;

  /**
   * Kind of basic stop strategy shown in the profit/loss fields: 0 price, 1 point spread, 2
   * percentage, matching the hints in setStrategyHints.
   */
  private int strategyType;
  /**
   * Strategy attached to new side-1 orders while the strategy switch is on; sendOrder clones it
   * before changing limits.
   */
  private TradeStrategy currentStrategy;
  private NumberInputDialogFragment numberInputDialog;
  private DefaultNumberInputDialogFragment defaultNumberDialog;
  private DigitInputDialogFragment digitInputDialog;
  /**
   * View that the shared input dialogs write into. The click handler sets it just before showing a
   * dialog, and each dialog callback branches on it.
   */
  private TextView inputTarget;
  /**
   * Blocks a second strategy dialog while one is open; only the rule-set dialog's dismiss callback
   * clears it again.
   */
  private boolean strategyDialogOpen;
  private RelativeLayout lossLimitLayout;
  private RelativeLayout profitLimitLayout;
  private LinearLayout triggerConditionLayout;
  private LinearLayout priceLayout;
  private LinearLayout amountLayout;
  private LinearLayout executeLayout;
  private LinearLayout amountPreOrderLayout;
  private Spinner triggerConditionSpinner;
  private Spinner preOrderPriceTypeSpinner;
  private TextView preOrderAmountView;
  private TextView limitPriceView;
  private TextView conditionTimeView;
  private TextView profitLimitView;
  private TextView lossLimitView;
  private CheckBox baseProfitCheck;
  private CheckBox baseLossCheck;
  private ImageView upDownImage;
  private LinearLayout upDownContainer;
  private LinearLayout gifUpDownContainer;

  /**
   * Works out the panel height for a mode and passes two heights derived from it to the host.
   * allHeight is the screen height less 133 scaled units, "min" is 188 units, "auto" adds 50 units
   * per row up to allHeight, and "max" is allHeight; the host gets the height less 15 and less 5
   * units. With scale 2, a 1920-pixel screen and 3 rows, allHeight is 1654 and auto is 376 + 300 =
   * 676, so the host gets 646 and 666. An unknown type leaves the height at 0.
   */
  private void setPanelHeight(String type, int positionCount) {
    DisplayMetrics dm = new DisplayMetrics();
    // Returns with no effect while detached, since there is no window to measure.
    if (getActivity() == null) return;

    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
    int allHeight = dm.heightPixels - (int) (133 * tradeConfig.getScale());
    float baseHeight = 188 * tradeConfig.getScale();
    int height = 0;
    switch (type) {
    case "min":
      height = (int) baseHeight;
      break;
    case "auto":
      float autoHeight = baseHeight + 50 * tradeConfig.getScale() * positionCount;
      height = (int) (autoHeight <= allHeight ? autoHeight : allHeight);
      break;
    case "max":
      height = allHeight;
      break;
    }
    int heightSpot = (int) (height - 15 * tradeConfig.getScale());
    int heightSeries = (int) (height - 5 * tradeConfig.getScale());
    tradePanelListener.onGearChanged(heightSpot, heightSeries);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Every height and instrument-switch request goes through PanelListener, so any other context
    // fails at once with a ClassCastException.
    if (context instanceof PanelListener) {
      tradePanelListener = (PanelListener) context;
    } else {
      throw new ClassCastException(getResources().getString(R.string.trade_panel_classcast));
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.tradeConfig = com.hc.hctrader.base2.AppSettings.getInstance();
    // The three input dialogs are built once and reused; onCreateView sets their callbacks, which
    // route results by inputTarget.
    digitInputDialog = new DigitInputDialogFragment();
    numberInputDialog = new NumberInputDialogFragment();
    defaultNumberDialog = new DefaultNumberInputDialogFragment();
    // The trade gear and rule set come from the current session, and the four maps are taken from
    // the gear once here and read throughout the panel.
    Session session = tradeConfig.checkSession(getContext());
    tradeGear = (TradeGear) session.getAttribute("com.lk.lktrader.trade_gear");
    tradeRuleSet = session.getPolicy();
    capitalMap = tradeGear.getCapitalMap();
    positionMap = tradeGear.getPositionMap();
    positionMapByOrder = tradeGear.getPositionMapByOrder();
    orderMap = tradeGear.getOrderMap();
    // Callbacks the gear fires on position, order, capital and trade changes. registerCallbacks
    // and restartMarket attach it, and unregisterCallbacks detaches it. Several handlers check
    // getActivity before rebuilding the list, as events can arrive while the fragment is detached.
    tradeGearCallback = new BaseTradeGear.DefaultBaseTradeGearCallBack() {
      @Override
      public void onPositionTraceStrategyChange(TradeOrder position) {
        positionFragment.refreshItem(position.getIndex());
      }

      @Override
      public void onPositionProfitChanged(TradeRecord2 position) {
        positionFragment.refreshItem(position.getIndex());
      }

      @Override
      public void updateCapital() {
        refreshCapital();
      }

      @Override
      public void updatePosition(boolean switchToPositionPage) {
        updateActionButtons();
        if (switchToPositionPage) showPositionPage();
        if (getActivity() != null) refreshPositionList(switchToPositionPage);
      }

      @Override
      public void onOrderUpdated(OrderRequest order) {
        positionFragment.refreshItem(order.getIndex());
      }

      @Override
      public void onTradeCompleted(MarketQuote tradeRecord) {
        // Trade success is logged only while the up/down handle is selected.
        if (upDownImage.isSelected()) {
          TradeStrategyUtils.logTradeSuccess(tradeRecord);
        }
      }

      @Override
      public void onOrderEntry(OrderRequest order) {
        updateActionButtons();
        // A non-zero status moves the pager to the position page. Entrust success is logged only
        // for offsetFlag2 0, the value placeOrder sets; pre-orders carry 1 or 2.
        if (order.getOrderStatus() != 0) {
          showPositionPage();
          if (upDownImage.isSelected() && order.getOffsetFlag2() == 0) {
            TradeStrategyUtils.logEntrustSuccess(order);
          }
        }
        if (getActivity() != null) refreshPositionList(true);
      }

      @Override
      public void onOrderExit(OrderRequest order) {
        updateActionButtons();
        if (getActivity() != null) refreshPositionList(true);
      }

      @Override
      public void onPositionExit(TradeOrder position, int code) {
        showPositionPage();
        // Refreshes only when the exited position is the selected one, which also leaves the
        // selection mode.
        if (selectedPosition == position) {
          if (getActivity() != null) refresh();
        }
      }

      @Override
      public void onPositionEntry(TradeOrder position, int code) {
        showPositionPage();
      }

      @Override
      public void onPositionStrategyChange(TradeOrder position) {
        positionFragment.refreshItem(position.getIndex());
      }
    };

    // The first heights sent to the host use the whole available height, not a panel mode. With
    // scale 2 and a 1920-pixel screen that is 1654 less 30 and less 10, so 1624 and 1644.
    DisplayMetrics dm = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
    int allHeight = dm.heightPixels - (int) (133 * tradeConfig.getScale());
    int heightMin = (int) (allHeight - 15 * tradeConfig.getScale());
    int heightMax = (int) (allHeight - 5 * tradeConfig.getScale());

    tradePanelListener.onGearChanged(heightMin, heightMax);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_trade_panel_c, container, false);
    bindViews(view);
    // With an enabled rule set, the append, reverse and clear buttons are disabled here. No later
    // step in this class changes that.
    if (tradeRuleSet != null && tradeRuleSet.isEnabled()) {
      appendPositionButton.setEnabled(false);
      reverseButton.setEnabled(false);
      clearButton.setEnabled(false);
    } else {
      appendPositionButton.setEnabled(true);
      reverseButton.setEnabled(true);
      clearButton.setEnabled(true);
    }

    // Digit dialog results go to whichever amount field opened the dialog.
    digitInputDialog.setConfirmListener(new DigitInputDialogFragment.AmountConfirmListener() {
      @Override
      public void onAmountConfirmed(int amount) {
        if (inputTarget == amountView) {
          amountView.setText(String.valueOf(amount));
        } else if (inputTarget == preOrderAmountView) {
          preOrderAmountView.setText(String.valueOf(amount));
        }
      }
    });

    numberInputDialog.setCallback(new NumberInputDialogFragment.InputCallback() {
      @Override
      public void onInputEntered(String msg) {
        tradeConfig.showError(getResources().getString(R.string.trade_data_format_incorrect) + msg, null);
      }

      @Override
      public void onPriceSelected(double price) {
        // A price off the tick grid is rounded up to the next tick. Both sides are scaled by the
        // divide rate and rounded so they compare as whole numbers. For example, 3500.3 with tick
        // 0.5 and rate 10 gives 35003 % 5 = 3, so the price becomes ceil(7000.6) * 0.5 = 3500.5.
        if (Math.round(price * contract.getDivideRate()) % Math.round((contract.getPriceTick() * contract.getDivideRate())) > 0) {
          tradeConfig.showMessage("必须输入该合约最小变动价位的整数倍，已向上取整");
          price = Math.ceil(price / contract.getPriceTick()) * contract.getPriceTick();
        }
        // For the main price field, the buttons show the new price and priceDirty is cleared so
        // quotes stop overwriting it. With floating on, the gap to the last price becomes the new
        // floatingOffset.
        if (inputTarget == priceView) {
          priceView.setText(TradeTextFormat.colorizeBySignText(price - marketQuote.getCommission(), priceFormat.format(price)));
          buyButton.setText(getResources().getString(R.string.action_buy) + priceFormat.format(price));
          sellButton.setText(getResources().getString(R.string.action_sell) + priceFormat.format(price));
          priceDirty = false;
          if (marketQuote != null && tradeConfig.getFloatingByMarket(instrumentCode)) {
            floatingOffset = price - marketQuote.getPrice();
          }
        } else if (inputTarget == conditionTimeView) {
          setTriggerPrice(price, true);
        } else {
          inputTarget.setText(TradeTextFormat.colorizeBySignText(price - marketQuote.getCommission(), priceFormat.format(price)));
        }
      }
    });

    defaultNumberDialog.setListener(new DefaultNumberInputDialogFragment.NumberInputListener() {
      @Override
      public void onInputInvalid(String input) {
        tradeConfig.showMessage(getResources().getString(R.string.trade_data_format_incorrect) + input);
      }

      @Override
      public void onNumberEntered(double number) {
        if (inputTarget != null) {
          if (inputTarget == priceView) {
            int numberOld = Integer.valueOf(priceView.getText().toString());
            int delta = (int) number - numberOld;
            adjustPrice(delta);
          }
        }
      }
    });

    // Fills the position list on first display; bindViews must already have run, since it creates
    // positionFragment.
    refreshPositionList(true);
    return view;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Only an active panel holds subscriptions, so only it releases the callbacks, the gear's
    // market feed and the quote subscription; onResume restores all three.
    if (active) {
      unregisterCallbacks();
      tradeGear.shutDownMarket();
      TradeServiceHolder.getInstance().unsubscribeQuote(instrumentCode, this);
    }
  }

  private void unregisterCallbacks() {
    EventBus.getDefault().unregister(this);
    tradeGear.removeBaseTradeGearCallBack(tradeGearCallback);
  }

  @Override
  public void onResume() {
    super.onResume();
    // For an active panel, re-registers and resubscribes, then replays the last quote into the
    // gear and the price fields so the panel is current before the next tick.
    updateActionButtons();
    if (active) {
      registerCallbacks();
      TradeServiceHolder.getInstance().subscribeQuoteWithFlag(instrumentCode, this, false);
      tradeGear.turnOnMarket(instrumentCode);
      tradeGear.updateWithMarket(marketQuote);
      refreshCapital();
      updateOrder(marketQuote);
      refreshPositionList(true);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Clears the selection marks this panel set on shared position and order objects, so those
    // objects do not keep the mark after the panel is gone.
    if (selectedPosition != null) {
      selectedPosition.setEnabled(false);
    }
    if (cancelOrder != null) {
      cancelOrder.setDone(false);
    }
    if (preOrder != null) {
      preOrder.setDone(false);
    }
  }

  @Override
  public boolean onLongClick(View v) {
    // A long press on either limit value opens a menu of strategy types, and the choice reloads
    // the fields through applyStrategyType.
    switch (v.getId()) {
    case R.id.tv_value_profit_limit:
    case R.id.tv_value_loss_limit:
      DialogHelper.showLimitMenu(getActivity(), strategyType, new DialogHelper.ChoiceListener() {
        @Override
        public void onChoice(int choice) {
          applyStrategyType(choice);
        }
      }, v);
      return true;
    }
    return false;
  }

  @Override
  public void onClick(View v) {
    // Single dispatcher for every view registered with this listener. Order, cancel and clear
    // actions first consult ClickThrottle and return on a double or repeated tap.
    switch (v.getId()) {
    case R.id.amount_decrease:
      adjustAmount(-1);
      break;
    case R.id.amount_increase:
      adjustAmount(1);
      break;
    case R.id.tv_limit_price:
      inputTarget = limitPriceView;
      numberInputDialog.setPriceData(marketQuote);
      numberInputDialog.show(getActivity().getSupportFragmentManager(), null);
      break;
    // Trigger spinner position 0 means a time trigger, picked in a dialog seeded with the Calendar
    // kept in the view's tag. Otherwise the number dialog takes a trigger price.
    case R.id.tv_condition_time:
      // 触发条件
      if (triggerConditionSpinner.getSelectedItemPosition() == 0) {
        // 时间
        SecondTimePickerDialogFragment fragment = new SecondTimePickerDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("original_time", (Calendar) conditionTimeView.getTag());
        fragment.setArguments(bundle);
        fragment.show(getFragmentManager(), "");
        fragment.setListener(new SecondTimePickerDialogFragment.OnTimePickedListener() {
          @Override
          public void onTimePicked(Calendar time) {
            setConditionTime(time, true);
          }
        });
      } else {
        inputTarget = conditionTimeView;
        numberInputDialog.setPriceData(marketQuote);
        numberInputDialog.show(getActivity().getSupportFragmentManager(), null);
      }
      break;
    case R.id.action_cancel:
      if (ClickThrottle.isDoubleTap()) {
        return;
      }

      // Cancels the order held in cancel mode, then refresh leaves that mode.
      TradeServiceHolder.getInstance().cancelOrderAction(cancelOrder);
      refresh();
      break;
    case R.id.action_cancel_all:
      if (ClickThrottle.isDoubleTap()) {
        return;
      }
      TradeServiceHolder.getInstance().cancelAllAction();
      refresh();
      break;
    case R.id.action_cancel_preorder:
      TradeServiceHolder.getInstance().cancelOrderAction(preOrder);
      refresh();
      break;
    case R.id.order_amount:
      if (ClickThrottle.isDoubleTap()) {
        return;
      }
      // A rule with fixed volume locks the amount; the same check guards the pre-order amount
      // further down.
      if (tradeRuleSet != null && tradeRuleSet.isEnabled() && tradeRule != null && tradeRule.isFixedVolumeEnabled()) {
        tradeConfig.showMessage("当前合约开仓手数不能修改");
        return;
      }
      inputTarget = amountView;
      digitInputDialog.show(getActivity().getSupportFragmentManager(), null);
      break;
    case R.id.price_decrease:
      adjustPrice(-1);
      break;
    case R.id.order_price:
      if (ClickThrottle.isRepeatedTap()) return;
      // Limit mode opens the price dialog. Rival mode opens the plain number dialog for a level,
      // with negatives allowed. Market mode opens nothing.
      if (priceTypeGroup.getCheckedRadioButtonId() == R.id.radioBtn_price_type_limit) {
        inputTarget = priceView;
        numberInputDialog.setPriceData(marketQuote);
        numberInputDialog.show(getActivity().getSupportFragmentManager(), null);
      } else if (priceTypeGroup.getCheckedRadioButtonId() == R.id.radioBtn_price_type_rival) {
        inputTarget = priceView;
        defaultNumberDialog.setHint("请输入档位");
        defaultNumberDialog.setAllowNegative(true);
        defaultNumberDialog.show(getActivity().getSupportFragmentManager(), null);
      }

      break;
    case R.id.price_increase:
      adjustPrice(+1);
      break;
    case R.id.action_buy:
      if (ClickThrottle.isDoubleTap()) return;
      // Buy and sell stop when TradeStrategyUtils reports conflicting positions for the
      // instrument. Order type 1 places a pre-order and any other type a normal order; buy passes
      // direction 1 and sell passes 0.
      if (!TradeStrategyUtils.hasNoConflictingPositions(instrumentCode, getContext())) {
        return;
      }

      if (orderTypeSpinner.getSelectedItemPosition() == 1) {
        placePreOrder(1);
        return;
      }
      placeOrder(1);
      break;
    case R.id.action_sell:
      if (ClickThrottle.isDoubleTap()) return;
      if (!TradeStrategyUtils.hasNoConflictingPositions(instrumentCode, getContext())) {
        return;
      }
      if (orderTypeSpinner.getSelectedItemPosition() == 1) {
        placePreOrder(0);
        return;
      }
      placeOrder(0);
      break;
    case R.id.action_reverse:
      if (ClickThrottle.isDoubleTap()) {
        return;
      }
      // Sends the reverse action for the selected position.
      TradeServiceHolder.getInstance().openReserveAction(selectedPosition);
      refresh();
      break;
    case R.id.action_clear:
      if (ClickThrottle.isDoubleTap()) {
        return;
      }
      showClearDialog();
      break;
    case R.id.strategy_settings:
    case R.id.layout_strategy_info:
      if (ClickThrottle.isRepeatedTap()) return;
      // Goes on when no strategy dialog is open or when the quote matches the current instrument,
      // and marks a dialog as open; otherwise the tap is ignored.
      if (!strategyDialogOpen || marketQuote.getSymbol().equals(instrumentCode)) {
        strategyDialogOpen = true;
      } else {
        return;
      }
      if (instrumentCode == null || instrumentCode.length() == 0) {
        tradeConfig.showMessage(getResources().getString(R.string.trade_input_instrument_code_first));
        return;
      }
      // With an enabled rule set and a rule for the product, strategies are allowed only if the
      // rule has fixed limit enabled. The user-behaviour dialog then gets the tick, the price
      // format and the last quote in its arguments Bundle.
      if (tradeRuleSet != null && tradeRuleSet.isEnabled() && tradeRule != null) {
        if (!tradeRule.isFixedLimitEnabled()) {
          tradeConfig.showMessage("当前合约不可设置策略");
          return;
        }
        UserBehaviorStrategyDialogFragment dialogFragment = new UserBehaviorStrategyDialogFragment();
        Bundle args = new Bundle();
        dialogFragment.setArguments(args);
        dialogFragment.setListener(new UserBehaviorStrategyDialogFragment.StrategyCallback() {
          @Override
          public void onStrategyConfirmed(TradeStrategy strategy) {
            currentStrategy = strategy;
            updateStrategyInfo(strategy);
          }

          @Override
          public void onStrategyDismissed(boolean cancelled) {
          }
        });
        args.putDouble("com.hc.hctrader.strategy_dialog_price_tick", contract.getPriceTick());
        args.putSerializable("com.hc.hctrader.strategy_dialog_number_format", priceFormat);
        args.putSerializable("com.hc.hctrader.strategy_dialog_last_market", marketQuote);
        args.putBoolean("com.hc.hctrader_strategy_edit", false);
        dialogFragment.show(getActivity().getSupportFragmentManager(), null);
        dialogFragment.setDismissCallback(new Refreshable() {
          @Override
          public void refresh() {
            strategyDialogOpen = false;
          }
        });
        return;
      }
      // Returns without a dialog when a rule exists and the rule set is missing or enabled;
      // otherwise the normal strategy dialog opens for the current quote.
      if ((tradeRuleSet == null || tradeRuleSet.isEnabled()) && tradeRule != null) return;
      NormalStrategyDialogFragment strategyDialog = NormalStrategyDialogFragment.newInstance(marketQuote);
      strategyDialog.show(getFragmentManager(), null);
      strategyDialog.setListener(new AbsStrategyDialogFragment.StrategyListener() {
        @Override
        public void onStrategyConfirmed(TradeStrategy strategy) {
          currentStrategy = strategy;
          // 止盈/止损全部为0，则自动关闭策略单开关
          if (strategy.getProfitLimit() == 0.0f && strategy.getLossLimit() == 0.0f) {
            strategySwitch.setChecked(false);
          }
          updateStrategyInfo(strategy);
        }

        // A cancel that did not clear the strategy turns the switch off only when no strategy is
        // saved for the instrument.
        @Override
        public void onStrategyCancelled(boolean cleared) {
          if (!cleared) {
            if (tradeConfig.getTradeStrategy(instrumentCode) == null) {
              strategySwitch.setChecked(false);
            }
          }
        }
      });

      break;
    case R.id.tv_amount_pre_order:
      if (ClickThrottle.isDoubleTap()) return;
      if (tradeRuleSet != null && tradeRuleSet.isEnabled() && tradeRule != null && tradeRule.isFixedVolumeEnabled()) {
        tradeConfig.showMessage("当前合约开仓手数不能修改");
        return;
      }
      inputTarget = preOrderAmountView;
      digitInputDialog.show(getActivity().getSupportFragmentManager(), null);
      break;
    case R.id.layout_label_profit_limit:
    case R.id.layout_label_loss_limit:
      // Tapping either label flips the saved basic strategy switch for the instrument. Turning it
      // on also unchecks the strategy switch if that is saved as on, and then the fields reload.
      boolean switchState = tradeConfig.getBasicStrategySwitch(instrumentCode);
      tradeConfig.setBasicStrategySwitch(instrumentCode, !switchState);
      if (!switchState) {
        if (tradeConfig.getStrategySwitch(instrumentCode)) strategySwitch.setChecked(false);
      }
      refreshStrategy();
      break;
    case R.id.tv_value_profit_limit:
    case R.id.tv_value_loss_limit:
      if (ClickThrottle.isDoubleTap()) return;
      inputTarget = (TextView) v;
      defaultNumberDialog.show(getActivity().getSupportFragmentManager(), null);
      break;
    case R.id.action_append_position:
      //加仓按钮
      if (ClickThrottle.isDoubleTap()) return;
      // The append dialog defaults to the saved per-product volume when that setting is on,
      // otherwise to the volume in the type-1 variety parameters. Confirming sends a market order
      // in the position's direction and then refreshes.
      VarietyTradeParams params = TradeServiceHolder.getInstance().getVarietyAction(contract.getProductCode(), 1);
      AppendPositionDialogFragment.newInstance(getChildFragmentManager(),
          selectedPosition.getAccountId(), selectedPosition.getDirection(),
          tradeConfig.getBullTradeVolumeEnable() ? tradeConfig.getInstrumentVolume(contract.getProductCode(), 1) : params.getVolume()
      ).setConfirmListener(new AppendPositionDialogFragment.OnVolumeConfirmListener() {
        @Override
        public void onVolumeConfirmed(int volume) {
          if (selectedPosition != null) {
            appendPosition(selectedPosition, volume);
          }
          refresh();
        }
      });
      break;
    case R.id.imgview_up_down_container:
      // A selected handle means the panel is collapsed. Tapping it then expands the panel to auto
      // or max height, depending on panel mode; otherwise the panel collapses to the minimum. The
      // selection flips either way.
      if (upDownImage.isSelected()) {
        if (tradeConfig.getPanelMode() == 0) {
          setPanelHeight("auto", countPositions());
        } else {
          setPanelHeight("max", countPositions());
        }
      } else {
        setPanelHeight("min", 0);
      }

      upDownImage.setSelected(!upDownImage.isSelected());
      showPositionPage();
      break;
    case R.id.gifview_up_down_container:
      // The animated handle expands the panel and swaps back to the static handle.
      if (tradeConfig.getPanelMode() == 0) {
        setPanelHeight("auto", countPositions());
      } else {
        setPanelHeight("max", countPositions());
      }

      upDownContainer.setVisibility(View.VISIBLE);
      gifUpDownContainer.setVisibility(View.GONE);
      upDownImage.setSelected(false);
      break;
    }
  }

  /**
   * Buy, sell and the strategy summary are enabled only when TradeStrategyUtils finds no
   * conflicting positions; nothing changes before an instrument is set.
   */
  private void updateActionButtons() {
    if (instrumentCode != null) {
      boolean hasNoConflictPositions = TradeStrategyUtils.hasNoConflictingPositions(instrumentCode, getContext());
      strategyInfoLayout.setEnabled(hasNoConflictPositions);
      buyButton.setEnabled(hasNoConflictPositions);
      sellButton.setEnabled(hasNoConflictPositions);
    }
  }

  @Override
  public void refresh() {
    closeSelectedPosition();
    closeCancelOrder();
    closePreOrder();
    buyButton.setVisibility(View.VISIBLE);
    sellButton.setVisibility(View.VISIBLE);
    clearButton.setVisibility(View.GONE);
    reverseButton.setVisibility(View.GONE);
    appendPositionButton.setVisibility(View.GONE);
    orderTypeSpinner.setVisibility(View.VISIBLE);
    cancelButton.setVisibility(View.GONE);
    cancelAllButton.setVisibility(View.GONE);
    cancelPreOrderButton.setVisibility(View.GONE);
    updatePreOrderButton.setVisibility(View.GONE);
    refreshPriceTexts();
    updateAvailableText(marketQuote);
    updateActionButtons();
  }

  protected void showClearDialog() {
    // With clear confirmation on, a custom dialog asks first, and checking its box turns the
    // confirmation off for later clears; otherwise clearing starts at once.
    if (tradeConfig.getClearConfirm()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View dialogLayout = inflater.inflate(R.layout.dialog_clear_confirm, null);
      final AlertDialog dialog = builder.setView(dialogLayout).show();

      final CheckBox confirmSwitch = (CheckBox) dialogLayout.findViewById(R.id.clear_confirm_switch);
      Button clearCancel = (Button) dialogLayout.findViewById(R.id.clear_cancel);
      Button clearConfirm = (Button) dialogLayout.findViewById(R.id.clear_confirm);

      clearCancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
        }
      });

      clearConfirm.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
          if (confirmSwitch.isChecked()) {
            tradeConfig.setClearConfirm(false);
          }
          doClear();
        }
      });
    } else {
      doClear();
    }
  }

  private void doClear() {
    // Clears only when ClickThrottle.isThrottled allows it. Afterwards the amount resets to the
    // type-1 default volume, or to 1 when no parameters exist.
    if (ClickThrottle.isThrottled()) {
      TradeServiceHolder.getInstance().clearanceAction();
      VarietyTradeParams params = TradeServiceHolder.getInstance().getVarietyAction(this.contract.getProductCode(), 1);
      amountView.setText(params == null ? "1" : "" + params.getVolume());
    } else {
      tradeConfig.showMessage("清仓必须间隔3秒");
    }
  }

  private void updateAvailableText(Order quote) {
    // Shows the volume available to open. A zero price shows dashes, as calcMaxVolume needs a
    // price.
    amountLimitDirectionView.setText(getResources().getString(R.string.open_available));
    if (quote != null) {
      amountLimitView.setText(quote.getPrice() == 0 ? "- -" : String.valueOf(calcMaxVolume(quote)));
    }
  }

  private void showPositionPage() {
    // Moves the pager to the position page. While the panel is collapsed, the animated handle
    // replaces the static one when there are rows to list.
    if (positionPager.getCurrentItem() != 1) {
      positionPager.setCurrentItem(1);
    }
    if (upDownImage.isSelected()) {
      if (countPositions() > 0) {
        upDownContainer.setVisibility(View.GONE);
        gifUpDownContainer.setVisibility(View.VISIBLE);
      } else {
        upDownContainer.setVisibility(View.VISIBLE);
        gifUpDownContainer.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void showMessage(String instrumentCode) {
    if (!active) return;
    if (this.instrumentCode != null) {
      TradeServiceHolder.getInstance().unsubscribeQuote(this.instrumentCode, this);
    }
    this.instrumentCode = instrumentCode;
    contract = InstrumentCache.getInstrumentByCode(instrumentCode);

    if (tradeRuleSet != null && tradeRuleSet.isEnabled()) {
      // Product codes are upper-cased with Locale.US, so the rule lookup does not depend on the
      // device locale.
      tradeRule = (TradeRuleSet.TradeRule) tradeRuleSet.getRules().get(contract.getProductCode().toUpperCase(Locale.US));
    }

    TradeServiceHolder.getInstance().subscribeQuoteWithFlag(this.instrumentCode, this, false);
    floatingOffset = 0;
    priceFormat = TradeTextFormat.getPrecisionFormat(this.instrumentCode);
    // An empty quote stands until the first tick arrives, so fields do not keep the previous
    // instrument's prices.
    marketQuote = new Order(this.instrumentCode);

    floatByMarketCheck.setChecked(tradeConfig.getFloatingByMarket(this.instrumentCode));

    // An applicable rule forces the strategy switch on and locks it.
    if (tradeRuleSet != null && tradeRuleSet.isEnabled() && tradeRule != null) {
      strategySwitch.setChecked(true);
      strategySwitch.setEnabled(false);
    } else {
      strategySwitch.setEnabled(true);
      strategySwitch.setChecked(tradeConfig.getStrategySwitch(this.instrumentCode));
    }
    currentStrategy = TradeStrategyUtils.updateStrategy(this.instrumentCode, tradeRuleSet, tradeRule);
    updateStrategyInfo(currentStrategy);
    priceDirty = true;
    refresh();
    resetOrderInputs();
    ArrayAdapter<String> actionTypeAdapter;
    // The action-type spinner is hidden in both branches here; setPreOrderVisibility shows it for
    // pre-orders on non-general exchanges. SHFE gets its own list of action types.
    if (InstrumentCache.isGeneralExchange(contract)) {
      actionTypeSpinner.setVisibility(View.GONE);
      actionTypeDivider.setVisibility(View.GONE);
      actionTypeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_trade, R.id.spinner_item_label,
          getResources().getStringArray(R.array.trade_action));
    } else {
      actionTypeSpinner.setVisibility(View.GONE);
      actionTypeDivider.setVisibility(View.GONE);
      if (contract.getExchangeId().equals("SHFE")) {
        actionTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_trade, R.id.spinner_item_label, getResources().getStringArray(R.array.proposal_types));
      } else {
        actionTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_trade, R.id.spinner_item_label, getResources().getStringArray(R.array.trade_action));
      }
    }
    actionTypeAdapter.setDropDownViewResource(R.layout.item_general_list);
    actionTypeSpinner.setAdapter(actionTypeAdapter);
  }

  /**
   * Restores normal order inputs from the type-1 variety parameters. The price type comes from
   * them. The amount comes from a fixed-volume rule, else from the saved per-product volume when
   * that is enabled and not -1, else from the parameters' volume. The action type returns to
   * position 0.
   */
  private void resetOrderInputs() {
    if (contract != null) {
      setPreOrderVisibility(false);
      VarietyTradeParams orderParams = TradeServiceHolder.getInstance().getVarietyAction(contract.getProductCode(), 1);
      applyPriceType(orderParams);

      if (tradeRuleSet != null && tradeRuleSet.isEnabled() && tradeRule != null && tradeRule.isFixedVolumeEnabled()) {
        amountView.setText(String.valueOf(tradeRule.getFixedVolume()));
      } else if (tradeConfig.getBullTradeVolumeEnable()) {
        int volumeTemp = tradeConfig.getInstrumentVolume(contract.getProductCode(), 1);
        if (volumeTemp != -1) {
          amountView.setText(String.valueOf(volumeTemp));
        } else {
          amountView.setText(String.valueOf(orderParams.getVolume()));
        }
      } else {
        amountView.setText(String.valueOf(orderParams.getVolume()));
      }
      actionTypeSpinner.setSelection(0);
    }
  }

  private void refreshPriceTexts() {
    // Skipped while the pre-order type is selected, since that mode has its own fields. Market
    // mode shows 0 with plain labels. Limit mode writes the last price, plus floatingOffset when
    // floating, but only while priceDirty or floating is set. Rival mode recomputes the buttons
    // from the shown level, using 0 when the text does not parse.
    if (orderTypeSpinner.getSelectedItemPosition() != 1) {
      switch (priceTypeGroup.getCheckedRadioButtonId()) {
      case R.id.radioBtn_price_type_market:
        priceView.setText("0");
        // Labels use plain buy/sell on general exchanges; elsewhere they use open or close
        // wording, depending on whether a position is selected. The same three-way choice recurs
        // in every labelling method.
        sellButton.setText(InstrumentCache.isGeneralExchangeCode(instrumentCode) ? tradeConfig.getContext().getText(R.string.action_sell)
            : selectedPosition == null ? tradeConfig.getContext().getText(R.string.action_sell_open_position) : tradeConfig.getContext().getText(R.string.action_sell_close_position));
        buyButton.setText(InstrumentCache.isGeneralExchangeCode(instrumentCode) ? tradeConfig.getContext().getText(R.string.action_buy)
            : selectedPosition == null ? tradeConfig.getContext().getText(R.string.action_buy_open_position) : tradeConfig.getContext().getText(R.string.action_buy_close_position));
        break;
      case R.id.radioBtn_price_type_limit:
        if (priceDirty || tradeConfig.getFloatingByMarket(instrumentCode)) {
          double priceToUse;
          if (tradeConfig.getFloatingByMarket(instrumentCode)) {
            priceToUse = marketQuote.getPrice() + floatingOffset;
          } else {
            priceToUse = marketQuote.getPrice();
          }
          // The colour is chosen from the last price minus the value of getCommission, while the
          // text shows the price actually in use.
          priceView.setText(TradeTextFormat.colorizeBySignText(marketQuote.getPrice() - marketQuote.getCommission(), priceFormat.format(priceToUse)));
          // Price Buttons
          sellButton.setText(
              InstrumentCache.isGeneralExchangeCode(instrumentCode) ? tradeConfig.getContext().getText(R.string.action_sell) + priceFormat.format(priceToUse)
                  : selectedPosition == null ?
                      tradeConfig.getContext().getText(R.string.action_sell_open_position) + priceFormat.format(priceToUse) :
                      tradeConfig.getContext().getText(R.string.action_sell_close_position) + priceFormat.format(priceToUse));
          buyButton.setText(
              InstrumentCache.isGeneralExchangeCode(instrumentCode) ? tradeConfig.getContext().getText(R.string.action_buy) + priceFormat.format(priceToUse) :
                  selectedPosition == null ?
                      tradeConfig.getContext().getText(R.string.action_buy_open_position) + priceFormat.format(priceToUse)
                      : tradeConfig.getContext().getText(R.string.action_buy_close_position) + priceFormat.format(priceToUse));
        }
        break;
      case R.id.radioBtn_price_type_rival:
        int level = 0;
        try {
          level = Integer.parseInt(priceView.getText().toString());
        } catch (NumberFormatException e) {

        }
        updatePriceButtons(level);
        break;
      }
    }

  }

  @Override
  public void updateOrder(Order quote) {
    if (active) {
      if (quote != null && quote.getSymbol().equals(instrumentCode)) {
        this.marketQuote = quote;
        if (numberInputDialog.isAdded()) {
          numberInputDialog.setPriceData(quote);
          numberInputDialog.refreshPrices();
        }
        refreshPriceTexts();
        if (InstrumentCache.isGeneralExchange(contract) || (actionTypeSpinner.getSelectedItemPosition() == 0)) {
          updateAvailableText(quote);
        }
      }
    }
  }

  private void refreshStrategy() {
    // Rebuilds the basic profit/loss fields. With pre-strategy confirmation on, the product's
    // previous strategy sets the type when that type is 0, 1 or 2; otherwise loadStrategyType
    // takes it from the instrument's saved basic strategy.
    setStrategyActivated(tradeConfig.getBasicStrategySwitch(instrumentCode));
    if (tradeConfig.getPreStrategyConfirm()) {
      // 取最近策略
      TradeStrategy preStrategy = tradeConfig.getPreStrategy(contract.getProductCode());
      if (preStrategy != null) {
        if (preStrategy.getStrategyType() == 0 || preStrategy.getStrategyType() == 1 || preStrategy.getStrategyType() == 2) {
          strategyType = preStrategy.getStrategyType();
        } else {
          loadStrategyType();
        }
      } else {
        loadStrategyType();
      }
    } else {
      loadStrategyType();
    }
    applyStrategyType(strategyType);
  }

  private void loadStrategyType() {
    TradeStrategy specificStrategy = tradeConfig.getBasicTradeStrategy(instrumentCode);
    if (specificStrategy == null) {
      // 默认点差策略
      strategyType = 1;
    } else {
      strategyType = specificStrategy.getStrategyType();
    }
  }

  private void applyStrategyType(int type) {
    // Fills the profit/loss values from a saved strategy only when its type equals the requested
    // one and the basic switch is on; a previous strategy of type 3 or 4 is passed over for the
    // basic one. Otherwise the fields are cleared and show hints. A matching strategy is saved
    // again as the instrument's basic strategy.
    strategyType = type;
    TradeStrategy strategy;
    if (tradeConfig.getPreStrategyConfirm()) {
      strategy = tradeConfig.getPreStrategy(contract.getProductCode());
      if (strategy == null) {
        strategy = tradeConfig.getBasicTradeStrategy(instrumentCode);
      } else {
        if (strategy.getStrategyType() == 3 || strategy.getStrategyType() == 4) {
          strategy = tradeConfig.getBasicTradeStrategy(instrumentCode);
        }
      }
    } else {
      strategy = tradeConfig.getBasicTradeStrategy(instrumentCode);
    }

    if (strategy == null) {
      setStrategyHints(type);
    } else {
      if (strategy.getStrategyType() != type || !tradeConfig.getBasicStrategySwitch(instrumentCode)) {
        setStrategyHints(type);
        return;
      }
      profitLimitView.setText("" + strategy.getProfitLimit());
      lossLimitView.setText("" + strategy.getLossLimit());
      tradeConfig.saveBasicTradeStrategy(instrumentCode, strategy);
    }
  }

  private void setStrategyHints(int type) {
    // Hints depend on the basic switch: prompts asking for a value when it is on, labels marked as
    // not enabled when it is off. Types outside 0 to 2 leave the fields as they are.
    if (tradeConfig.getBasicStrategySwitch(instrumentCode)) {
      switch (type) {
      case 0:
        setProfitLossHints("请输入止盈价格", "请输入止损价格");
        break;
      case 1:
        setProfitLossHints("请输入止盈点差", "请输入止损点差");
        break;
      case 2:
        setProfitLossHints("请输入止盈百分比", "请输入止损百分比");
        break;
      }
    } else {
      switch (type) {
      case 0:
        setProfitLossHints("止盈价格(未启用)", "止损价格(未启用)");
        break;
      case 1:
        setProfitLossHints("止盈点差(未启用)", "止损点差(未启用)");
        break;
      case 2:
        setProfitLossHints("止盈百分比(未启用)", "止损百分比(未启用)");
        break;
      }
    }
  }

  private void setProfitLossHints(String profitHint, String lossHint) {
    // Text is cleared so the hint becomes visible.
    profitLimitView.setText("");
    profitLimitView.setHint(profitHint);
    lossLimitView.setText("");
    lossLimitView.setHint(lossHint);
  }

  private void setPositionMode(int mode) {
    // A real change is saved, the list is rebuilt with the new keying, the selections are cleared
    // and the host is told the gear; passing the current mode does nothing.
    if (mode != positionMode) {
      tradeConfig.setPositionDisplayMode(mode);
      positionMode = mode;
      refreshPositionList(true);
      refresh();
      tradePanelListener.onGearSelected(tradeGear);
    }
  }

  private int countPositions() {
    // Counts the same rows that refreshPositionList builds: positions for the current keying,
    // active orders (one per getAccount value) and strategy entries. setPanelHeight uses the count
    // for the auto height.
    Map<String, TradeOrder> positions = positionMode == 1 ? positionMapByOrder : positionMap;

    Map<String, OrderRequest> entrusts = new HashMap<>();
    for (OrderRequest order : orderMap.values()) {
      if (StrategyHelper.isOrderActive(order)) {
        entrusts.put(order.getAccount(), order);
      }
    }

    Map<String, OrderRequest> strategyEntrusts = StrategyHelper.filterStrategyEntries(orderMap);

    return positions.size() + entrusts.size() + strategyEntrusts.size();
  }

  private void refreshPositionList(boolean resetTabPosition) {
    // With resetTabPosition false, only the rows are redrawn. Otherwise the list is rebuilt from
    // positions, active orders and strategy entries sorted by RecordComparator, and the selection
    // is restored. The selected position is looked up again first, then the cancellable order by
    // getSymbol2, then the pre-order among the strategy entries; if none remains, the panel
    // refreshes.
    if (resetTabPosition) {
      Map<String, TradeOrder> activePositions = positionMode == 1 ? positionMapByOrder : positionMap;

      List positionList = new ArrayList<>();
      positionList.addAll(activePositions.values());

      Map<String, OrderRequest> entrustMap = new HashMap<>();
      for (OrderRequest order : orderMap.values()) {
        if (StrategyHelper.isOrderActive(order)) {
          entrustMap.put(order.getAccount(), order);
        }
      }
      positionList.addAll(entrustMap.values());

      Map<String, OrderRequest> strategyEntrustMap = StrategyHelper.filterStrategyEntries(orderMap);
      positionList.addAll(strategyEntrustMap.values());

      Collections.sort(positionList, new RecordComparator());

      // The auto height is recomputed only while the panel is expanded, in panel mode 0 and on the
      // position page.
      if (!upDownImage.isSelected()) {
        if (tradeConfig.getPanelMode() == 0 && positionPager.getCurrentItem() == 1) {
          setPanelHeight("auto", countPositions());
        }
      }

      positionFragment.resetSelection();
      if (positionList.size() == 0) {
        positionFragment.setEmptyVisibility(View.GONE);
      } else {
        positionFragment.setEmptyVisibility(View.VISIBLE);
        positionFragment.setPositions(positionList);
      }

      positionFragment.refreshAll();
      TradeOrder position = null;
      if (selectedPosition != null) {
        if (positionMode == 1) {
          // The lookup uses the maps' own keys: the label in mode 1, otherwise account id,
          // direction, hedge flag and offset flag joined into one string.
          position = activePositions.get(selectedPosition.getLabel());
        } else {
          position = activePositions.get(selectedPosition.getAccountId()
              + selectedPosition.getDirection()
              + selectedPosition.getHedgeFlag()
              + selectedPosition.getOffsetFlag());
        }
      }

      if (position != null) {
        // Re-applied with no default amount and no price-type reset, so a typed amount stays
        // unless it exceeds the open count.
        applyPosition(position, false, false);
      } else {
        if (cancelOrder != null) {
          OrderRequest order = orderMap.get(cancelOrder.getSymbol2());
          if (order != null) {
            showCancelOrder(order);
          } else {
            closeCancelOrder();
          }
        } else if (preOrder != null) {
          OrderRequest order = strategyEntrustMap.get(preOrder.getSymbol2());
          if (order != null) {
            showPreOrder(order);
          } else {
            closePreOrder();
          }
        } else {
          refresh();
        }
      }
    } else {
      positionFragment.refreshAll();
    }
  }

  private void setPreOrderVisibility(boolean visible) {
    // Switches between the normal and pre-order input groups. Hiding them sets the order type
    // spinner back to 0; showing them fills the pre-order fields from the selected pre-order, or
    // from defaults when there is none.
    if (!visible) {
      orderTypeSpinner.setSelection(0);
    }
    priceTypeGroup.setVisibility(visible ? View.GONE : View.VISIBLE);
    // The action type is offered only for pre-orders on non-general exchanges.
    actionTypeSpinner.setVisibility(visible && !InstrumentCache.isGeneralExchangeCode(instrumentCode) ?
        View.VISIBLE : View.GONE);
    actionTypeDivider.setVisibility(visible && !InstrumentCache.isGeneralExchangeCode(instrumentCode) ?
        View.VISIBLE : View.GONE);

    triggerConditionLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    priceLayout.setVisibility(visible ? View.GONE : View.VISIBLE);

    executeLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    amountLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
    amountPreOrderLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    if (visible) {
      setPreOrderFields(preOrder);
    }
  }

  private void setPreOrderFields(OrderRequest preOrder) {
    // Without a pre-order, the buttons get plain or open labels, and the action-type listener
    // relabels buy and sell as open or close. Picking any action other than 0 turns the strategy
    // switch off.
    if (preOrder == null) {
      buyButton.setText(InstrumentCache.isGeneralExchangeCode(instrumentCode) ?
          getResources().getString(R.string.action_buy) : getResources().getString(R.string.action_buy_open_position));
      sellButton.setText(InstrumentCache.isGeneralExchangeCode(instrumentCode) ?
          getResources().getString(R.string.action_sell) : getResources().getString(R.string.action_sell_open_position));

      actionTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
          buyButton.setText(pos == 0 ? getResources().getString(R.string.action_buy_open_position) : getResources().getString(R.string.action_buy_close_position));
          sellButton.setText(pos == 0 ? getResources().getString(R.string.action_sell_open_position) : getResources().getString(R.string.action_sell_close_position));
          if (pos != 0) {
            strategySwitch.setChecked(false);
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
      });
    } else {
      // 下预埋单带出之前策略
      currentStrategy = StrategyHelper.buildStrategy(preOrder);

      updateStrategyInfo(currentStrategy);
    }
    VarietyPreOrderParams paramsPreOrder = tradeConfig.getPreOrderParams(instrumentCode);
    // The amount comes from the pre-order's getTimeInForce, where placePreOrder stores it, else
    // from the saved amount, else 1. A fixed-volume rule overrides all of these.
    preOrderAmountView.setText(preOrder == null ? (paramsPreOrder == null ? "1" : String.valueOf(paramsPreOrder.getAmount())) : String.valueOf(preOrder.getTimeInForce()));
    if (tradeRuleSet != null && tradeRuleSet.isEnabled() && tradeRule != null && tradeRule.isFixedVolumeEnabled()) {
      preOrderAmountView.setText(String.valueOf(tradeRule.getFixedVolume()));
    }
    // Side 1 maps back to action 0 and any other side to action 1. placePreOrder gives side 1 to
    // action 0 and side 2 to actions 1 and 2.
    actionTypeSpinner.setSelection(preOrder == null ? 0 : preOrder.getSide() == 1 ? 0 : 1);

    triggerConditionSpinner.setEnabled(preOrder == null);
    // Spinner positions are read back from stored flags. offsetFlag2 1 gives the time trigger
    // (position 0) and anything else the price trigger (1). seqNo 6 gives execution choice 0 and
    // anything else choice 1.
    triggerConditionSpinner.setSelection(preOrder == null ? (paramsPreOrder == null ? 0 : paramsPreOrder.getTriggerCondition()) : (preOrder.getOffsetFlag2() == 1 ? 0 : 1));
    preOrderPriceTypeSpinner.setSelection(preOrder == null ? (paramsPreOrder == null ? 0 : paramsPreOrder.getExecuteCondition()) : (preOrder.getSeqNo() == 6 ? 0 : 1));
    // For execution choice 1, the limit field shows the value of getQuantity for an existing
    // pre-order, else the last price.
    if (preOrderPriceTypeSpinner.getSelectedItemPosition() == 1) {
      limitPriceView.setText(preOrder == null ? TradeTextFormat.colorizeBySignText(marketQuote.getPrice() - marketQuote.getCommission(), priceFormat.format(marketQuote.getPrice()))
          : TradeTextFormat.colorizeBySignText(preOrder.getQuantity() - marketQuote.getCommission(), priceFormat.format(preOrder.getQuantity())));
    }
  }

  private void setConditionTime(Calendar time, boolean byUser) {
    // User picks and new pre-orders show the given time. An existing pre-order shows its stored
    // trigger, which placePreOrder keeps in filledQty as seconds since midnight and TimeUtils
    // converts back. The Calendar goes in the tag for the picker and for placePreOrder.
    SimpleDateFormat format = TradeTextFormat.timeFormat();
    if (preOrder == null || byUser) {
      conditionTimeView.setText(format.format(time.getTime()));
      conditionTimeView.setTag(time);
    } else {
      conditionTimeView.setText(TimeUtils.toTimeString(preOrder.getFilledQty()));
      conditionTimeView.setTag(TimeUtils.toCalendar(preOrder.getFilledQty()));
    }
  }

  private void setTriggerPrice(double price, boolean byUser) {
    // Outside user input, an existing pre-order shows the value of its getAveragePrice.
    if (preOrder != null && !byUser) {
      price = preOrder.getAveragePrice();
    }
    conditionTimeView.setText(TradeTextFormat.colorizeBySignText(price - marketQuote.getCommission(), priceFormat.format(price)));
  }

  private void updateStrategyInfo(TradeStrategy strategy) {
    // With the switch off, the settings button replaces the summary; with it on,
    // TradeStrategyUtils fills the summary views from the strategy.
    if (!strategySwitch.isChecked()) {
      strategyInfoLayout.setVisibility(View.GONE);
      strategySettingsButton.setVisibility(View.VISIBLE);
      return;
    }

    strategyInfoLayout.setVisibility(View.VISIBLE);
    strategySettingsButton.setVisibility(View.GONE);
    TradeStrategyUtils.bindStrategyViews(thresholdView, thresholdDividerView, strategyProfitView, profitLossDividerView, strategyLossView, strategy, priceFormat);
  }

  private void bindViews(View view) {
    // Looks up and wires every view; it must run before anything touches the views, which is why
    // onCreateView calls it first.
    priceTypeGroup = (RadioGroup) view.findViewById(R.id.radioGroup_price_type);
    priceTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        onPriceTypeChanged(checkedId);
      }
    });
    floatByMarketCheck = (CheckBox) view.findViewById(R.id.checkbox_float_by_market);
    priceLevelLabel = (TextView) view.findViewById(R.id.price_level_label);

    // Toggling floating saves the choice and resets the offset, so a newly enabled float starts at
    // the last price.
    floatByMarketCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        tradeConfig.setFloatingByMarket(instrumentCode, isChecked);
        floatingOffset = 0;
        if (isChecked && priceTypeGroup.getCheckedRadioButtonId() == R.id.radioBtn_price_type_limit) {
          priceView.setText(TradeTextFormat.colorizeBySignText(marketQuote.getPrice() - marketQuote.getCommission(), priceFormat.format(marketQuote.getPrice())));
        }
      }
    });
    marketRadio = (RadioButton) view.findViewById(R.id.radioBtn_price_type_market);
    limitRadio = (RadioButton) view.findViewById(R.id.radioBtn_price_type_limit);
    rivalRadio = (RadioButton) view.findViewById(R.id.radioBtn_price_type_rival);
    strategyInfoLayout = (LinearLayout) view.findViewById(R.id.layout_strategy_info);
    strategyInfoLayout.setOnClickListener(this);
    thresholdView = (TextView) view.findViewById(R.id.tv_threshold);
    thresholdDividerView = (TextView) view.findViewById(R.id.tv_threshold_divider);
    strategyProfitView = (TextView) view.findViewById(R.id.tv_strategy_profit);
    profitLossDividerView = (TextView) view.findViewById(R.id.tv_profit_loss_divider);
    strategyLossView = (TextView) view.findViewById(R.id.tv_strategy_loss);

    priceLayout = (LinearLayout) view.findViewById(R.id.layout_price);
    triggerConditionLayout = (LinearLayout) view.findViewById(R.id.layout_trigger_condition);
    amountLayout = (LinearLayout) view.findViewById(R.id.layout_amount);
    executeLayout = (LinearLayout) view.findViewById(R.id.layout_execute);
    triggerConditionSpinner = (Spinner) view.findViewById(R.id.spinner_condition_control);
    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_trade, R.id.spinner_item_label,
        getResources().getStringArray(R.array.pre_order_trigger_condition));
    adapter.setDropDownViewResource(R.layout.item_general_list);
    triggerConditionSpinner.setAdapter(adapter);
    // A time trigger defaults to five minutes from now; a lenient Calendar carries the minutes
    // past the hour, so 10:58 becomes 11:03. A price trigger starts at the last price.
    triggerConditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        switch (pos) {
        case 0:
          Calendar calendar = Calendar.getInstance();
          // 默认触发时间为5分钟后
          calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) + 5);
          setConditionTime(calendar, false);
          break;
        case 1:
          setTriggerPrice(marketQuote.getPrice(), false);
          break;
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });
    conditionTimeView = (TextView) view.findViewById(R.id.tv_condition_time);
    conditionTimeView.setOnClickListener(this);

    amountPreOrderLayout = (LinearLayout) view.findViewById(R.id.layout_amount_pre_order);
    preOrderAmountView = (TextView) view.findViewById(R.id.tv_amount_pre_order);
    preOrderAmountView.setOnClickListener(this);

    limitPriceView = (TextView) view.findViewById(R.id.tv_limit_price);
    limitPriceView.setOnClickListener(this);

    ArrayAdapter<String> preOrderPriceTypeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_trade, R.id.spinner_item_label,
        getResources().getStringArray(R.array.pricing_types_pre_order));
    preOrderPriceTypeAdapter.setDropDownViewResource(R.layout.item_general_list);
    preOrderPriceTypeSpinner = (Spinner) view.findViewById(R.id.spinner_price_type);
    preOrderPriceTypeSpinner.setAdapter(preOrderPriceTypeAdapter);
    final View divider = view.findViewById(R.id.view_price_type_divider);
    // Position 1 shows the limit price field, filled from the pre-order or from the last price;
    // position 0 hides it.
    preOrderPriceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        switch (pos) {
        case 0:
          divider.setVisibility(View.GONE);
          limitPriceView.setVisibility(View.GONE);
          break;
        case 1:
          divider.setVisibility(View.VISIBLE);
          limitPriceView.setVisibility(View.VISIBLE);
          limitPriceView.setText(preOrder == null ? TradeTextFormat.colorizeBySignText(marketQuote.getPrice() - marketQuote.getCommission(), priceFormat.format(marketQuote.getPrice()))
              : TradeTextFormat.colorizeBySignText(preOrder.getQuantity() - marketQuote.getCommission(), priceFormat.format(preOrder.getQuantity())));
          break;
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    ArrayAdapter<String> orderTypeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_trade, R.id.spinner_item_label,
        getResources().getStringArray(R.array.order_types));
    orderTypeAdapter.setDropDownViewResource(R.layout.item_general_list);
    orderTypeSpinner = (Spinner) view.findViewById(R.id.spinner_order_type);
    orderTypeSpinner.setAdapter(orderTypeAdapter);
    // Order type 0 restores normal entry; any other position opens the pre-order fields.
    orderTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if (pos == 0) {
          resetOrderInputs();
          refreshPriceTexts();
        } else {
          setPreOrderVisibility(true);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {
      }
    });
    gearSpinner = (Spinner) view.findViewById(R.id.spinner_gear);
    actionTypeSpinner = (Spinner) view.findViewById(R.id.action_type);
    actionTypeDivider = view.findViewById(R.id.divider_vertical_with_action_type);
    amountView = (TextView) view.findViewById(R.id.order_amount);
    amountLimitView = (TextView) view.findViewById(R.id.amount_limit);
    amountLimitDirectionView = (TextView) view.findViewById(R.id.amount_limit_direction);
    strategySettingsButton = (Button) view.findViewById(R.id.strategy_settings);
    strategySwitch = (CheckBox) view.findViewById(R.id.strategy_switch);
    // The summary follows the switch, and the state is saved per instrument.
    strategySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateStrategyInfo(currentStrategy);
        tradeConfig.setStrategySwitch(instrumentCode, isChecked);
      }
    });

    amountIncreaseButton = (ImageButton) view.findViewById(R.id.amount_increase);
    amountDecreaseButton = (ImageButton) view.findViewById(R.id.amount_decrease);
    // The amount step buttons stay hidden, so the amount is changed through the digit dialog.
    amountIncreaseButton.setVisibility(View.GONE);
    amountDecreaseButton.setVisibility(View.GONE);
    priceIncreaseButton = (Button) view.findViewById(R.id.price_increase);
    priceDecreaseButton = (Button) view.findViewById(R.id.price_decrease);
    priceView = (TextView) view.findViewById(R.id.order_price);
    buyButton = (Button) view.findViewById(R.id.action_buy);
    sellButton = (Button) view.findViewById(R.id.action_sell);
    reverseButton = (Button) view.findViewById(R.id.action_reverse);
    appendPositionButton = (Button) view.findViewById(R.id.action_append_position);
    cancelButton = (Button) view.findViewById(R.id.action_cancel);
    cancelAllButton = (Button) view.findViewById(R.id.action_cancel_all);
    cancelPreOrderButton = (Button) view.findViewById(R.id.action_cancel_preorder);
    updatePreOrderButton = (Button) view.findViewById(R.id.action_update_preorder);
    clearButton = (Button) view.findViewById(R.id.action_clear);
    buyButton.setOnClickListener(this);
    sellButton.setOnClickListener(this);
    reverseButton.setOnClickListener(this);
    appendPositionButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
    cancelAllButton.setOnClickListener(this);
    cancelPreOrderButton.setOnClickListener(this);
    updatePreOrderButton.setOnClickListener(this);
    priceIncreaseButton.setOnClickListener(this);
    priceDecreaseButton.setOnClickListener(this);
    amountView.setOnClickListener(this);
    amountIncreaseButton.setOnClickListener(this);
    amountDecreaseButton.setOnClickListener(this);
    priceView.setOnClickListener(this);
    clearButton.setOnClickListener(this);
    strategySettingsButton.setOnClickListener(this);

    ArrayAdapter<String> gearAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_trade, R.id.spinner_item_label,
        getResources().getStringArray(R.array.gear_types_trade_panel));
    gearAdapter.setDropDownViewResource(R.layout.item_general_list);
    gearSpinner.setAdapter(gearAdapter);
    // Changing the gear calls adjustPrice(0), which keeps the price but clears priceDirty and, in
    // rival mode, relabels the buttons for the new gear.
    gearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        adjustPrice(0);
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {
      }
    });

    //止盈止损策略
    profitLimitLayout = (RelativeLayout) view.findViewById(R.id.layout_label_profit_limit);
    lossLimitLayout = (RelativeLayout) view.findViewById(R.id.layout_label_loss_limit);
    baseProfitCheck = (CheckBox) view.findViewById(R.id.checkbox_base_strategy_profit_limit);
    baseLossCheck = (CheckBox) view.findViewById(R.id.checkbox_base_strategy_loss_limit);
    profitLimitView = (TextView) view.findViewById(R.id.tv_value_profit_limit);
    lossLimitView = (TextView) view.findViewById(R.id.tv_value_loss_limit);
    profitLimitView.setOnLongClickListener(this);
    lossLimitView.setOnLongClickListener(this);
    profitLimitLayout.setOnClickListener(this);
    lossLimitLayout.setOnClickListener(this);
    profitLimitView.setOnClickListener(this);
    lossLimitView.setOnClickListener(this);

    upDownImage = (ImageView) view.findViewById(R.id.imgview_up_down);
    upDownContainer = (LinearLayout) view.findViewById(R.id.imgview_up_down_container);
    upDownContainer.setOnClickListener(this);
    gifUpDownContainer = (LinearLayout) view.findViewById(R.id.gifview_up_down_container);
    gifUpDownContainer.setOnClickListener(this);
    upDownImage.setSelected(false);

    // A failed GIF load is only printed, and the handle then shows no animation.
    GifImageView gifImageView = (GifImageView) view.findViewById(R.id.gifview_up_down);
    try {
      gifImageView.setImageDrawable(new GifDrawable(getResources(), R.drawable.gif_up));
    } catch (IOException e) {
      e.printStackTrace();
    }

    initPager(view);
  }

  private void initPager(View view) {
    // Page order is 0 capital, 1 positions, 2 trades, 3 orders; onPageSelected depends on these
    // indexes, and the panel starts on page 1.
    positionPager = (ViewPager) view.findViewById(R.id.viewpager_position_traderecord);
    List<Fragment> fragments = new ArrayList<>();
    capitalFragment = new BaseCapitalDialogFragment();
    positionFragment = new PositionFragment();
    positionFragment.setHeaderClickable(true);
    final QueryTradeFragment tradeFragment = new QueryTradeFragment();
    final QueryOrderFragment entrustFragment = new QueryOrderFragment();

    Bundle args = new Bundle();
    args.putBoolean("show_subtitle", true);
    tradeFragment.setArguments(args);
    // Both query pages share one arguments Bundle.
    entrustFragment.setArguments(args);

    fragments.add(capitalFragment);
    fragments.add(positionFragment);
    fragments.add(tradeFragment);
    fragments.add(entrustFragment);
    BasicFragmentPagerAdapter adapter = new BasicFragmentPagerAdapter(getChildFragmentManager(), fragments);
    positionPager.setAdapter(adapter);
    bindPositionCallbacks();
    positionPager.setCurrentItem(1);
    positionPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
        // Handles are hidden on every page except the position page. In panel mode 0, other pages
        // take the maximum height and the position page takes the auto height, with the handle
        // selected when there are no rows.
        upDownContainer.setVisibility(View.GONE);
        gifUpDownContainer.setVisibility(View.GONE);
        switch (position) {
        case 0:
          capitalFragment.refreshAll();
          if (tradeConfig.getPanelMode() == 0) {
            setPanelHeight("max", 0);
          }

          break;
        case 1:
          upDownContainer.setVisibility(View.VISIBLE);
          if (tradeConfig.getPanelMode() == 0) {
            upDownImage.setSelected(countPositions() == 0);
            setPanelHeight("auto", countPositions());
          }

          break;
        case 2:
          tradeFragment.onConfirm();
          if (tradeConfig.getPanelMode() == 0) {
            setPanelHeight("max", 0);
          }

          break;
        case 3:
          entrustFragment.onConfirm();
          if (tradeConfig.getPanelMode() == 0) {
            setPanelHeight("max", 0);
          }

          break;
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });
  }

  private void bindPositionCallbacks() {
    // Row taps toggle the modes: tapping an item that is not marked selects it, and tapping the
    // marked item refreshes, which leaves the mode.
    positionFragment.setListener(new PositionFragment.PositionActionListener() {
      @Override
      public void onOrderClick(View view, TradeOrder position) {
        if (!position.isEnabled()) {
          selectPosition(position);
        } else {
          refresh();
        }
      }

      @Override
      public void onPositionClick(View view, OrderRequest order) {
        if (!order.isDone()) {
          showCancelOrder(order);
        } else {
          refresh();
        }
      }

      @Override
      public void onOrderAction(final TradeOrder position, View view) {
        if (!position.isEnabled()) {
          selectPosition(position);
        }
        if (tradeRule != null) {
          if (!tradeRule.isEditEnabled() || !tradeRule.isFixedLimitEnabled()) {
            tradeConfig.showMessage("当前合约行为控制不允许编辑策略.");
            return;
          }
        }
        StrategyMenu.showStrategyMenu(getFragmentManager(), view, selectedPosition, positionMode, marketQuote, new StrategyMenu.OnStrategyDoneListener() {
          @Override
          public void onDone() {
            if (strategySwitch.isChecked()) {
              strategySwitch.setChecked(false);
            }
          }
        }, true);
      }

      @Override
      public void onOrderLongPress(View view, TradeOrder position) {
        // The keying menu appears only when a rule set exists and is disabled.
        if (tradeRuleSet == null || tradeRuleSet.isEnabled()) {
          return;
        }
        DialogHelper.showPositionMenu(getActivity(), positionMode, new DialogHelper.ChoiceListener() {
          @Override
          public void onChoice(int choice) {
            setPositionMode(choice);
          }
        }, view);
      }

      @Override
      public void onPositionSelected(OrderRequest order) {
        if (!order.isDone()) {
          showPreOrder(order);
        } else {
          refresh();
        }
      }

      @Override
      public void onPositionLongPress(OrderRequest order) {
        if (!order.isDone()) {
          showPreOrder(order);
        }
        TradeStrategyUtils.editOrder(order, getFragmentManager(), marketQuote);
      }
    });
  }

  private void setStrategyActivated(boolean checked) {
    profitLimitLayout.setActivated(checked);
    lossLimitLayout.setActivated(checked);
    baseProfitCheck.setChecked(checked);
    baseLossCheck.setChecked(checked);
    profitLimitView.setEnabled(checked);
    lossLimitView.setEnabled(checked);
  }

  private void refreshCapital() {
    positionFragment.updateCapital2();
    if (capitalFragment != null) {
      capitalFragment.refreshAll();
    }
  }

  /**
   * Created in onCreate, so the callbacks can be registered only after that point.
   */
  private BaseTradeGear.BaseTradeGearCallback tradeGearCallback;

  private void onPriceTypeChanged(int checkedId) {
    // Sets the price field, the step labels and the float checkbox for a price type. Market shows
    // 0 with the steps disabled. Limit shows the last price with one-tick steps and sets
    // priceDirty so quotes keep updating it. Rival shows the saved level with steps of 1, and the
    // buttons show TradeStrategyUtils' prices for that level.
    switch (checkedId) {
    case R.id.radioBtn_price_type_market:
      setPriceButtons(false, priceFormat.format(contract.getPriceTick()), "0", "", "");
      gearSpinner.setVisibility(View.GONE);
      floatByMarketCheck.setEnabled(false);
      floatByMarketCheck.setVisibility(View.VISIBLE);
      priceLevelLabel.setVisibility(View.GONE);
      break;
    case R.id.radioBtn_price_type_limit:
      setPriceButtons(true, priceFormat.format(contract.getPriceTick()),
          TradeTextFormat.colorizeBySignText(marketQuote.getPrice() - marketQuote.getCommission(), priceFormat.format(marketQuote.getPrice())),
          priceFormat.format(marketQuote.getPrice()),
          priceFormat.format(marketQuote.getPrice()));
      priceDirty = true;
      gearSpinner.setVisibility(View.GONE);
      floatByMarketCheck.setEnabled(true);
      floatByMarketCheck.setVisibility(View.VISIBLE);
      priceLevelLabel.setVisibility(View.GONE);
      break;
    case R.id.radioBtn_price_type_rival:
      VarietyTradeParams orderParams = TradeServiceHolder.getInstance().getVarietyAction(contract.getProductCode(), 1);
      setPriceButtons(true, "1", (orderParams.getPriceLevel() + ""),
          priceFormat.format(TradeStrategyUtils.calcStrategyPrice(orderParams.getPriceLevel(), 2, 1, marketQuote)),
          priceFormat.format(TradeStrategyUtils.calcStrategyPrice(orderParams.getPriceLevel(), 2, 0, marketQuote))
      );
      gearSpinner.setVisibility(View.GONE);
      floatByMarketCheck.setEnabled(false);
      floatByMarketCheck.setVisibility(View.GONE);
      priceLevelLabel.setVisibility(View.VISIBLE);
      break;
    }
  }

  private void setPriceButtons(boolean enabled, String increase, CharSequence price, String bidPrice, String askPrice) {
    // bidPrice goes on the buy button and askPrice on the sell button.
    priceView.setText(price);
    priceIncreaseButton.setEnabled(enabled);
    priceDecreaseButton.setEnabled(enabled);
    priceView.setEnabled(enabled);
    priceIncreaseButton.setText(increase);
    priceDecreaseButton.setText(increase);
    buyButton.setText(InstrumentCache.isGeneralExchangeCode(instrumentCode) ? getResources().getString(R.string.action_buy) + bidPrice :
        selectedPosition == null
            ? getResources().getString(R.string.action_buy_open_position) + bidPrice :
            getResources().getString(R.string.action_buy_close_position) + bidPrice
    );
    sellButton.setText(InstrumentCache.isGeneralExchangeCode(instrumentCode) ? getResources().getString(R.string.action_sell) + askPrice :
        selectedPosition == null ?
            getResources().getString(R.string.action_sell_open_position) + askPrice :
            getResources().getString(R.string.action_sell_close_position) + askPrice
    );
  }

  private void closeSelectedPosition() {
    // Clears the mark and redraws that row; normal inputs are reset unless the pre-order type is
    // selected.
    if (selectedPosition != null) {
      selectedPosition.setEnabled(false);
      positionFragment.refreshItem(selectedPosition.getIndex());
      selectedPosition = null;
      if (orderTypeSpinner.getSelectedItemPosition() == 0) {
        resetOrderInputs();
      }
    }
  }

  private void closePreOrder() {
    // Also re-enables the trigger spinner that showPreOrder locked.
    if (preOrder != null) {
      preOrder.setDone(false);
      positionFragment.refreshItem(preOrder.getIndex());
      preOrder = null;
      triggerConditionSpinner.setEnabled(true);
      if (orderTypeSpinner.getSelectedItemPosition() == 0) {
        resetOrderInputs();
      }
    }
  }

  private void closeCancelOrder() {
    // Undoes each lock that showCancelOrder set. Strategy controls come back only when no rule
    // applies or the rule set is disabled, so a rule-locked switch stays locked, and price
    // controls come back only in limit mode.
    if (cancelOrder != null) {
      cancelOrder.setDone(false);
      positionFragment.refreshItem(cancelOrder.getIndex());
      cancelOrder = null;
      actionTypeSpinner.setEnabled(true);
      amountIncreaseButton.setEnabled(true);
      amountDecreaseButton.setEnabled(true);
      amountView.setEnabled(true);

      if (!(tradeRule != null) || ((tradeRuleSet != null) && !tradeRuleSet.isEnabled())) {
        strategyInfoLayout.setEnabled(true);
        strategySwitch.setEnabled(true);
        strategySettingsButton.setEnabled(true);
      }

      if (priceTypeGroup.getCheckedRadioButtonId() == R.id.radioBtn_price_type_limit) {
        priceIncreaseButton.setEnabled(true);
        priceDecreaseButton.setEnabled(true);
        priceView.setEnabled(true);
      }
      setPreOrderEnabled(true);

      marketRadio.setEnabled(true);
      limitRadio.setEnabled(true);
      rivalRadio.setEnabled(true);
      floatByMarketCheck.setEnabled(true);
    }
  }

  /**
   * Radio ids in price-type order, so VarietyTradeParams price types 0, 1 and 2 map to market,
   * limit and rival.
   */
  private final int marketPriceTypeId = R.id.radioBtn_price_type_market;
  private final int limitPriceTypeId = R.id.radioBtn_price_type_limit;
  private final int rivalPriceTypeId = R.id.radioBtn_price_type_rival;
  private final int[] priceTypeIds = new int[]{marketPriceTypeId, limitPriceTypeId, rivalPriceTypeId};

  private void applyPriceType(final VarietyTradeParams params) {
    // Price types above 2 fall back to market.
    priceTypeGroup.check(params.getPriceType() > 2 ? marketPriceTypeId : priceTypeIds[params.getPriceType()]);
    // The field values are set 100 ms later, after the check listener has already filled them, so
    // these values are the ones that remain. Rival mode gets the saved level, and limit mode gets
    // the value of getFirstPrice.
    priceTypeGroup.postDelayed(new Runnable() {
      @Override
      public void run() {
        switch (priceTypeGroup.getCheckedRadioButtonId()) {
        case R.id.radioBtn_price_type_market:
          priceView.setText("0");
          priceIncreaseButton.setText(priceFormat.format(contract.getPriceTick()));
          priceDecreaseButton.setText(priceFormat.format(contract.getPriceTick()));
          break;
        case R.id.radioBtn_price_type_rival:
          priceView.setText(String.valueOf(params.getPriceLevel()));
          priceIncreaseButton.setText("1");
          priceDecreaseButton.setText("1");
          break;
        case R.id.radioBtn_price_type_limit:
          priceView.setText(TradeTextFormat.colorizeBySignText(marketQuote.getPrice() - marketQuote.getCommission(), priceFormat.format(marketQuote.getFirstPrice())));
          priceIncreaseButton.setText(String.valueOf(priceFormat.format(contract.getPriceTick())));
          priceDecreaseButton.setText(String.valueOf(priceFormat.format(contract.getPriceTick())));
          break;
        }
      }
    }, 100);
  }

  private void showPreOrder(OrderRequest order) {
    // An order for another instrument first asks the host to switch. The other modes close and the
    // previous pre-order loses its mark. Only the cancel-pre-order button stays, and the pre-order
    // fields show the order with its trigger type locked.
    if (!instrumentCode.equals(order.getAccountId())) {
      tradePanelListener.onPanelMessage(order.getAccountId());
    }
    closeSelectedPosition();
    closeCancelOrder();

    if (this.preOrder != null) {
      this.preOrder.setDone(false);
      positionFragment.refreshItem(this.preOrder.getIndex());
    }
    this.preOrder = order;
    this.preOrder.setDone(true);
    positionFragment.refreshItem(this.preOrder.getIndex());
    buyButton.setVisibility(View.GONE);
    sellButton.setVisibility(View.GONE);
    clearButton.setVisibility(View.GONE);
    reverseButton.setVisibility(View.GONE);
    appendPositionButton.setVisibility(View.GONE);
    cancelButton.setVisibility(View.GONE);
    cancelAllButton.setVisibility(View.GONE);
    cancelPreOrderButton.setVisibility(View.VISIBLE);
    updatePreOrderButton.setVisibility(View.GONE);
    if (orderTypeSpinner.getSelectedItemPosition() == 0) {
      setPreOrderVisibility(true);
    } else {
      setPreOrderFields(preOrder);
    }
    triggerConditionSpinner.setEnabled(false);
    orderTypeSpinner.setVisibility(View.GONE);
  }

  private void showCancelOrder(OrderRequest cancelOrder) {
    // Enters cancel mode. The order is marked and only cancel and cancel-all remain. The amount,
    // price, strategy, pre-order and price-type controls stay locked until closeCancelOrder.
    if (!instrumentCode.equals(cancelOrder.getAccountId())) {
      tradePanelListener.onPanelMessage(cancelOrder.getAccountId());
    }
    if (this.cancelOrder != null) {
      this.cancelOrder.setDone(false);
      positionFragment.refreshItem(this.cancelOrder.getIndex());
    }
    this.cancelOrder = cancelOrder;
    this.cancelOrder.setDone(true);
    positionFragment.refreshItem(this.cancelOrder.getIndex());
    buyButton.setVisibility(View.GONE);
    sellButton.setVisibility(View.GONE);
    reverseButton.setVisibility(View.GONE);
    appendPositionButton.setVisibility(View.GONE);
    orderTypeSpinner.setVisibility(View.GONE);
    clearButton.setVisibility(View.GONE);
    cancelPreOrderButton.setVisibility(View.GONE);
    updatePreOrderButton.setVisibility(View.GONE);
    cancelButton.setVisibility(View.VISIBLE);
    cancelAllButton.setVisibility(View.VISIBLE);

    closeSelectedPosition();
    closePreOrder();
    actionTypeSpinner.setEnabled(false);
    amountIncreaseButton.setEnabled(false);
    amountDecreaseButton.setEnabled(false);
    amountView.setEnabled(false);
    strategySettingsButton.setEnabled(false);
    strategyInfoLayout.setEnabled(false);
    strategySwitch.setEnabled(false);
    priceIncreaseButton.setEnabled(false);
    priceDecreaseButton.setEnabled(false);
    priceView.setEnabled(false);

    setStrategyActivated(false);
    setPreOrderEnabled(false);

    marketRadio.setEnabled(false);
    limitRadio.setEnabled(false);
    rivalRadio.setEnabled(false);
    floatByMarketCheck.setEnabled(false);

  }

  private void setPreOrderEnabled(boolean enabled) {
    preOrderPriceTypeSpinner.setEnabled(enabled);
    limitPriceView.setEnabled(enabled);
    triggerConditionSpinner.setEnabled(enabled);
    conditionTimeView.setEnabled(enabled);
    preOrderAmountView.setEnabled(enabled);
  }

  private void selectPosition(final TradeOrder position) {
    // Rejects positions whose instrument is not in the cache. It leaves the pre-order type,
    // applies the position with the default amount and the type-2 price type, then picks the
    // action. On SHFE, hedge flag 2 gives action 1 and other flags give 2; other exchanges get
    // action 1.
    Instrument instrument = InstrumentCache.getInstrumentByCode(position.getAccountId());
    if (instrument == null) {
      tradeConfig.showMessage(getResources().getString(R.string.trade_instrument_not_exist));
      return;
    }
    if (orderTypeSpinner.getSelectedItemPosition() == 1) {
      orderTypeSpinner.setSelection(0);
      resetOrderInputs();
      refreshPriceTexts();
    }
    applyPosition(position, true, true);
    if (!InstrumentCache.isGeneralExchange(contract)) {
      positionSelected = true;
      Instrument selectedInstrument = InstrumentCache.getInstrumentByCode(selectedPosition.getAccountId());
      if (selectedInstrument.getExchangeId().equals("SHFE")) {
        if (selectedPosition.getHedgeFlag() == 2) {
          actionTypeSpinner.setSelection(1);
        } else {
          actionTypeSpinner.setSelection(2);
        }
      } else {
        actionTypeSpinner.setSelection(1);
      }
    }
  }

  private void applyPosition(TradeOrder position, boolean defaultValue, boolean resetPriceType) {
    // Enters position mode. Clear, reverse and append show, only the button opposite the position
    // stays (direction 1 keeps sell), and the amount is capped at the open count. On non-general
    // exchanges the limit line shows the volume available to close. With resetPriceType, the
    // type-2 parameters set the price type, and the saved volume is capped at the open count: 5
    // saved and 3 open gives 3.
    if (!instrumentCode.equals(position.getAccountId())) {
      tradePanelListener.onPanelMessage(position.getAccountId());
    }

    clearButton.setVisibility(View.VISIBLE);
    cancelButton.setVisibility(View.GONE);
    cancelAllButton.setVisibility(View.GONE);
    cancelPreOrderButton.setVisibility(View.GONE);
    updatePreOrderButton.setVisibility(View.GONE);
    reverseButton.setVisibility(View.VISIBLE);
    appendPositionButton.setVisibility(View.VISIBLE);
    orderTypeSpinner.setVisibility(View.GONE);

    if (selectedPosition != null) {
      selectedPosition.setEnabled(false);
      positionFragment.refreshItem(selectedPosition.getIndex());
    }
    selectedPosition = position;
    selectedPosition.setEnabled(true);
    positionFragment.refreshItem(selectedPosition.getIndex());
    if (position.getDirection() == 1) {
      buyButton.setVisibility(View.GONE);
      sellButton.setVisibility(View.VISIBLE);
      appendPositionButton.setBackgroundResource(R.drawable.selector_button_red);
    } else {
      buyButton.setVisibility(View.VISIBLE);
      sellButton.setVisibility(View.GONE);
      appendPositionButton.setBackgroundResource(R.drawable.selector_button_blue);
    }

    refreshPriceTexts();
    if (defaultValue) {
      amountView.setText(String.valueOf(position.getOpenCount()));
    } else {
      int newAmount = 0;
      try {
        newAmount = Integer.parseInt(amountView.getText().toString());
      } catch (NumberFormatException e) {

      }
      if (newAmount > position.getOpenCount()) {
        amountView.setText(String.valueOf(position.getOpenCount()));
      }
    }

    if (!InstrumentCache.isGeneralExchange(contract)) {
      amountLimitView.setText("" + position.getOpenCount());
      amountLimitDirectionView.setText(getResources().getString(R.string.close_available));
      if (!resetPriceType) return;

      VarietyTradeParams priceParams = TradeServiceHolder.getInstance().getVarietyAction(contract.getProductCode(), 2);
      if (priceParams != null) {
        applyPriceType(priceParams);
      }
      if (tradeConfig.getBearTradeVolumeEnable()) {
        int volumeTemp = tradeConfig.getInstrumentVolume(contract.getProductCode(), 2);
        if (volumeTemp != -1) {
          amountView.setText("" + Math.min(volumeTemp, position.getOpenCount()));
        } else {
          amountView.setText(String.valueOf(position.getOpenCount()));
        }
      } else {
        amountView.setText(String.valueOf(position.getOpenCount()));
      }
    } else {
      updateAvailableText(marketQuote);
    }

    // The other two modes are left last, after the position mark is set.
    closeCancelOrder();
    closePreOrder();
  }

  private void adjustAmount(int adjustment) {
    // Text that does not parse counts as 0, and a decrease that would go below 0 is ignored: 0
    // with -1 stays 0.
    int amount = 0;
    try {
      amount = Integer.parseInt(amountView.getText().toString());
    } catch (NumberFormatException e) {
    }
    amount = amount + adjustment;
    if (adjustment < 0 && amount < 0) return;
    amountView.setText(String.valueOf(amount));
  }

  private void adjustPrice(double adjustment) {
    // Market mode ignores steps, and any step clears priceDirty. In limit mode the price moves by
    // adjustment ticks and floatingOffset by the same amount, so 3500 with tick 0.5 and +1 gives
    // 3500.5. In rival mode the value is a level that moves by whole steps.
    if (priceTypeGroup.getCheckedRadioButtonId() == R.id.radioBtn_price_type_market) {
      return;
    }
    priceDirty = false;
    double newPrice = 0;
    try {
      newPrice = Double.parseDouble(priceView.getText().toString());
    } catch (NumberFormatException e) {
    }

    if (priceTypeGroup.getCheckedRadioButtonId() == R.id.radioBtn_price_type_limit) {
      newPrice = newPrice + contract.getPriceTick() * adjustment;
      floatingOffset += contract.getPriceTick() * adjustment;
      if (adjustment < 0 && newPrice < 0) return;
      priceView.setText(TradeTextFormat.colorizeBySignText(newPrice - marketQuote.getCommission(), priceFormat.format(newPrice)));
      sellButton.setText(InstrumentCache.isGeneralExchangeCode(instrumentCode) ? getResources().getString(R.string.action_sell) + priceFormat.format(newPrice) :
          selectedPosition == null ?
              getResources().getString(R.string.action_sell_open_position) + priceFormat.format(newPrice)
              :
              getResources().getString(R.string.action_sell_close_position) + priceFormat.format(newPrice)
      );
      buyButton.setText(InstrumentCache.isGeneralExchangeCode(instrumentCode) ? getResources().getString(R.string.action_buy) + priceFormat.format(newPrice) :
          selectedPosition == null ?
              getResources().getString(R.string.action_buy_open_position) + priceFormat.format(newPrice) :
              getResources().getString(R.string.action_buy_close_position) + priceFormat.format(newPrice)
      );
    } else {
      newPrice = newPrice + adjustment;
      priceView.setText(String.valueOf((int) newPrice));
      updatePriceButtons((int) newPrice);
    }
  }

  private void placePreOrder(int direction) {
    // Builds a conditional order from the pre-order fields and sends it, through a confirmation
    // dialog when that is enabled. A zero or unparseable amount stops with a message.
    final OrderRequest preOrder = new OrderRequest();
    preOrder.setAccountId(instrumentCode);
    try {
      int amountPreOrder = Integer.valueOf(preOrderAmountView.getText().toString());
      if (amountPreOrder == 0) {
        tradeConfig.showMessage("预埋单数量不能为0");
        return;
      }
      preOrder.setTimeInForce(amountPreOrder);
    } catch (NumberFormatException e) {
      tradeConfig.showMessage("请填写手数");
      return;
    }

    // Action 0, and any general exchange, keeps the direction with side 1. Actions 1 and 2 flip it
    // with direction ^ 1, so buy (1) becomes 0, and they differ only in offset flag 2 or 1.
    if (InstrumentCache.isGeneralExchangeCode(instrumentCode)) {
      preOrder.setSide((short) 1);
      preOrder.setOffsetFlag(2);
      preOrder.setDirection(direction);
    } else {
      switch (actionTypeSpinner.getSelectedItemPosition()) {
      case 0:
        preOrder.setSide((short) 1);
        preOrder.setOffsetFlag(2);
        preOrder.setDirection(direction);
        break;
      case 1:
        preOrder.setSide((short) 2);
        preOrder.setOffsetFlag(2);
        preOrder.setDirection(direction ^ 1);
        break;
      case 2:
        preOrder.setSide((short) 2);
        preOrder.setOffsetFlag(1);
        preOrder.setDirection(direction ^ 1);
        break;
      }
    }
    // The execution choice is also stored in remainQty.
    preOrder.setRemainQty(preOrderPriceTypeSpinner.getSelectedItemPosition());
    switch (preOrderPriceTypeSpinner.getSelectedItemPosition()) {
    case 0:
      // 市价
      preOrder.setSeqNo(6);
      break;
    case 1:
      // 限价
      preOrder.setSeqNo(0);
      double price;
      try {
        price = Double.valueOf(limitPriceView.getText().toString());
      } catch (Exception e) {
        tradeConfig.showMessage("请输入价格");
        return;
      }
      // A limit pre-order carries its price in the quantity field as a scaled integer. For
      // example, 3500.5 with a divide rate of 10 gives 35005. It is rounded, as the scaled double
      // may fall just below the whole number.
      preOrder.setQuantity((int) Math.round(price * contract.getDivideRate()));
      break;
    }
    preOrder.setOffsetFlag2(1);
    // A time trigger stores seconds since midnight in filledQty, so 14:05:30 gives 14*3600 + 5*60
    // + 30 = 50730.
    if (triggerConditionSpinner.getSelectedItemPosition() == 0) {
      // 依时间
      preOrder.setOffsetFlag2(1);
      Calendar time = (Calendar) conditionTimeView.getTag();
      int d = time.get(Calendar.HOUR_OF_DAY) * 3600 + time.get(Calendar.MINUTE) * 60;
      preOrder.setFilledQty(d + time.get(Calendar.SECOND));
    } else if (triggerConditionSpinner.getSelectedItemPosition() == 1) {
      // 依行情触发
      preOrder.setOffsetFlag2(2);
      // A trigger price equal to the last price is refused. autoClose records whether the trigger
      // is above the last price, and the trigger is stored in averagePrice scaled by the divide
      // rate.
      if (conditionTimeView.getText().toString().equals("")) {
        tradeConfig.showMessage("行情条件的价格不能为空");
        return;
      }
      double triggerPrice = Double.valueOf(conditionTimeView.getText().toString());
      if (triggerPrice == marketQuote.getPrice()) {
        tradeConfig.showMessage("不允许报单:触发价格和最新价相同");
        return;
      }
      preOrder.setAutoClose(triggerPrice > marketQuote.getPrice());
      preOrder.setAveragePrice((int) Math.round(Double.valueOf(conditionTimeView.getText().toString()) * contract.getDivideRate()));
    }
    // Each pre-order gets a fresh random id.
    preOrder.setAccount(UuidUtils.randomId());
    preOrder.setMultiplier(3);
    // The chosen execution type, trigger type and amount are saved as defaults for the
    // instrument's next pre-order.
    VarietyPreOrderParams preOrderParams = new VarietyPreOrderParams(
        preOrderPriceTypeSpinner.getSelectedItemPosition(),
        triggerConditionSpinner.getSelectedItemPosition(),
        Integer.valueOf(preOrderAmountView.getText().toString())
    );
    tradeConfig.savePreOrderParams(instrumentCode, preOrderParams);

    // With the strategy switch on, the list moves to by-order mode and the strategy is registered
    // for the pre-order before it is placed.
    if (strategySwitch.isChecked()) {
      setPositionMode(1);
      TradeServiceHolder.getInstance().addStrategyAction(preOrder, currentStrategy);
      if (tradeConfig.getStrategyLifeType() == 0 && tradeRuleSet != null && !tradeRuleSet.isEnabled() && tradeRule != null) {
        strategySwitch.setChecked(false);
      }

    }

    if (tradeConfig.getOrderConfirm()) {
      DialogHelper.showPreOrderConfirm(getActivity(), preOrder, actionTypeSpinner.getSelectedItemPosition(), new DialogHelper.ConfirmCallback() {
        @Override
        public void onConfirm() {
          TradeServiceHolder.getInstance().placeOrderAction(preOrder);
        }
      });
    } else {
      TradeServiceHolder.getInstance().placeOrderAction(preOrder);
    }
  }

  /**
   * Index of the checked radio within priceTypeIds, in the form VarietyTradeParams and
   * calcStrategyValue take.
   */
  private int currentPriceTypeIndex() {
    for (int i = 0; i < priceTypeIds.length; i++) {
      if (priceTypeIds[i] == priceTypeGroup.getCheckedRadioButtonId()) {
        return i;
      }
    }
    // default
    return marketPriceTypeId;
  }

  /**
   * Builds a normal order from the main fields. TradeStrategyUtils.calcStrategyValue gives the
   * price from the price type index, the field value, the gear and the direction. The rival level
   * is parsed separately so it can be saved with the variety parameters.
   */
  private void placeOrder(int direction) {
    int amount;
    try {
      amount = Integer.parseInt(amountView.getText().toString());
      if (amount == 0) {
        tradeConfig.showError(getResources().getString(R.string.trade_amount_zero), null);
        return;
      }
    } catch (NumberFormatException e) {
      tradeConfig.showError(getResources().getString(R.string.trade_amount_zero_or_null), e);
      return;
    }
    OrderRequest order;
    int seqNo = 0;
    if (priceTypeGroup.getCheckedRadioButtonId() == R.id.radioBtn_price_type_market) {
      seqNo = 6;
    }

    double price = TradeStrategyUtils.calcStrategyValue(currentPriceTypeIndex(), Double.parseDouble(priceView.getText().toString()),
        gearSpinner.getSelectedItemPosition(), direction, marketQuote);
    int priceLevel = 0;
    if (priceTypeGroup.getCheckedRadioButtonId() == R.id.radioBtn_price_type_rival) {
      try {
        priceLevel = Integer.parseInt(priceView.getText().toString());
      } catch (NumberFormatException e) {
      }
    }

    // Action 0 trades in the chosen direction with side 1 and saves type-1 parameters. Actions 1
    // and 2 use side 2 with direction ^ 1 and the selected position's exchange, pass the label
    // only for action 1, and save type-2 parameters.
    switch (actionTypeSpinner.getSelectedItemPosition()) {
    case 0:
      order = new OrderRequest((short) 1, instrumentCode, direction, price, amount, 0, 1, UuidUtils.randomId(), 2);
      // On a general exchange, the parameters are saved only when no position is selected; with a
      // position selected, its label travels on the order instead.
      if (InstrumentCache.isGeneralExchange(contract)) {
        if (selectedPosition == null) {
          TradeServiceHolder.getInstance().sendVarietyAction(contract.getProductCode(), 1,
              new VarietyTradeParams(currentPriceTypeIndex(), amount, priceLevel),
              1);
        } else {
          order.setExtraInfo(selectedPosition.getLabel());
        }
      } else {
        TradeServiceHolder.getInstance().sendVarietyAction(contract.getProductCode(), 1,
            new VarietyTradeParams(currentPriceTypeIndex(), amount, priceLevel),
            0);
      }
      break;
    case 1:
      order = new OrderRequest((short) 2, instrumentCode, direction ^ 1, price, amount, 0, 1, UuidUtils.randomId(), 2,
          selectedPosition.getExchange(), selectedPosition.getLabel());
      TradeServiceHolder.getInstance().sendVarietyAction(contract.getProductCode(), 2,
          new VarietyTradeParams(currentPriceTypeIndex(), amount, priceLevel),
          1);
      break;
    case 2:
      order = new OrderRequest((short) 2, instrumentCode, direction ^ 1, price, amount, 0, 1, UuidUtils.randomId(), 1,
          selectedPosition.getExchange(), null);
      TradeServiceHolder.getInstance().sendVarietyAction(contract.getProductCode(), 2,
          new VarietyTradeParams(currentPriceTypeIndex(), amount, priceLevel),
          1);
      break;
    default:
      order = null;
      break;
    }
    // seqNo 6 is the market value also used by pre-orders. The quantity field carries price times
    // divide rate, and offsetFlag2 0 marks the order as normal for onOrderEntry.
    order.setSeqNo(seqNo);
    order.setQuantity(InstrumentCache.getInstrumentByCode(order.getAccountId()).getDivideRate() * price);
    order.setOffsetFlag2(0);
    submitOrder(order);
    // Reorder instrument code list
    List<String> instrumentCodeList = tradeConfig.getInstrumentCodeList();
    // Moves the instrument to the front of the saved list, so trading C in [A, B, C] gives [C, A,
    // B].
    instrumentCodeList.remove(instrumentCode);
    instrumentCodeList.add(0, instrumentCode);
    tradeConfig.setInstrumentCodeList(instrumentCodeList);
  }

  private void appendPosition(TradeOrder order, int volume) {
    // A market (seqNo 6) order in the position's own direction, with price 0 and the chosen
    // volume, placed with no confirmation and no strategy.
    OrderRequest orderRequest = new OrderRequest((short) 1, order.getAccountId(), order.getDirection(), 0.0, volume, 0, 1, UuidUtils.randomId(), 2);
    orderRequest.setSeqNo(6);
    TradeServiceHolder.getInstance().placeOrderAction(orderRequest);
  }

  private int calcMaxVolume(Order quote) {
    // Estimates how many lots the BASE capital covers. Funds are equity plus commission plus
    // margin. One lot costs (volume multiple * price * initial margin + maintenance margin) times
    // the currency rate. With 10, 3500, 0.1, 0 and rate 1, a lot costs 3500, so 100000 gives 28
    // after truncation. A missing BASE entry, a zero price or an exception gives 0.
    Instrument contract = InstrumentCache.getInstrumentByCode(instrumentCode);
    Portfolio totalCapital = capitalMap.get("BASE");
    double currencyExchangeRate = (Double) tradeGear.getCurrencyInfo().getCurrencyExchangeRateMap().get(contract.getCurrency());
    if (totalCapital != null) {
      try {
        if (quote.getPrice() != 0.0D) {
          double vacantCapital = totalCapital.getEquity() + totalCapital.getCommission() + totalCapital.getMargin();
          // 单手所需资金，按汇率折算
          double singleVolumeCost = (contract.getVolumeMultiple() * quote.getPrice() * InstrumentCache.getInitialMargin(instrumentCode, 1) + InstrumentCache.getMaintenanceMargin(instrumentCode, 1)) * currencyExchangeRate;
          int exchangeRate = (int) (vacantCapital / singleVolumeCost);
          return exchangeRate;
        }
      } catch (Exception e) {
      }
    }
    return 0;
  }

  private void restartMarket() {
    // For an active panel, re-attaches the gear callback and the quote subscription and replays
    // the last quote; the host is told the gear either way. Both EventBus handlers lead here.
    updateActionButtons();
    if (active) {
      tradeGear.registerBaseTradeGearCallBack(tradeGearCallback);
      TradeServiceHolder.getInstance().subscribeQuoteWithFlag(instrumentCode, this, false);
      tradeGear.turnOnMarket(instrumentCode);
      tradeGear.updateWithMarket(marketQuote);
      refreshCapital();
      refreshPositionList(true);
    }
    tradePanelListener.onGearSelected(tradeGear);
  }

  private void submitOrder(final OrderRequest order) {
    // With order confirmation on, the order is sent only from the dialog's confirm callback.
    if (tradeConfig.getOrderConfirm()) {
      DialogHelper.showOrderConfirm(getActivity(), order, marketQuote, actionTypeSpinner.getSelectedItemPosition(), new DialogHelper.ConfirmCallback() {
        @Override
        public void onConfirm() {
          sendOrder(order);
        }
      });
    } else {
      sendOrder(order);
    }
  }

  private void applyStrategyOrder(TradeStrategy strategy, OrderRequest order) {
    // Attaches a strategy and places the order. A type-0 strategy with a warning stops the order.
    // On a general exchange it goes ahead if an opposite position holds at least the order's
    // getTimeInForce.
    if (strategy != null) {
      if (strategy.getStrategyType() == 0) {
        String message = TradeStrategyUtils.getStrategyWarning(strategy, order, marketQuote);
        if (message != null) {
          if (!InstrumentCache.isGeneralExchangeCode(order.getAccountId())) {
            TradeStrategyUtils.showStrategyWarning(getActivity(), message);
            return;
          }

          // The opposite position is found by putting direction ^ 1 into the positionMap key.
          TradeOrder position = positionMap.get(order.getAccountId() + (order.getDirection() ^ 1) + order.getHedgeFlag() + order.getOffsetFlag());
          if (position == null || position.getQuantity() < order.getTimeInForce()) {
            TradeStrategyUtils.showStrategyWarning(getActivity(), message);
            return;
          }
        }
      }
      // Life type 0 with a present but disabled rule set makes the switch apply to one order only.
      if (tradeConfig.getStrategyLifeType() == 0 && tradeRuleSet != null && !tradeRuleSet.isEnabled()) {
        strategySwitch.setChecked(false);
      }

      // The list moves to by-order mode, and the strategy is registered before the order is
      // placed.
      setPositionMode(1);
      TradeServiceHolder.getInstance().addStrategyAction(order, strategy);
      TradeServiceHolder.getInstance().placeOrderAction(order);
    } else {
      // Without a strategy, the basic switch is turned off and the order goes out on its own.
      tradeConfig.setBasicStrategySwitch(instrumentCode, false);
      setStrategyActivated(false);
      TradeServiceHolder.getInstance().placeOrderAction(order);
    }
  }

  private void sendOrder(OrderRequest order) {
    // Only side-1 orders take a strategy, and only with the switch on and a strategy set. The
    // strategy is cloned so edits stay with this order. For type 0, the summary's profit and loss
    // texts replace the limits, and the clone keeps its own values when a text does not parse.
    if (order.getSide() == 1) {
      if (strategySwitch.isChecked() && currentStrategy != null) {
        TradeStrategy strategy = currentStrategy.clone();
        if (currentStrategy.getStrategyType() == 0) {
          try {
            strategy.setProfitLimit(Float.valueOf(strategyProfitView.getText().toString()));
          } catch (NumberFormatException e) {

          }
          try {
            strategy.setLossLimit(Float.valueOf(strategyLossView.getText().toString()));
          } catch (NumberFormatException e) {
          }
        }
        applyStrategyOrder(strategy, order);
      } else {
        TradeServiceHolder.getInstance().placeOrderAction(order);
      }
    } else {
      TradeServiceHolder.getInstance().placeOrderAction(order);
    }
  }

  private void updatePriceButtons(int level) {
    // Relabels buy and sell for a rival level. Gear 0 adds level ticks to getFirstAmount for buy
    // and subtracts them from getFirstPrice for sell; gear 1 adds them to getFirstPrice for buy
    // and to getFirstAmount for sell. With level 2 and tick 0.5 on gear 0, buy shows
    // getFirstAmount + 1.0. An empty fills list leaves the labels unchanged.
    String buyPrice = "";
    String sellPrice = "";
    List<DepthLevel> spots = marketQuote.getFills();
    switch (gearSpinner.getSelectedItemPosition()) {
    case 0:
      //对价
      if (spots.size() == 0) return;
      buyPrice = priceFormat.format(marketQuote.getFirstAmount() + level * contract.getPriceTick());
      sellPrice = priceFormat.format(marketQuote.getFirstPrice() - level * contract.getPriceTick());
      break;
    case 1:
      if (spots.size() == 0) return;
      buyPrice = priceFormat.format(marketQuote.getFirstPrice() + level * contract.getPriceTick());
      sellPrice = priceFormat.format(marketQuote.getFirstAmount() + level * contract.getPriceTick());
      break;
    }
    buyButton.setText(
        InstrumentCache.isGeneralExchangeCode(instrumentCode) ? tradeConfig.getContext().getText(R.string.action_buy) + buyPrice :
            selectedPosition == null ?
                tradeConfig.getContext().getText(R.string.action_buy_open_position) + buyPrice :
                tradeConfig.getContext().getText(R.string.action_buy_close_position) + buyPrice
    );
    sellButton.setText(
        InstrumentCache.isGeneralExchangeCode(instrumentCode) ? tradeConfig.getContext().getText(R.string.action_sell) + sellPrice :
            selectedPosition == null ?
                tradeConfig.getContext().getText(R.string.action_sell_open_position) + sellPrice :
                tradeConfig.getContext().getText(R.string.action_sell_close_position) + sellPrice
    );
  }

  @Override
  public void updateQuote(Order quote) {
    this.active = true;
    registerCallbacks();
    if (instrumentCode == null || !instrumentCode.equals(quote.getSymbol()))
      showMessage(quote.getSymbol());
    TradeServiceHolder.getInstance().subscribeQuoteWithFlag(instrumentCode, this, false);
    tradeGear.turnOnMarket(instrumentCode);
    tradeGear.updateWithMarket(quote);
    refreshCapital();
    updateOrder(quote);
    refreshStrategy();
    // The saved strategy switch is restored unless a rule forces it.
    if (tradeRuleSet == null || !tradeRuleSet.isEnabled() || tradeRule == null) {
      strategySwitch.setChecked(tradeConfig.getStrategySwitch(instrumentCode));
    }
    positionMode = TradeStrategyUtils.resolveStrategyMode(getContext());
    refreshPositionList(true);
    if (positionPager != null) {
      if (positionPager.getCurrentItem() != 1) {
        positionPager.setCurrentItem(1);
      }
    }
  }

  private void registerCallbacks() {
    EventBus.getDefault().register(this);
    tradeGear.registerBaseTradeGearCallBack(tradeGearCallback);
  }

  @Override
  public void reset() {
    this.active = false;
    unregisterCallbacks();
    tradeGear.shutDownMarket();
    TradeServiceHolder.getInstance().unsubscribeQuote(instrumentCode, this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(Placeholder placeholder) {
    restartMarket();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(BooleanValue value) {
    // Only a true flag restarts market handling.
    if (value.getFlag()) {
      tradeGear.registerBaseTradeGearCallBack(tradeGearCallback);
      restartMarket();
    }
  }

  @Override
  public void onFailure(String error, Exception e) {
    // Quote processing errors are shown with a fixed message and the exception.
    tradeConfig.showError("实时行情处理失败.", e);
  }

  @Override
  public void onMarket(Order quote) {
    // Live quotes go through updateOrder, which drops them unless the panel is active and the
    // symbol is current.
    updateOrder(quote);
  }

  @Override
  public void onRecentMarket(List<Order> recent) {
  }
}
