/*
 * Fragment form of the capital-change query, run for a given user id. newInstance puts the id into
 * the arguments, and onCreate reads it back or falls back to the session's investor id. initViews
 * builds the list, empty hint, totals row and date fields, and the search control calls query.
 * query widens the range to whole days, shows a progress dialog and calls
 * SessionManager.requestTradeHistory with a CapitalQueryHandler. Its callback replaces the adapter
 * contents and fills the totals and currency flag, and the progress is hidden in finally once the
 * request call returns.
 */
package com.hc.hctrader.module.query;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.handler.CapitalQueryHandler;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.module.general.adapter.CapitalLogAdapter;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.base.quote.ConnectionManager;
import com.lk.a.a.market.TradeRecord;
import com.lk.trade.order.SessionManager;
import com.lk.jgjtrader.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class QueryCapitalChangeFragment extends BaseFragment implements View.OnClickListener{
    // header
    private TextView startDateView;
    private TextView endDateView;
    private SimpleDateFormat dateFormat;
    // data
    private CapitalLogAdapter adapter;
    private LinearLayout totalContainer;
    private TextView totalInView;
    private TextView totalOutView;
    private ImageView currencyImage;
    /**
     * Because onCreate treats an argument of 0 the same as a missing one, an id of 0 always falls
     * back to the session investor id.
     */
    private int userId;

    public static QueryCapitalChangeFragment newInstance(int id) {
        Bundle args = new Bundle();
        // The key "query_user_id" must match the one read in onCreate.
        args.putInt("query_user_id", id);

        QueryCapitalChangeFragment fragment = new QueryCapitalChangeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // falls back to the logged-in user when no user id was passed
        userId = getArguments() != null && getArguments().getInt("query_user_id") != 0 ?
                 getArguments().getInt("query_user_id") :
                 app.checkSession(getContext()).getInvestorId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pay_capital_query, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.search:
            query();
            break;
        default:
            break;
        }
    }

    private void initViews(View v) {
        ListView listView = (ListView) v.findViewById(R.id.query_expandablelist);
        TextView emptyHintView = new TextView(getActivity());
        emptyHintView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT));
        emptyHintView.setTextColor(getResources().getColor(R.color.text));
        ViewGroup parent = (ViewGroup) listView.getParent();
        // As in the activity, the hint is added to the list's parent so that setEmptyView can show
        // it while the adapter is empty.
        parent.addView(emptyHintView);
        emptyHintView.setText(getResources().getString(R.string.query_hint));
        emptyHintView.setGravity(Gravity.CENTER);
        listView.setEmptyView(emptyHintView);

        // The adapter starts empty; each query result replaces its contents through clear and
        // addAll.
        adapter = new CapitalLogAdapter(getActivity(),
                R.layout.item_query_capital_change_list,
                new ArrayList<TradeRecord>());
        listView.setAdapter(adapter);
        
        totalContainer = (LinearLayout) v.findViewById(R.id.capital_total_container);
        totalContainer.setVisibility(View.GONE);
        totalInView = (TextView) v.findViewById(R.id.tv_total_capital_in);
        totalOutView = (TextView) v.findViewById(R.id.tv_total_capital_out);
        currencyImage = (ImageView) v.findViewById(R.id.img_currency);

        initDateViews(v);
    }

    private void initDateViews(View v) {
        startDateView = (TextView) v.findViewById(R.id.edit_text_start_date);
        endDateView = (TextView) v.findViewById(R.id.edit_text_end_date);
        dateFormat = TradeTextFormat.slashDateFormat();

        // The default range starts 604,800,000 ms (seven days) before now, a product that fits in
        // an int without overflow.
        startDateView.setText(dateFormat.format(new Date(System.currentTimeMillis() - 7 * 24 * 3600 * 1000)));
        endDateView.setText(dateFormat.format(new Date()));
        startDateView.setOnClickListener(new DatePickerListener(getActivity(), startDateView));
        endDateView.setOnClickListener(new DatePickerListener(getActivity(), endDateView));

        RelativeLayout search = (RelativeLayout) v.findViewById(R.id.search);
        // The search container's id routes its clicks to the R.id.search case in onClick.
        search.setOnClickListener(this);
    }

    private void query() {
        String startDateStr = startDateView.getText().toString();
        String endDateStr = endDateView.getText().toString();
        final Date startDate;
        try {
            Calendar calendar = Calendar.getInstance();
            Date date = dateFormat.parse(startDateStr);
            calendar.setTime(date);
            // The start is forced to 00:00:00 and the end below to 23:59:59, so both chosen days
            // are included; choosing one day for both fields covers that whole day.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            startDate = calendar.getTime();
        } catch (ParseException e) {
            // A parse failure passes the exception to showError, whereas the activity shows only a
            // message.
            app.showError(getResources().getString(R.string.query_date_start), e);
            return;
        }
        final Date endDate;
        try {
            Calendar calendar = Calendar.getInstance();
            Date date = dateFormat.parse(endDateStr);
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            endDate = calendar.getTime();
        } catch (ParseException e) {
            app.showError(getResources().getString(R.string.query_date_end), e);
            return;
        }

        // Equal days pass this check because the end sits at 23:59:59 on the same day.
        if (startDate.after(endDate)) {
            app.showMessage(getResources().getString(R.string.query_date_end_before_start));
            return;
        }
        app.showProgress(getResources().getString(R.string.query_process), getActivity());
        app.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SessionManager.getInstance().requestTradeHistory(
                            new CapitalQueryHandler(new CapitalQueryHandler.Callback() {
                                @Override
                                public void onCapitalList(List<TradeRecord> list,
                                                          double totalIn, double totalOut) {
                                    // Clearing before adding makes each result replace the
                                    // previous one; the totals arrive already computed from
                                    // CapitalQueryHandler.
                                    adapter.clear();
                                    adapter.addAll(list);
                                    adapter.notifyDataSetChanged();

                                    // An empty result leaves the totals row as it was, so a row
                                    // shown by an earlier query stays visible.
                                    if (list.size() > 0) {
                                        totalContainer.setVisibility(View.VISIBLE);
                                    }

                                    totalInView.setText(TradeTextFormat.colorizeBySignText(totalIn, "+" + TradeTextFormat.getPriceFormat().format(Math.abs(totalIn))));
                                    totalOutView.setText(TradeTextFormat.colorizeBySignText(totalOut, "-" + TradeTextFormat.getPriceFormat().format(Math.abs(totalOut))));

                                    TradeGear tradeGear = (TradeGear) ConnectionManager.getInstance().getSession()
                                            .getAttribute("com.lk.lktrader.trade_gear");
                                    
                                    try {
                                        // If the lookup returns null, unboxing it for
                                        // setImageResource throws NullPointerException, as does a
                                        // missing TradeGear or currency info; all of these land in
                                        // the catch below.
                                        currencyImage.setImageResource((Integer) app.getRepeater()
                                                .getFlagMap().get(tradeGear.getCurrencyInfo().getBaseCurrency()));
                                    }catch(NullPointerException e) {
                                    	// Only the flag update is skipped; the list and totals set
                                    	// above stay on screen.
                                    	app.showMessage("货币信息获取异常，请检查你的应用是否已经升级到最新版本！");
                                    }
                                }

                                @Override
                                public void onError(String msg) {
                                    // A handler error shows its message and leaves the adapter and
                                    // totals from the previous query unchanged.
                                    app.showMessage(msg);
                                }
                            }),
                            startDate,
                            endDate,
                            userId);
                } catch (IOException e) {
                    // An IOException is logged and shown to the user. Inside the Runnable,
                    // getClass() names the anonymous class.
                    Log.e(this.getClass().toString(), "查询出入金出错：", e);
                    app.showMessage("查询出入金出错：" + e.getMessage());
                } finally {
                    // The progress is hidden on every way out of the request call, including the
                    // IOException branch and any unchecked exception.
                    app.hideProgress();
                }
            }
        });
    }
}
