/*
 * Shows a dialog that pages through capital figures per currency. onCreate builds one
 * CurrencyFragment for each capital-map portfolio whose account name is in the fixed currency
 * list. When in trade-master mode with an investor list, it also hands each page its matching
 * investor portfolio. onCreateView wires those pages into a ViewPager with one indicator dot each,
 * and swaps the highlighted dot, flag and currency name whenever a page is selected. Callers push
 * fresh data through refreshAll, refreshCurrency and updateInvestorCapitals, which reach pages
 * through the list or the currency-key map built in onCreate.
 */
package com.hc.hctrader.module.capital;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.module.custom.BasicFragmentPagerAdapter;
import com.lk.a.a.market.Portfolio;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CapitalDialogFragment extends DialogFragment {

  private ViewPager pager;

  /**
   * Currency key to page, used by refreshCurrency and updateInvestorCapitals; if two portfolios
   * share an account name both get pages, but this map keeps only the later one.
   */
  private Map<String, Fragment> fragmentsByKey;

  /**
   * Fixed page order; portfolios whose account name is not listed here get no page.
   */
  private String[] currencies;

  /**
   * Pages in pager order, so index i is both pager position i and indicator child i.
   */
  private List<Fragment> fragments;

  private boolean tradeMaster;

  private List<com.lk.model.Portfolio> investorCapitals;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      // Unchecked cast of the "investorCapitalList" argument; it stays null when the caller did
      // not supply it.
      investorCapitals = (List<com.lk.model.Portfolio>) getArguments().get("investorCapitalList");
      tradeMaster = getArguments().getBoolean("isTradeMater");
    }
    fragments = new ArrayList<>();
    // The session must hold a trade gear under this attribute, since getCapitalMap is called on it
    // without a null check.
    TradeGear tradeGear = (TradeGear) AppSettings.getInstance().checkSession(getContext())
        .getAttribute("com.lk.lktrader.trade_gear");
    fragmentsByKey = new HashMap<>();
    currencies = new String[] {"CNY", "USD", "HKD", "EUR", "JPY"};
    // Currencies form the outer loop, so page order follows the array rather than the map's
    // iteration order; a map holding USD and CNY yields pages [CNY, USD].
    for (int i = 0; i < currencies.length; i++) {
      for (Portfolio portfolio : tradeGear.getCapitalMap().values()) {
        if (portfolio.getAccountName().equals(currencies[i])) {
          CurrencyFragment fragment = new CurrencyFragment();
          Bundle bundle = new Bundle();
          bundle.putString("CAPITAL_KEY", portfolio.getAccountName());
          // The flag is set only in this branch, so a trade master without an investor list gets
          // pages that bind trade-gear data instead. When several investor portfolios share the
          // symbol, the last one stored wins.
          if (tradeMaster && investorCapitals != null) {
            for (com.lk.model.Portfolio portfolio1 : investorCapitals) {
              if (portfolio1.getSymbol().equals(portfolio.getAccountName())) {
                bundle.putSerializable("investorCapital", portfolio1);
              }
            }
            bundle.putBoolean("isTradeMater", true);
          }
          fragment.setArguments(bundle);
          fragmentsByKey.put(portfolio.getAccountName(), fragment);
          fragments.add(fragment);
        }
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    View view = inflater.inflate(R.layout.fragment_capital, container, false);
    BasicFragmentPagerAdapter adapter =
            new BasicFragmentPagerAdapter(getChildFragmentManager(), fragments);
    pager = (ViewPager) view.findViewById(R.id.capital_pager);
    pager.setAdapter(adapter);
    final ImageView flagImage = (ImageView) view.findViewById(R.id.current_flag);
    final TextView capitalName = (TextView) view.findViewById(R.id.capital_name);
    final LinearLayout indicatorContainer =
            (LinearLayout) view.findViewById(R.id.indicator_container);
    // The scale is truncated to an int before use; 2.75 becomes 2, giving each dot 4 px padding on
    // both sides.
    int dp1 = (int) AppSettings.getInstance().getScale();
    for (int i = 0; i < fragments.size(); i++) {
      ImageView imageView = new ImageView(getActivity());
      imageView.setImageResource(R.drawable.indicator_capital_normal);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      imageView.setLayoutParams(params);
      imageView.setPadding(2 * dp1, 0, 2 * dp1, 0);
      indicatorContainer.addView(imageView);
    }
    // getChildAt returns null when there are no pages, which is why the first dot is highlighted
    // only after this check.
    ImageView imageView = ((ImageView) indicatorContainer.getChildAt(0));
    if (imageView != null) {
      imageView.setImageResource(R.drawable.indicator_capital_selected);
    }
    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      // Remembers the highlighted dot so that only it needs resetting on the next selection.
      private int currentPosition = 0;

      @Override
      public void onPageScrollStateChanged(int state) {

      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
        ((ImageView) indicatorContainer.getChildAt(currentPosition))
                .setImageResource(R.drawable.indicator_capital_normal);
        ((ImageView) indicatorContainer.getChildAt(position))
                .setImageResource(R.drawable.indicator_capital_selected);
        currentPosition = position;

        // The flag and name change only here, on page selection; a key outside these five cases
        // leaves them as they were.
        switch (fragments.get(position).getArguments().getString("CAPITAL_KEY")) {
          case "CNY":
            flagImage.setImageResource(R.drawable.ic_flag_china);
            capitalName.setText(getResources().getString(R.string.capital_name_china));
            break;
          case "USD":
            flagImage.setImageResource(R.drawable.ic_flag_us);
            capitalName.setText(getResources().getString(R.string.capital_name_us));
            break;
          case "HKD":
            flagImage.setImageResource(R.drawable.ic_flag_hk);
            capitalName.setText(getResources().getString(R.string.capital_name_hk));
            break;
          case "JPY":
            flagImage.setImageResource(R.drawable.ic_flag_japan);
            capitalName.setText(getResources().getString(R.string.capital_name_japan));
            break;
          case "EUR":
            flagImage.setImageResource(R.drawable.ic_flag_europe);
            capitalName.setText(getResources().getString(R.string.capital_name_europe));
            break;
          default:
            break;
        }
      }
    });
    // Fires on every view creation, after the pager exists, so the listener must be set before the
    // dialog is shown to receive it.
    if (refreshListener != null) {
      refreshListener.onRefresh();
    }
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Drops the pages from the child manager; commitAllowingStateLoss avoids an exception if state
    // was already saved, and any other failure is only logged.
    try {
      FragmentManager fm = getChildFragmentManager();
      FragmentTransaction t = fm.beginTransaction();
      for (Fragment f : fragments) {
        t.remove(f);
      }
      t.commitAllowingStateLoss();
    } catch (Exception e) {
      Log.e(getClass().toString(), "Destroy subFragments' view failed: ", e);
    }
  }

  /**
   * Each page re-reads its own currency from the capital map; bindTradeData writes to the page's
   * views directly, so this needs every page view to exist.
   */
  public void refreshAll() {
    for (Fragment fragment : fragments) {
      CurrencyFragment cf = (CurrencyFragment) fragment;
      cf.bindTradeData();
    }
  }

  /**
   * Symbols with no page are skipped, and a page whose view is not yet built ignores the call
   * inside bindInvestorCapital.
   */
  public void updateInvestorCapitals(List<com.lk.model.Portfolio> capitalList) {
    for (com.lk.model.Portfolio capital : capitalList) {
      CurrencyFragment cf = (CurrencyFragment) fragmentsByKey.get(capital.getSymbol());
      if (cf != null) {
        cf.bindInvestorCapital(capital);
      }
    }
  }

  /**
   * Expects a symbol that has a page; any other symbol makes the map lookup return null.
   */
  public void refreshCurrency(String symbol) {
    CurrencyFragment fragment = (CurrencyFragment) fragmentsByKey.get(symbol);
    fragment.bindTradeData();
  }

  public void setRefreshListener(RefreshListener refreshListener) {
    this.refreshListener = refreshListener;
  }

  private RefreshListener refreshListener;

  /**
   * Notified from onCreateView once the pager is set up.
   */
  public interface RefreshListener {

    void onRefresh();
  }
}
