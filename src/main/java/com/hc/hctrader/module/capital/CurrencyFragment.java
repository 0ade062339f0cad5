/*
 * Displays one currency's capital figures, selected by the CAPITAL_KEY argument, in a set of text
 * views. onCreate reads the capital map from the session's trade gear and the key and mode flags
 * from the arguments. onCreateView inflates either the full or the mini layout and fills it once.
 * Trade-master pages take the investor portfolio passed in; others take the trade-gear portfolio.
 * The owning dialog calls bindTradeData or bindInvestorCapital again to refresh the same views.
 */
package com.hc.hctrader.module.capital;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.a.a.market.Portfolio;
import com.lk.base.quote.util.DoubleUtils;
import com.lk.jgjtrader.R;

import java.text.NumberFormat;
import java.util.Map;

public class CurrencyFragment extends BaseFragment {
  private AppSettings sessionManager;
  /**
   * 仓位盈亏
   */
  private TextView positionProfitView;
  /**
   * 平仓盈亏
   */
  private TextView closeProfitView;
  /**
   * 手续费
   */
  private TextView commissionView;
  /**
   * 资金盈亏
   */
  private TextView totalProfitView;
  /**
   * 资金利润率
   */
  private TextView profitRatioView;
  /**
   * 保证金占比
   */
  private TextView marginView;

  /**
   * 交易额度数据
   */
  private Map<String, Portfolio> capitalMap;

  /**
   * 币种代码，如 CNY、USD、HKD
   */
  private String capitalKey;

  public String getCapitalKey() {
    return capitalKey;
  }

  private com.lk.model.Portfolio investorCapital;

  private boolean tradeMaster;

  private boolean resumed;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    sessionManager = AppSettings.getInstance();
    TradeGear tradeGear = (TradeGear) AppSettings.getInstance().checkSession(getContext())
            .getAttribute("com.lk.lktrader.trade_gear");
    capitalMap = tradeGear.getCapitalMap();
    // Arguments are required here; getArguments() is dereferenced without a check.
    capitalKey = getArguments().getString("CAPITAL_KEY");
    investorCapital = (com.lk.model.Portfolio) getArguments().getSerializable("investorCapital");
    tradeMaster = getArguments().getBoolean("isTradeMater");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View view;
    // getBoolean defaults to false, so a caller that never puts "isMini" gets the full layout.
    if (getArguments().getBoolean("isMini")) {
      view = inflater.inflate(R.layout.fragment_currency_mini, container, false);
    } else {
      view = inflater.inflate(R.layout.fragment_currency, container, false);
    }
    positionProfitView = (TextView) view.findViewById(R.id.position_profit);
    closeProfitView = (TextView) view.findViewById(R.id.close_profit);
    commissionView = (TextView) view.findViewById(R.id.commission);
    totalProfitView = (TextView) view.findViewById(R.id.total_profit);
    profitRatioView = (TextView) view.findViewById(R.id.profit_ratio);
    marginView = (TextView) view.findViewById(R.id.margin);
    // A trade-master page with no investor portfolio stays blank, because bindInvestorCapital
    // returns early on null.
    if (tradeMaster) {
      bindInvestorCapital(investorCapital);
    } else {
      bindTradeData();
    }
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    resumed = true;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  public void bindTradeData() {
    if (capitalMap != null) {
      // Looked up by key on every call; a missing entry or a null map leaves the views unchanged.
      Portfolio portfolio = capitalMap.get(capitalKey);
      if (portfolio != null) {
        NumberFormat format = TradeTextFormat.getPriceFormat();
        positionProfitView.setText(TradeTextFormat
                .colorizeBySignText(portfolio.getMargin(),
                        format.format(DoubleUtils.roundHalfUp(portfolio.getMargin()))));
        closeProfitView.setText(TradeTextFormat.colorizeBySignText(portfolio.getDeposit(),
                format.format(DoubleUtils.roundHalfUp(portfolio.getDeposit()))));
        commissionView.setText(format.format(DoubleUtils.roundHalfUp(portfolio.getCommission())));

        // Margin plus deposit minus commission; 120.5 + (-30) - 5 gives 85.5, coloured by the sign
        // of the unrounded sum.
        double capitalProfit = portfolio.getMargin() + portfolio.getDeposit() - portfolio.getCommission();

        totalProfitView.setText(TradeTextFormat
                .colorizeBySignText(capitalProfit,
                        format.format(DoubleUtils.roundHalfUp(capitalProfit))));

        // The margin view is filled from the portfolio's withdraw value.
        marginView.setText(format.format(DoubleUtils.roundHalfUp(portfolio.getWithdraw())));
      }
    }
  }

  public void bindInvestorCapital(com.lk.model.Portfolio portfolio) {
    // A null text view means the page view is not built yet, so the dialog may call this early
    // without failing.
    if (portfolio == null || positionProfitView == null) {
      return;
    }
    NumberFormat format = TradeTextFormat.getPriceFormat();
    positionProfitView.setText(TradeTextFormat
            .colorizeBySignText(portfolio.getTax(),
                    format.format(DoubleUtils.roundHalfUp(portfolio.getTax()))));
    closeProfitView.setText(TradeTextFormat.colorizeBySignText(portfolio.getProfit(),
            format.format(DoubleUtils.roundHalfUp(portfolio.getProfit()))));
    commissionView.setText(format.format(DoubleUtils.roundHalfUp(portfolio.getFee())));

    // Tax plus profit minus fee; 200 + 50 - 12.5 gives 237.5 for the total view.
    double capitalProfit = portfolio.getTax() + portfolio.getProfit() - portfolio.getFee();

    totalProfitView.setText(TradeTextFormat
            .colorizeBySignText(capitalProfit,
                    format.format(DoubleUtils.roundHalfUp(capitalProfit))));

    // The margin view is filled from the investor portfolio's ratio.
    marginView.setText(format.format(DoubleUtils.roundHalfUp(portfolio.getRatio())));
  }
}
