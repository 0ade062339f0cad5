/*
 * Compact trading panel that shows account equity, profit/loss and available funds, a count badge,
 * and buy, sell and close buttons with an editable volume for the instrument on display. The host
 * activity must implement PanelListener. updateQuote activates the panel, turns on market data for
 * the symbol and registers a callback with the session's TradeGear, and that callback's events
 * refresh the capital figures, badge and button states; reset undoes all three. Buy and sell build
 * a new OrderRequest, while close builds one against the first sorted matching position. Either
 * kind can pass through a confirmation dialog before going to TradeServiceHolder. When the
 * session's rule set is enabled, a per-product rule can fix the volume and attach a strategy to
 * buy and sell orders.
 */
package com.hc.hctrader.module.trade;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hc.hctrader.core.action.TradeServiceHolder;
import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.model.TradeStrategy;
import com.hc.hctrader.model.VarietyTradeParams;
import com.hc.hctrader.module.capital.BaseCapitalDialogFragment;
import com.hc.hctrader.module.custom.DialogHelper;
import com.hc.hctrader.module.general.BaseTradePanel;
import com.hc.hctrader.module.general.DigitInputDialogFragment;
import com.hc.hctrader.util.ClickThrottle;
import com.hc.hctrader.util.TradeTextFormat;
import com.hc.values.BooleanValue;
import com.lk.a.a.market.MarketQuote;
import com.lk.a.a.market.Order;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.Portfolio;
import com.lk.a.a.market.TradeOrder;
import com.lk.a.a.market.TradeRuleSet;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.util.RecordComparator;
import com.lk.base.quote.util.UuidUtils;
import com.lk.jgjtrader.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TradePanelMiniFragment extends BaseTradePanel implements View.OnClickListener {
    /**
     * The last Order passed to updateQuote or updateOrder; it is forwarded to the document dialog
     * and to the order confirmation dialogs, and stays null until one of those methods runs.
     */
    private Order sessionInfo;
    private TextView equityView;    //资金信息界面中 权益的控件
    private TextView profitLossView;
    private TextView availableView;
    private TextView documentNumView;
    private TradeGear tradeGear;
    private BaseTradeGear.BaseTradeGearCallback tradeGearCallback;
    /**
     * Set by updateQuote and cleared by reset; showMessage ignores every code while it is false.
     */
    private boolean active;         //该界面是否被激活的标识
    private Button buyButton;
    private Button sellButton;
    private Button clearButton;
    private TextView volumeView;
    private DigitInputDialogFragment digitInputDialog;
    private TradeViewPagerDialogFragment viewPagerDialog;   //持仓单等分页对话框
    private PanelListener panelListener;

    /**
     * Null until showMessage runs while the panel is active; updateTradeButtons leaves the buttons
     * unchanged while it is null.
     */
    private String instrumentCode;      //该界面显示的商品代码
    /**
     * Rule set read in onCreate; when it is non-null and enabled, it locks the close button for
     * exchange instruments, can fix the volume, is checked when choosing the document dialog's
     * order-entry option, and makes submitOrder attach a strategy.
     */
    private TradeRuleSet strategyContext;
    /**
     * Looked up in showMessage by the instrument's product code, upper-cased with Locale.US; it is
     * left untouched while the rule set is disabled.
     */
    private TradeRuleSet.TradeRule selectedStrategy;    //联合下单功能

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PanelListener) {
            panelListener = (PanelListener) context;
        } else {
            throw new ClassCastException(getResources().getString(R.string.trade_panel_classcast));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The TradeGear stored as a session attribute; every capital, position and count query in
        // this panel goes through it.
        tradeGear = (TradeGear) app.checkSession(getContext()).getAttribute("com.lk.lktrader.trade_gear");
        // The callback is only created here; updateQuote and onMessageEvent register it with the
        // gear and reset removes it.
        tradeGearCallback = new BaseTradeGear.DefaultBaseTradeGearCallBack() {
            @Override
            public void updateCapital() {
                updateCapitalView();
            }

            @Override
            public void updatePosition(boolean isChecked) {
                updateTradeButtons();
                if (isChecked) {
                    updateDocumentCount();
                }
            }

            @Override
            public void onTradeCompleted(MarketQuote trade) {
                updateDocumentCount();
            }

            @Override
            public void onOrderEntry(OrderRequest order) {
                updateDocumentCount();
                updateTradeButtons();
            }

            @Override
            public void onOrderExit(OrderRequest order) {
                updateDocumentCount();
                updateTradeButtons();
            }

            @Override
            public void onPositionExit(TradeOrder position, int volume) {
                updateDocumentCount();
            }

            @Override
            public void onPositionEntry(TradeOrder position, int volume) {
                updateDocumentCount();
            }
        };
        digitInputDialog = new DigitInputDialogFragment();
        // The confirmed amount is written straight into the volume view, which getVolumeInput
        // later parses.
        digitInputDialog.setConfirmListener(new DigitInputDialogFragment.AmountConfirmListener() {
            @Override
            public void onAmountConfirmed(int amount) {
                volumeView.setText(String.valueOf(amount));
            }
        });
        strategyContext = app.checkSession(getContext()).getPolicy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trade_panel_mini, container, false);
        bindViews(view);
        updateCapitalView();
        // Reports the panel size to the host, scaled by the app's scale factor; for example, a
        // scale of 2.0 gives 172 by 216.
        int width = (int) (86 * app.getScale());
        int height = (int) (108 * app.getScale());
        panelListener.onGearChanged(width, height);
        return view;
    }

    @Override
    public void onResume() {
        // Refreshes the buttons, capital and count badge on each resume; this EventBus
        // registration is paired with the one in onPause, so onMessageEvent only fires between
        // resume and pause.
        super.onResume();
        updateTradeButtons();
        updateCapitalView();
        updateDocumentCount();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickThrottle reports as repeated are dropped before any branch runs.
        if (ClickThrottle.isRepeatedTap()) {
            return;
        }
        switch (v.getId()) {
            case R.id.position_list_header:
                if (!ClickThrottle.isRepeatedTap()) {
                    new BaseCapitalDialogFragment().show(getFragmentManager(), "");
                }
                break;
            case R.id.btn_open_document_dialog:
                TradeViewPagerDialogFragment.Builder builder = new TradeViewPagerDialogFragment.Builder();
                // The document dialog opens on page index 1; the builder's order-entry option is
                // true only when the rule set is absent or disabled, and its subtitle option is
                // always true.
                viewPagerDialog = builder.setShowSubtitle(true)
                        .setInitialPage(1)
                        .setAllowOrderEntry(strategyContext == null || !strategyContext.isEnabled())
                        .build();
                // The session is handed over before show, so the position page gets it when the
                // dialog later builds its pager.
                viewPagerDialog.setSessionInfo(sessionInfo);
                Bundle args = new Bundle();
                args.putString("current_instrument_code", instrumentCode);
                viewPagerDialog.setArguments(args);
                viewPagerDialog.show(getChildFragmentManager(),"");
                // Instruments picked in the dialog are passed on to the host, and refresh requests
                // update the badge and hand the current gear back to the host.
                viewPagerDialog.setListener(new TradeViewPagerDialogFragment.TradeViewPagerListener() {
                    @Override
                    public void onInstrumentSelected(String code) {
                        panelListener.onPanelMessage(code);
                    }

                    @Override
                    public void onRefreshRequested() {
                        updateDocumentCount();
                        panelListener.onGearSelected(tradeGear);
                    }
                });
                break;
            case R.id.btn_action_buy:
                //买入开仓
                if (TradeStrategyUtils.hasNoConflictingPositions(instrumentCode, getContext())) {
                    // Direction 1 is passed for buy and 0 for sell; both go through the same
                    // conflicting-position check.
                    placeOrder(1);
                }
                break;
            case R.id.btn_action_sell:
                //卖出开仓
                if (TradeStrategyUtils.hasNoConflictingPositions(instrumentCode, getContext())) {
                    placeOrder(0);
                }
                break;
            case R.id.btn_action_clear:
                //平仓
                closePosition();
                break;
            case R.id.tv_volume:
                //修改下单手数
                if (ClickThrottle.isDoubleTap()) {
                    return;
                }
                // Editing is blocked when an enabled rule set has a selected rule with a fixed
                // volume, because refreshVolume pins the field to that rule's volume.
                if (strategyContext != null && strategyContext.isEnabled() && selectedStrategy != null && selectedStrategy.isFixedVolumeEnabled()) {
                    app.showMessage("当前合约开仓手数不能修改");
                } else {
                    digitInputDialog.show(getActivity().getSupportFragmentManager(), null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the capital, badge, volume and action views and sends all their clicks to onClick;
     * the badge is filled here so it has a value before the first resume.
     */
    private void bindViews(View view) {
        ((LinearLayout) view.findViewById(R.id.position_list_header)).setOnClickListener(this);
        equityView = (TextView) view.findViewById(R.id.capital_widget_equity);
        profitLossView = (TextView) view.findViewById(R.id.capital_widget_profitloss);
        availableView = (TextView) view.findViewById(R.id.capital_widget_available);
        ((Button) view.findViewById(R.id.btn_open_document_dialog)).setOnClickListener(this);
        documentNumView = (TextView) view.findViewById(R.id.tv_document_num);
        updateDocumentCount();

        buyButton = (Button) view.findViewById(R.id.btn_action_buy);
        buyButton.setOnClickListener(this);
        volumeView = (TextView) view.findViewById(R.id.tv_volume);
        volumeView.setOnClickListener(this);
        sellButton = (Button) view.findViewById(R.id.btn_action_sell);
        sellButton.setOnClickListener(this);
        clearButton = (Button) view.findViewById(R.id.btn_action_clear);
        clearButton.setOnClickListener(this);
    }

    private void updateDocumentCount() {
        // The count comes from the gear for the app's current position display mode and is capped
        // on screen: 42 shows as 42, while 100 or more shows as 99+.
        int count = tradeGear.getTradeDocumentNum(app.getPositionDisplayMode());
        documentNumView.setText(count < 100 ? String.valueOf(count) : "99+");
    }

    /**
     * Reads the portfolio stored under the key BASE and does nothing when it is missing; each view
     * is null-checked, so a call made before bindViews only skips that view's text.
     */
    private void updateCapitalView() {
        Portfolio portfolio = (Portfolio) tradeGear.getCapitalMap().get("BASE");
        NumberFormat formatter = TradeTextFormat.getPriceFormat();

        if (portfolio != null) {
            // 权益
            if (equityView != null) {
                equityView.setText(formatter.format(portfolio.getTotalAmount()));
            }

            if (availableView != null) {
                // Available funds are close profit plus margin; for example, 1200 and 300 give
                // 1500, formatted with the price format.
                availableView.setText(formatter.format(portfolio.getCloseProfit() + portfolio.getMargin()));
            }

            // Profit/loss is margin plus deposit minus commission plus reserve, e.g. 100 + 50 - 10
            // + 5 = 145, and it is colored by its sign.
            double pl = portfolio.getMargin() + portfolio.getDeposit() - portfolio.getCommission() + portfolio.getReserve();
            if (profitLossView != null) {
                profitLossView.setText(TradeTextFormat.colorizeBySignText(pl, formatter.format(pl)));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BooleanValue restored) {
        if (restored.getFlag()) {
            updateCapitalView();
            tradeGear.registerBaseTradeGearCallBack(tradeGearCallback);
            tradeGear.turnOnMarket(instrumentCode);
        }
    }

    @Override
    public void showMessage(String code) {
        if (active) {
            if (instrumentCode == null || !instrumentCode.equals(code)) {
                instrumentCode = code;
            }
            //若开启联合下单，按品种查找对应策略
            if (strategyContext != null && strategyContext.isEnabled()) {
                // The code must be known to InstrumentCache, because its product code is used
                // directly.
                String instrument = InstrumentCache.getInstrumentByCode(code).getProductCode();
                selectedStrategy = (TradeRuleSet.TradeRule) strategyContext.getRules().get(instrument.toUpperCase(Locale.US));
            }

            if (InstrumentCache.isGeneralExchangeCode(instrumentCode)) {
                buyButton.setText(getResources().getString(R.string.action_buy));
                sellButton.setText(getResources().getString(R.string.action_sell));
                clearButton.setEnabled(false);
            } else {
                buyButton.setText(getResources().getString(R.string.action_buy_open_position_simple));
                sellButton.setText(getResources().getString(R.string.action_sell_open_position_simple));
                if (strategyContext != null && strategyContext.isEnabled()) {
                    clearButton.setEnabled(false);
                } else {
                    clearButton.setEnabled(true);
                }
            }
            updateTradeButtons();
            refreshVolume();
        }
    }

    /**
     * Parses the volume text and returns 0, after showing an error, both for zero and for text
     * that is not an integer, so every caller treats 0 as a reason to abort.
     */
    private int getVolumeInput() {
        int volume = 0;
        try {
            volume = Integer.parseInt(volumeView.getText().toString());
            if (volume == 0) {
                app.showError(getResources().getString(R.string.trade_amount_zero), null);
                return 0;
            } else {
                return volume;
            }
        } catch (NumberFormatException e) {
            app.showError(getResources().getString(R.string.trade_amount_zero_or_null), e);
        }
        return 0;
    }

    /**
     * Builds a request for the current instrument with price 0.0, the parsed volume, a fresh
     * random id and sequence number 6; a volume of 0 from getVolumeInput means no request is
     * built.
     */
    private void placeOrder(int direction) {
        final int volume = getVolumeInput();
        if (volume != 0) {
            final OrderRequest order = new OrderRequest((short) 1, instrumentCode, direction, 0.0D, volume, 0, 1, UuidUtils.randomId(), 2);
            order.setSeqNo(6);
            // With confirmation turned on in app settings, the submit runs only from the dialog's
            // confirm callback.
            if (app.getOrderConfirm()) {
                DialogHelper.showOrderConfirm(getActivity(), order, sessionInfo, 0, new DialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        submitOrder(order);
                    }
                });
            } else {
                submitOrder(order);
            }
        }
    }

    private void submitOrder(OrderRequest order) {
        // An enabled rule set with a selected rule registers a strategy, built from the order's
        // account id, before the order itself is placed.
        if (strategyContext != null && strategyContext.isEnabled() && selectedStrategy != null) {
            TradeStrategy strategy = TradeStrategyUtils.updateStrategy(order.getAccountId(), strategyContext, selectedStrategy);
            TradeServiceHolder.getInstance().addStrategyAction(order, strategy);
        }
        TradeServiceHolder.getInstance().placeOrderAction(order);
    }

    /**
     * Collects the positions whose account id equals the instrument code, sorts them with
     * RecordComparator and closes against the first one. A volume above that position's open count
     * is refused and the field is reset to that count; for example, asking for 5 with 3 open sets
     * the field to 3.
     */
    private void closePosition() {
        final int volume = getVolumeInput();
        if (volume != 0) {
            Map<String,TradeOrder> map = tradeGear.getPositionMapByOrder();
            List<TradeOrder> positions = new ArrayList<>();

            for (TradeOrder ord : map.values()) {
                if (instrumentCode.equals(ord.getAccountId())) {
                    positions.add(ord);
                }
            }
            if (positions.size() == 0) {
                app.showMessage("平仓失败：不存在对应持仓");
                return;
            }
            Collections.sort(positions, new RecordComparator());
            final TradeOrder position = positions.get(0);
            if (position.getOpenCount() < volume) {
                app.showMessage("平仓手数不能大于持仓手数" + position.getOpenCount() + "手");
                volumeView.setText(String.valueOf(position.getOpenCount()));  //将手数重置为当前持仓手数
            } else {
                // Close requests reuse the position's direction and hedge flag and go straight to
                // placeOrderAction, so no strategy is attached.
                final OrderRequest order = new OrderRequest((short) 2, instrumentCode, position.getDirection(), 0.0D, volume, 0, 1, UuidUtils.randomId(), position.getHedgeFlag());
                order.setSeqNo(6);
                if (app.getOrderConfirm()) {
                    DialogHelper.showOrderConfirm(getActivity(), order, sessionInfo, 1, new DialogHelper.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            TradeServiceHolder.getInstance().placeOrderAction(order);
                        }
                    });
                } else {
                    TradeServiceHolder.getInstance().placeOrderAction(order);
                }
            }
        }
    }

    /**
     * Chooses the volume to show: the rule's fixed volume when the enabled rule set has one;
     * otherwise the per-product volume from app settings when that feature is on and the stored
     * value is not -1; otherwise the default volume from TradeServiceHolder's variety parameters.
     */
    private void refreshVolume() {
        if (strategyContext != null && strategyContext.isEnabled() && selectedStrategy != null && selectedStrategy.isFixedVolumeEnabled()) {
            volumeView.setText(String.valueOf(selectedStrategy.getFixedVolume()));
        } else {
            VarietyTradeParams params = TradeServiceHolder.getInstance().getVarietyAction(InstrumentCache.getInstrumentByCode(instrumentCode).getProductCode(), 1);
            if (app.getBullTradeVolumeEnable()) {
                int volume = app.getInstrumentVolume(InstrumentCache.getInstrumentByCode(instrumentCode).getProductCode(), 1);
                if(volume != -1){
                    volumeView.setText(String.valueOf(volume));
                }else{
                    volumeView.setText(String.valueOf(params.getVolume()));
                }

            } else {
                volumeView.setText(String.valueOf(params.getVolume()));
            }
        }
    }

    /**
     * With no instrument set, the buttons keep their previous state; otherwise both follow the
     * conflicting-position check.
     */
    private void updateTradeButtons() {
        if (instrumentCode != null) {
            if (TradeStrategyUtils.hasNoConflictingPositions(instrumentCode, getContext())) {
                buyButton.setEnabled(true);
                sellButton.setEnabled(true);
            } else {
                buyButton.setEnabled(false);
                sellButton.setEnabled(false);
            }
        }
    }

    @Override
    public void refresh() {
        updateTradeButtons();
    }

    @Override
    public void updateQuote(Order sessionInfo) {
        active = true;
        this.sessionInfo = sessionInfo;
        tradeGear.turnOnMarket(sessionInfo.getSymbol());
        tradeGear.registerBaseTradeGearCallBack(tradeGearCallback);
        showMessage(sessionInfo.getSymbol());
    }

    @Override
    public void reset() {
        active = false;
        tradeGear.shutDownMarket();
        tradeGear.removeBaseTradeGearCallBack(tradeGearCallback);
    }

    @Override
    public void updateOrder(Order sessionInfo) {
        this.sessionInfo = sessionInfo;
        if (viewPagerDialog != null) {
            viewPagerDialog.setSessionInfo(this.sessionInfo);
        }
    }

}
