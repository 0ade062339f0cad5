/*
 * Builds a capital pager from the session trade gear. onCreate makes one CurrencyFragment for each
 * portfolio whose account name is CNY, USD, HKD, EUR or JPY, and keys it by that name.
 * onCreateView hands the list to a pager adapter and adds one indicator dot per page. Selecting a
 * page moves the highlighted dot and sets the flag and name from that page's key. The pages are
 * added through the fragment manager that holds this fragment, so onDestroyView removes them from
 * it again.
 */
package com.hc.hctrader.module.capital;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.module.custom.BasicFragmentPagerAdapter;
import com.lk.a.a.market.Portfolio;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Embedded form of the capital pager. It never passes investor capital, so every page binds
 * session trade data.
 */
public class CapitalFragment extends BaseFragment {

  private ViewPager pager;

  private Map<String, Fragment> fragmentsByKey;

  private List<Fragment> fragments;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The list is rebuilt on each onCreate, and its order is the page order. Both the adapter and
    // the dot row index it by position.
    fragments = new ArrayList<>();
    TradeGear tradeGear = (TradeGear) AppSettings.getInstance().checkSession(getContext())
        .getAttribute("com.lk.lktrader.trade_gear");
    // Maps an account name to its page for lookup by key.
    fragmentsByKey = new HashMap<>();
    // Page order follows this array, and portfolios named otherwise get no page.
    String[] currencies = {"CNY", "USD", "HKD", "EUR", "JPY"};
    for (int i = 0; i < currencies.length; i++) {
      // Each currency scans every portfolio, so five currencies and eight portfolios make forty
      // comparisons.
      for (Portfolio portfolio : tradeGear.getCapitalMap().values()) {
        if (portfolio.getAccountName().equals(currencies[i])) {
          CurrencyFragment fragment = new CurrencyFragment();
          // A shared account name adds two pages but leaves one map entry, the later fragment.
          fragments.add(fragment);
          Bundle bundle = new Bundle();
          bundle.putString("CAPITAL_KEY", portfolio.getAccountName());
          fragment.setArguments(bundle);
          fragmentsByKey.put(portfolio.getAccountName(), fragment);
        }
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View view = inflater.inflate(R.layout.fragment_capital, container, false);
    // The adapter uses the holder's fragment manager, not a child manager, which is why
    // onDestroyView must remove the pages from that same manager.
    BasicFragmentPagerAdapter adapter =
            new BasicFragmentPagerAdapter(getFragmentManager(), fragments);
    pager = (ViewPager) view.findViewById(R.id.capital_pager);
    pager.setAdapter(adapter);
    final ImageView flagImage = (ImageView) view.findViewById(R.id.current_flag);
    final TextView capitalName = (TextView) view.findViewById(R.id.capital_name);
    final LinearLayout indicatorContainer =
            (LinearLayout) view.findViewById(R.id.indicator_container);
    // The scale is truncated before doubling, so 1.5 becomes 1 and gives 2 px padding per side,
    // while 3.0 gives 6 px.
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
    // With no pages there are no dots, so nothing is highlighted.
    if (indicatorContainer.getChildCount() > 0) {
      ((ImageView) indicatorContainer.getChildAt(0))
          .setImageResource(R.drawable.indicator_capital_selected);
    }
    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      // Starts at 0 to match the dot highlighted above, so each selection resets only the
      // previously highlighted dot.
      private int currentPosition = 0;

      @Override
      public void onPageScrollStateChanged(int state) {

      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      // The header is set only here, so until a page is selected it keeps the layout's own flag
      // and name.
      @Override
      public void onPageSelected(int position) {
        ((ImageView) indicatorContainer.getChildAt(currentPosition))
                .setImageResource(R.drawable.indicator_capital_normal);
        ((ImageView) indicatorContainer.getChildAt(position))
                .setImageResource(R.drawable.indicator_capital_selected);
        currentPosition = position;
        // The flag and name come from the page's own key, so they match the page even when some
        // currencies have no page.
        CurrencyFragment currencyFragment = (CurrencyFragment) fragments.get(position);
        // The key is read from CAPITAL_KEY in the page's own onCreate. Only the five names
        // accepted in onCreate can reach this switch, so the default branch leaves the header
        // unchanged.
        switch (currencyFragment.getCapitalKey()) {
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
    // The listener, when present, fires on every view creation, after the pager and dots are in
    // place.
    if (refreshListener != null) {
      refreshListener.onRefresh();
    }
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    try {
      // Same page removal as the dialog, but any exception is discarded without logging.
      FragmentManager fm = getFragmentManager();
      FragmentTransaction t = fm.beginTransaction();
      for (Fragment f: fragments) {
        t.remove(f);
      }
      // Allowing state loss lets the removal commit even after the holder's state has been saved,
      // where a plain commit would throw.
      t.commitAllowingStateLoss();  
    } catch (Exception e) {}
  }

  private RefreshListener refreshListener;

  public interface RefreshListener {
    void onRefresh();
  }
}
