/*
 * Hosts the capital screen: a summary list for the BASE portfolio above four pages (deposit,
 * withdrawal, capital change query and bound bank card management) switched by a radio group. The
 * trade gear is read from the session in onCreate. While resumed, a callback is registered so each
 * capital update rebuilds the summary; onPause removes it, keeping registrations paired. The pages
 * are added once in setupViews and then only hidden and shown, so each keeps its state, with
 * currentFragment tracking the visible one. It works both as a dialog and embedded, choosing the
 * fragment manager to match.
 */
package com.hc.hctrader.module.express;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;

import com.a.a.a.a.b.c;
import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.module.account.adapter.CapitalAdapter;
import com.hc.hctrader.module.trade.item.CodeNameItem;
import com.hc.hctrader.module.trade.model.QuoteItem;
import com.hc.hctrader.module.general.BaseDialogFragment;
import com.hc.hctrader.module.query.QueryCapitalChangeFragment;
import com.lk.a.a.market.Portfolio;
import com.lk.jgjtrader.R;

import java.util.ArrayList;

public class ExpressDialogFragment extends BaseDialogFragment{

    /**
     * Taken from a session attribute in onCreate; the later methods dereference it without a null
     * check.
     */
    private TradeGear tradeGear;
    /**
     * Created once in onCreate; it is registered in onResume and removed in onPause.
     */
    private BaseTradeGear.BaseTradeGearCallback gearCallback;
    /**
     * Created in setupRecyclerView during onCreateView, which comes before onResume calls
     * refreshCapital.
     */
    private CapitalAdapter capitalAdapter;
    private BaseFragment currentFragment;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tradeGear = (TradeGear) app.checkSession(getContext()).getAttribute("com.lk.lktrader.trade_gear");
        gearCallback = new BaseTradeGear.DefaultBaseTradeGearCallBack(){
            @Override
            public void updateCapital() {
                refreshCapital();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup.LayoutParams params;
        // The no-title feature has to be requested before content is set, so it comes before
        // inflation.
        if (getDialog() != null && getDialog().getWindow() != null){
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.fragment_pay, container, false);
        // Changes the host activity's window, not the dialog's: the keyboard starts hidden and the
        // layout pans instead of resizing.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        setupViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on resume because the callback is unregistered while paused, so updates in
        // that time are missed.
        refreshCapital();
        tradeGear.registerBaseTradeGearCallBack(gearCallback);
    }

    private FragmentManager pageManager() {
        // As a dialog, the page container lives in this fragment's own view, so pages go to the
        // child manager; embedded, they go to the activity's manager.
        return getShowsDialog() ? getChildFragmentManager() : getActivity().getSupportFragmentManager();
    }

    @Override
    public int[] getDialogMargins(){
        int[] result = new int[2];
        // The first margin is always 0; only the second scales with the app.
        result[0] = 0;
        // The cast applies to the product. Example: scale 2.75 gives 467.
        result[1] = (int) (app.getScale() * 170);
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        tradeGear.removeBaseTradeGearCallBack(gearCallback);
    }

    private void setupViews(View rootView) {
        setupRecyclerView(rootView);

        final BaseFragment fragmentIn = new CapitalInFragment();
        final BaseFragment fragmentOut = new CapitalOutFragment();
        final BaseFragment fragmentQuery = new QueryCapitalChangeFragment();
        final BaseFragment fragmentBankCard = new BoundBankCardManageFragment();

        // All four pages go into the child fragment manager when shown as a dialog, as the container
        // is in the dialog's view; embedded, into the activity's. Each is hidden, and only the
        // deposit page is shown.
        pageManager().beginTransaction()
                     .add(R.id.layout_fragment_container, fragmentIn)
                     .add(R.id.layout_fragment_container, fragmentOut)
                     .add(R.id.layout_fragment_container, fragmentQuery)
                     .add(R.id.layout_fragment_container, fragmentBankCard)
                     .hide(fragmentIn)
                     .hide(fragmentOut)
                     .hide(fragmentQuery)
                     .hide(fragmentBankCard)
                     .show(fragmentIn)
                     .commit();
        // currentFragment is set first, so the following showFragment call does nothing.
        currentFragment = fragmentIn;
        showFragment(fragmentIn);

        RadioGroup group = (RadioGroup) rootView.findViewById(R.id.express_capital_direction);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.express_capital_entry:
                        showFragment(fragmentIn);
                        break;
                    case R.id.express_capital_out:
                        showFragment(fragmentOut);
                        break;
                    case R.id.express_capital_query:
                        showFragment(fragmentQuery);
                        break;
                    case R.id.express_bank_card_manage:
                        showFragment(fragmentBankCard);
                        break;
                }
            }
        });
        // check fires the listener only if the checked id changes; in either case showFragment
        // ignores a request for the page already shown.
        group.check(R.id.express_capital_entry);
    }

    /**
     * Hide and show are committed in one transaction; asking for the current page does nothing.
     */
    private void showFragment(BaseFragment fragment){
        if (currentFragment != fragment){
            pageManager().beginTransaction().hide(currentFragment).show(fragment).commit();
            currentFragment = fragment;
        }
    }

    private void setupRecyclerView(View rootView){
        RecyclerView recyclerView = (RecyclerView ) rootView.findViewById(R.id.recyclerview_capital);
        capitalAdapter = new CapitalAdapter(new ArrayList<c>());
        recyclerView.setAdapter(capitalAdapter);
        // A single column: view type 0 takes one span and all others take the full span count,
        // which here is also one.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup(){
            @Override
            public int getSpanSize(int position) {
                return capitalAdapter.getItemViewType(position) == 0 ? 1 : layoutManager.getSpanCount();
            }
        });
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Builds one header item titled with the user id and contract name and labelled by base
     * currency; its two sub-items are added only when the BASE portfolio exists.
     */
    private ArrayList<c> buildCapitalItems(){
        ArrayList<c> result = new ArrayList<>();
        String title = app.checkSession(getContext()).getUserId() + "(" + app.checkSession(getContext()).getAccount().getContractName() + ")";
        CodeNameItem codeNameItem = new CodeNameItem(getBaseCurrencyLabel(), title);
        Portfolio portfolio = tradeGear.getCapitalMap().get("BASE");
        if (portfolio != null) {
            //余额
            QuoteItem quoteEquity = new QuoteItem(portfolio.getTotalAmount(), getResources().getString(R.string.lastest_right),
                    portfolio.getTotalCost(), getResources().getString(R.string.available_capital));
            QuoteItem quotePosition = new QuoteItem(portfolio.getPreBalance(), getResources().getString(R.string.credit_limit),
                    portfolio.getNetAssets(), getResources().getString(R.string.available_credit));
            codeNameItem.addSubItem(quoteEquity);
            codeNameItem.addSubItem(quotePosition);
        }
        result.add(codeNameItem);
        return result;
    }

    private String getBaseCurrencyLabel(){
        String label = "";
        String baseCurrency = tradeGear.getCurrencyInfo().getBaseCurrency();
        // Unlisted currency codes give an empty label; a null base currency makes the string
        // switch throw NullPointerException.
        switch (baseCurrency){
            case "CNY":
                label = "(人民币)";
                break;
            case "EUR":
                label = "(欧元)";
                break;
            case "HKD":
                label = "(港币)";
                break;
            case "JPY":
                label = "(日元)";
                break;
            case "USD":
                label = "(美元)";
                break;
        }
        return label;
    }

    private void refreshCapital(){
        // Swaps in a freshly built list each time and then tells the adapter to redraw.
        capitalAdapter.replaceData(buildCapitalItems());
        capitalAdapter.refreshItems();
    }

}
