/*
 * Shows the base-currency capital figures in a dialog and opens a per-currency detail dialog on
 * request. The figures come from one of two sources. When the arguments carry isTradeMater true,
 * the BASE entry of the passed investorCapitals list is shown through updateFromCapital. Otherwise
 * the BASE entry of the trade gear's capital map is shown through updateBaseCapital. While
 * resumed, the fragment listens both to the trade gear's updateCapital callback and to EventBus
 * RefreshEvents, each of which leads to refreshAll, and both are dropped again in onPause; the
 * detail dialog is created once and receives forwarded refreshes only while visible.
 */
package com.hc.hctrader.module.capital;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.hc.event.RefreshEvent;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.model.Portfolio;
import com.lk.base.quote.Session;
import com.lk.base.quote.util.DoubleUtils;
import com.lk.jgjtrader.R;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 基础货币资金信息弹框
 */
public class BaseCapitalDialogFragment extends DialogFragment implements View.OnClickListener {

    private TextView baseCurrencyText;
    private TextView creditLimitText;
    private TextView availableCreditText;
    private TextView frozenCapitalText;
    private TextView equityText;
    private TextView expendableCapitalText;
    private TextView positionProfitText;
    private TextView commissionText;
    private TextView marginText;
    private TextView settlementProfitText;
    private TextView maintenanceMarginText;
    private TextView unsettledPlText;
    private TextView totalPlText;
    private TextView closeProfitText;
    private TextView forceCloseDiffText;
    private TextView totalProfitText;

    /**
     * Per-currency capital keyed by symbol; only the BASE entry is read here. It is taken from
     * tradeGear in onCreateView and stays null when no trade gear was found.
     */
    private Map<String, com.lk.a.a.market.Portfolio> capitalMap;
    private BaseTradeGear tradeGear;

    /**
     * Registered with tradeGear in onResume and removed in onPause, so capital updates redraw the
     * page only while it is resumed.
     */
    private BaseTradeGear.BaseTradeGearCallback tradeGearCallback;

    /**
     * Created on the first detail click and reused for later clicks.
     */
    private CapitalDialogFragment detailDialog;

    /**
     * When true, bindViews hides the container holding the detail button.
     */
    private boolean hideDetailContainer;
    /**
     * Taken from the isTradeMater argument; it is false when newInstance is used, since that only
     * sets query_user_id.
     */
    private boolean tradeMaster;
    private List<Portfolio> investorCapitals;

    /**
     * Only the user id is put, so the page runs in the map-based mode with tradeGear picked by
     * that id.
     */
    public static BaseCapitalDialogFragment newInstance(int userId) {

        Bundle args = new Bundle();
        args.putInt("query_user_id", userId);
        BaseCapitalDialogFragment fragment = new BaseCapitalDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session session = AppSettings.getInstance().checkSession(getContext());

        if (getArguments() != null) {
            tradeMaster = getArguments().getBoolean("isTradeMater");
            investorCapitals = (List<Portfolio>)getArguments()
                .getSerializable("investorCapitalList");

            // getInt returns 0 when the key is absent. A user other than the logged-in one gets
            // the trade gear registered under its id in the session listeners; the logged-in user
            // gets the session's shared trade gear attribute.
            int userId = getArguments().getInt("query_user_id");
            if (!BaseTradeGear.isLoginUser(userId)) {
                tradeGear = (BaseTradeGear)session.getListeners().get(userId);
            } else {
                tradeGear = (TradeGear)session.getAttribute("com.lk.lktrader.trade_gear");
            }
        } else {
            tradeGear = (TradeGear)session.getAttribute("com.lk.lktrader.trade_gear");
        }

        // Only updateCapital is overridden; every capital update redraws the page and any visible
        // detail dialog.
        tradeGearCallback = new BaseTradeGear.DefaultBaseTradeGearCallBack() {
            @Override
            public void updateCapital() {
                refreshAll();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup contaier, @Nullable Bundle savedInstanceState) {
        // requestFeature only takes effect before the window's content is set, and the dialog's
        // content is set after onCreateView returns.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        View rootView = inflater
            .inflate(R.layout.fragment_dialog_base_capital, contaier, false);

        bindViews(rootView);

        // The map reference is taken once; later refreshes read whatever this map holds at that
        // time.
        if (tradeGear != null) {
            capitalMap = tradeGear.getCapitalMap();
        }

        if (tradeMaster) {
            // In trade-master mode the first BASE entry of investorCapitals is shown; other
            // entries are not used by this page.
            for (Portfolio capital : investorCapitals) {
                if (capital.getSymbol().equals("BASE")) {
                    updateFromCapital(capital);
                    break;
                }
            }
        } else {
            updateBaseCapital();
        }

        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshEvent event) {
        // Runs on the main thread; it registers the trade gear callback again and redraws.
        if (tradeGear != null) {
            tradeGear.registerBaseTradeGearCallBack(tradeGearCallback);
        }
        refreshAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration mirrors the removal in onPause; refreshAll brings the figures up to date on
        // every resume.
        if (tradeGear != null) {
            tradeGear.registerBaseTradeGearCallBack(tradeGearCallback);
        }
        refreshAll();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (tradeGear != null) {
            tradeGear.removeBaseTradeGearCallBack(tradeGearCallback);
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    //更新基础货币名称
    private void updateBaseCurrencyLabel(String currencyCode) {
        // Maps five currency codes to a bracketed Chinese name, e.g. USD becomes (美元); a null code
        // clears the text, and any other code leaves currencyLabel null.
        if (currencyCode == null) {
            baseCurrencyText.setText("");
            return;
        }

        String currencyLabel = null;
        switch (currencyCode) {
            case "CNY":
                currencyLabel = "(人民币)";
                break;
            case "USD":
                currencyLabel = "(美元)";
                break;
            case "HKD":
                currencyLabel = "(港币)";
                break;
            case "EUR":
                currencyLabel = "(欧元)";
                break;
            case "JPY":
                currencyLabel = "(日元)";
                break;
            default:
                break;
        }
        baseCurrencyText.setText(currencyLabel);

    }

    /**
     * Looks up every value field and the detail button; it must run before either update method,
     * since both write into these views.
     */
    private void bindViews(View rootView) {

        baseCurrencyText = (TextView)rootView.findViewById(R.id.tv_base_currency);
        frozenCapitalText = (TextView)rootView.findViewById(R.id.frozen_capital);
        equityText = (TextView)rootView.findViewById(R.id.equity);
        expendableCapitalText = (TextView)rootView.findViewById(R.id.expendable_capital);
        positionProfitText = (TextView)rootView.findViewById(R.id.position_profit);
        closeProfitText = (TextView)rootView.findViewById(R.id.close_profit);
        commissionText = (TextView)rootView.findViewById(R.id.commission);
        totalProfitText = (TextView)rootView.findViewById(R.id.total_profit);
        marginText = (TextView)rootView.findViewById(R.id.margin);
        settlementProfitText = (TextView)rootView.findViewById(R.id.settlement_profit_loss);
        maintenanceMarginText = (TextView)rootView.findViewById(R.id.mntn_mrgn);
        unsettledPlText = (TextView)rootView.findViewById(R.id.un_settled_pl);
        totalPlText = (TextView)rootView.findViewById(R.id.total_pl);
        forceCloseDiffText = (TextView)rootView.findViewById(R.id.force_close_diff);
        creditLimitText = (TextView)rootView.findViewById(R.id.tv_credit_limit);
        availableCreditText = (TextView)rootView.findViewById(R.id.tv_available_credit);

        Button detail = (Button)rootView.findViewById(R.id.btn_capital_detail);
        detail.setOnClickListener(this);

        if (hideDetailContainer) {
            rootView.findViewById(R.id.layout_capital_detail_container).setVisibility(View.GONE);
        }

    }

    //点详情不关闭
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
            case R.id.btn_capital_detail:
                // The instance is kept so later clicks reuse it and the refresh methods can reach
                // it.
                if (detailDialog == null) {
                    detailDialog = new CapitalDialogFragment();
                }

                detailDialog.show(getFragmentManager(), "");

                Bundle bundle = new Bundle();

                // The detail dialog always gets isTradeMater true together with this page's
                // investorCapitals list, whatever mode this page is in.
                bundle.putBoolean("isTradeMater", true);
                bundle.putSerializable("investorCapitalList", (Serializable)investorCapitals);

                detailDialog.setArguments(bundle);

                detailDialog.setRefreshListener(new CapitalDialogFragment.RefreshListener(){

                    @Override
                    public void onRefresh() {
                        // The detail dialog's refresh request is served only in map-based mode; in
                        // trade-master mode nothing is refreshed.
                        if (!tradeMaster) {
                            refreshDetailDialog();
                        }
                    }
                });
                break;
        }
    }

    //刷新弹框
    private void refreshDetailDialog() {
        // Skips the refresh when the dialog was never created or is not showing.
        if (detailDialog != null && detailDialog.isVisible()) {
            detailDialog.refreshAll();
        }
    }

    /**
     * 切换货币时，刷新显示
     *
     * @param symbol 货币简写
     */
    public void updateCurrency(String symbol) {

        //非基础货币且详情弹框可见时，交给详情弹框刷新
        if (!symbol.equals("BASE")) {

            if (detailDialog != null && detailDialog.isVisible()) {
                detailDialog.refreshCurrency(symbol);
                return;
            }

        }

        // Reached for BASE, and for any other symbol when the detail dialog is hidden; e.g. "USD"
        // with the dialog closed still redraws the BASE figures.
        updateBaseCapital();

    }

    /**
     * 非交易主模式下根据capitalMap刷新本页面，再刷新可见的详情弹框
     */
    public void refreshAll() {
        if (!tradeMaster) {
            updateBaseCapital();
        }
        if (detailDialog != null && detailDialog.isVisible()) {
            detailDialog.refreshAll();
        }

    }

    public void updateInvestorCapitals(List<Portfolio> portfolios) {
        // The new list goes only to a visible detail dialog; otherwise the call has no effect.
        if (detailDialog != null && detailDialog.isVisible()) {
            detailDialog.updateInvestorCapitals(portfolios);
        }
    }

    public void updateBaseCapital() {

        // A missing map or missing BASE entry returns without touching the views, so the previous
        // figures stay shown.
        if (capitalMap == null) {
            return;
        }

        com.lk.a.a.market.Portfolio baseCapital = capitalMap.get("BASE");

        if (baseCapital == null) {
            return;
        }

        // Each value is rounded half-up by DoubleUtils before formatting; profit-type fields also
        // hand the raw value to colorizeBySignText along with the formatted text.
        NumberFormat priceFormat = TradeTextFormat.getPriceFormat();

        // Credit limit and available credit are filled only in this mode; this method never sets
        // totalProfitText or the currency label.
        creditLimitText.setText(priceFormat
            .format(DoubleUtils.roundHalfUp(baseCapital.getPreBalance())));
        availableCreditText.setText(priceFormat.format
            (DoubleUtils.roundHalfUp(baseCapital.getNetAssets())));

        frozenCapitalText.setText(priceFormat.format
            (DoubleUtils.roundHalfUp(baseCapital.getOpenProfit())));
        equityText.setText(priceFormat.format
            (DoubleUtils.roundHalfUp(baseCapital.getTotalAmount())));
        expendableCapitalText
            .setText(priceFormat.format(DoubleUtils.roundHalfUp(baseCapital.getTotalCost())));
        positionProfitText.setText(TradeTextFormat.colorizeBySignText(baseCapital.getMargin(),
            priceFormat.format(DoubleUtils.roundHalfUp(baseCapital.getMargin()))));
        closeProfitText.setText(TradeTextFormat.colorizeBySignText(baseCapital.getDeposit(),
            priceFormat.format(DoubleUtils.roundHalfUp(baseCapital.getDeposit()))));
        commissionText
            .setText(priceFormat.format(DoubleUtils.roundHalfUp(baseCapital.getCommission())));
        marginText.setText(priceFormat.format(DoubleUtils.roundHalfUp(baseCapital.getWithdraw())));
        settlementProfitText.setText(TradeTextFormat.colorizeBySignText(baseCapital.getReserve(),
            priceFormat.format(DoubleUtils.roundHalfUp(baseCapital.getReserve()))));
        maintenanceMarginText.setText(priceFormat
            .format(DoubleUtils.roundHalfUp(baseCapital.getPositionMargin())));

        forceCloseDiffText
            .setText(priceFormat.format(DoubleUtils.roundHalfUp(baseCapital.getEquityValue())));

        unsettledPlText.setText(TradeTextFormat.colorizeBySignText(baseCapital.getAvailableFunds(),
            priceFormat.format(DoubleUtils.roundHalfUp(baseCapital.getAvailableFunds()))));
        totalPlText.setText(TradeTextFormat.colorizeBySignText(baseCapital.getAvailableFundsWithInterest(),
            priceFormat.format(DoubleUtils.roundHalfUp(baseCapital.getAvailableFundsWithInterest()))));
    }

    /**
     * 显示投资者资金数据
     *
     * @param capital 页面显示数据
     */
    public void updateFromCapital(Portfolio capital) {

        // A null capital leaves every view as it was.
        if (capital != null) {

            // The currency label is set only for the BASE entry and only when its strategy name is
            // present.
            if (capital.getSymbol().equals("BASE")) {
                if (capital.getStrategyName() != null) {
                    updateBaseCurrencyLabel(capital.getStrategyName());
                }
            }

            NumberFormat priceFormat = TradeTextFormat.getPriceFormat();

            frozenCapitalText
                .setText(priceFormat.format(DoubleUtils.roundHalfUp(capital.getValue())));
            equityText.setText(priceFormat.format
                (DoubleUtils.roundHalfUp(capital.getGrossValue())));
            expendableCapitalText
                .setText(priceFormat.format(DoubleUtils.roundHalfUp(capital.getCost())));
            positionProfitText.setText(TradeTextFormat.colorizeBySignText(capital.getTax(),
                priceFormat.format(DoubleUtils.roundHalfUp(capital.getTax()))));
            closeProfitText.setText(TradeTextFormat.colorizeBySignText(capital.getProfit(),
                priceFormat.format(DoubleUtils.roundHalfUp(capital.getProfit()))));
            commissionText
                .setText(priceFormat.format(DoubleUtils.roundHalfUp(capital.getFee())));

            // Example: tax 120.5, profit 30 and fee 10 give 140.5, which is then passed with its
            // sign to colorizeBySignText.
            double totalProfit = capital.getTax() + capital.getProfit() - capital.getFee();
            totalProfitText.setText(TradeTextFormat.colorizeBySignText(totalProfit,
                priceFormat.format(DoubleUtils.roundHalfUp(totalProfit))));
            marginText
                .setText(priceFormat.format(DoubleUtils.roundHalfUp(capital.getRatio())));

            maintenanceMarginText
                .setText(priceFormat.format(DoubleUtils.roundHalfUp(capital.getTakeProfit())));

            // Shown as gross value minus take-profit, e.g. 10000 - 2500 = 7500.
            forceCloseDiffText.setText(priceFormat
                .format(DoubleUtils.roundHalfUp(capital.getGrossValue() - capital.getTakeProfit())));

            unsettledPlText.setText(TradeTextFormat.colorizeBySignText(capital.getNetValue(),
                priceFormat.format(DoubleUtils.roundHalfUp(capital.getNetValue()))));
            totalPlText.setText(TradeTextFormat.colorizeBySignText(capital.getFinalValue(),
                priceFormat.format(DoubleUtils.roundHalfUp(capital.getFinalValue()))));
        }
    }

    /**
     * Only affects a view created after this call, since bindViews reads the flag once.
     */
    public void setHideDetailContainer(boolean hideDetailContainer) {
        this.hideDetailContainer = hideDetailContainer;
    }
}
