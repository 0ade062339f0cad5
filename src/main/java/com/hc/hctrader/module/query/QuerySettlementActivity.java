/*
 * Shows an account's daily settlement summaries for a chosen date range, opens the detail screen
 * for a tapped day, and exports the loaded days as a spreadsheet to share. A search clears two
 * parallel lists and sends a SettlementQueryTask with the two dates through SessionManager. Its
 * callback refills both lists in the same order, so a row position in the summary list also
 * indexes the matching detail record. The share action builds an Excel sheet from the summaries,
 * writes it to a file and offers it through a send chooser. That file is deleted when the chooser
 * returns or the activity is destroyed.
 */
package com.hc.hctrader.module.query;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.hc.hctrader.BaseActivity;
import com.hc.hctrader.handler.SettlementQueryTask;
import com.hc.hctrader.handler.SettlementQueryTask.SettlementCallback;
import com.hc.hctrader.util.FileUtils;
import com.hc.hctrader.util.FormatUtils;
import com.hc.hctrader.model.Excel;
import com.hc.hctrader.module.custom.MaterialProgressImageView;
import com.hc.hctrader.module.query.model.AccountSummary;
import com.hc.hctrader.module.query.model.SettlementData;
import com.lk.trade.order.SessionManager;
import com.lk.base.quote.util.TimeUtils;
import com.lk.jgjtrader.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QuerySettlementActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Format from FormatUtils used to fill both date views with their initial values.
     */
    private SimpleDateFormat dateFormat;
    private TextView startDateView;
    private TextView endDateView;

    /**
     * Wraps the same list object held in settlementList, so clearing or filling that field changes
     * the rows shown once notifyDataSetChanged is called.
     */
    private SettlementAdapter adapter;
    /**
     * Detail records kept index for index with settlementList; the item click depends on both
     * lists having equal length and order.
     */
    private List<SettlementData> resultList;
    private List<AccountSummary> settlementList;

    private MaterialProgressImageView progressView;
    /**
     * File from the last share; kept so it can be deleted after the chooser returns or when the
     * activity is destroyed.
     */
    private File exportFile;
    /**
     * Starts with a prompt to run a query and is replaced by an empty-result message when a query
     * returns no rows.
     */
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first because both init methods look up views in it.
        setContentView(R.layout.activity_query_settlement);
        initDateViews();
        initList();
    }

    @Override
    protected void initPage() {
        // The action bar buttons are looked up only after setCustomView has inflated the custom
        // layout.
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_query);
        final ImageButton helpBtn = (ImageButton) findViewById(R.id.actionbar_settlement_back);
        final TextView titleView = (TextView) findViewById(R.id.actionbar_query_title_text);
        final ImageButton searchBtn = (ImageButton) findViewById(R.id.actionbar_query_icon_search);
        searchBtn.setOnClickListener(this);
        helpBtn.setOnClickListener(this);
        titleView.setText(getResources().getString(R.string.query_settlement));
        findViewById(R.id.actionbar_query_icon_share).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionbar_query_icon_share:
                appManager.execute(new Runnable() {
                    @Override
                    public void run() {
                        // An empty or null list only shows a message, so no empty file is written
                        // or shared.
                        if (settlementList == null || settlementList.size() == 0) {
                            appManager.showMessage(getString(R.string.no_settlement_history));
                            return;
                        }
                        // The header row has fourteen columns, and each data row below must add
                        // its cells in the same order.
                        final Excel excel = new Excel();
                        final Excel.Sheet sheet = excel.newSheet();
                        sheet.setTitle(getString(R.string.settlement_history))
                                .newRow()
                                .add(getString(R.string.trading_date))
                                .add(getString(R.string.init_capital))
                                .add(getString(R.string.total_capital))
                                .add(getString(R.string.exit_profit))
                                .add("上日结存")
                                .add("当日结存")
                                .add("出入金")
                                .add("平仓盈亏")
                                .add("持仓盯市盈亏")
                                .add(getString(R.string.commision))
                                .add("总盈利")
                                .add("保证金占用")
                                .add("可用资金")
                                .add("风险度");

                        // Some columns repeat earlier values: opening balance appears in columns
                        // two and five, balance in three and six, and close profit in four and
                        // eight.
                        for (int i = 0; i < settlementList.size(); i++) {
                            AccountSummary data = settlementList.get(i);
                            // risk = margin / (balance - position profit), in percent
                            final float risk = (float) (data.getMargin() / (data.getBalance() - data.getPositionProfit()) * 100.0);
                            String riskStr;
                            // In floating-point arithmetic a zero denominator with a nonzero
                            // margin gives infinity, shown as "--", while zero over zero gives
                            // NaN. For example, margin 30000, balance 100000 and position profit
                            // 2000 give 30000 / 98000 * 100, about 30.61%.
                            if (Float.isInfinite(risk)) {
                                riskStr = "--";
                            } else if (Float.isNaN(risk)) {
                                riskStr = "NaN%";
                            } else {
                                riskStr = FormatUtils.formatNumber(risk) + "%";
                            }
                            // The trading day is parsed with TimeUtils and turned into a Date
                            // through its millisecond value, then formatted. The total profit cell
                            // is close profit plus position profit minus commission, so 500 + 200
                            // - 50 = 650. The available funds cell is balance minus position
                            // profit minus margin, so 100000 - 2000 - 30000 = 68000.
                            sheet.newRow()
                                    .add(FormatUtils.getTradingDayFormat().format(new Date(TimeUtils.parseDate(data.getTradingDay()).getTimeInMillis())))
                                    .add(FormatUtils.formatNumber(data.getPreBalance()))
                                    .add(FormatUtils.formatNumber(data.getBalance()))
                                    .add(FormatUtils.formatNumber(data.getCloseProfit()))
                                    .add(FormatUtils.formatNumber(data.getPreBalance()))
                                    .add(FormatUtils.formatNumber(data.getBalance()))
                                    .add(FormatUtils.formatNumber(data.getDepositWithdraw()))
                                    .add(FormatUtils.formatNumber(data.getCloseProfit()))
                                    .add(FormatUtils.formatNumber(data.getPositionProfit()))
                                    .add(FormatUtils.formatNumber(data.getCommission()))
                                    .add(FormatUtils.formatNumber(data.getCloseProfit() + data.getPositionProfit() - data.getCommission()))
                                    .add(FormatUtils.formatNumber(data.getMargin()))
                                    .add(FormatUtils.formatNumber(data.getBalance() - data.getPositionProfit() - data.getMargin()))
                                    .add(riskStr);
                        }
                        // A null return means the export failed, and the share is dropped.
                        final File f = FileUtils.exportExcel(excel, "settlement.xls");
                        if (f == null) {
                            appManager.showMessage(getString(R.string.export_failed));
                            return;
                        }
                        final Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                        intent.setType("application/vnd.ms-excel");
                        // Request code 1 is the value onActivityResult checks before deleting the
                        // exported file.
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.share_settlement_history)), 1);
                        // Stored after the chooser is started, so a share stopped by an earlier
                        // return leaves no file reference behind.
                        exportFile = f;
                    }
                });
                break;
            case R.id.actionbar_query_icon_search:
                // The list is emptied and redrawn before the new query is sent, so rows from the
                // previous range are not left on screen while waiting.
                clearData();
                adapter.notifyDataSetChanged();
                queryData();
                break;
            case R.id.actionbar_settlement_back:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The file is deleted whatever resultCode the chooser returns, once the share flow comes
        // back.
        if (requestCode == 1) {
            if (exportFile != null) {
                exportFile.delete();
                exportFile = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers a chooser that never reports back, so the exported file is still removed.
        if (exportFile != null) {
            exportFile.delete();
            exportFile = null;
        }
    }

    private void initDateViews() {
        startDateView = (TextView) findViewById(R.id.edit_text_start_date);
        endDateView = (TextView) findViewById(R.id.edit_text_end_date);
        dateFormat = FormatUtils.getQueryDateFormat();
        // 86400 * 1000 * 7 is 604,800,000 ms, which still fits in an int, so the start date
        // defaults to exactly seven days before now and the end date to today.
        startDateView.setText(dateFormat.format(new Date(System.currentTimeMillis() - 86400 * 1000 * 7)));
        endDateView.setText(dateFormat.format(new Date()));
        // Each date view gets its own listener instance, which is given that view.
        startDateView.setOnClickListener(new DatePickerListener(this, startDateView));
        endDateView.setOnClickListener(new DatePickerListener(this, endDateView));
        progressView = (MaterialProgressImageView) findViewById(R.id.img_progress);
        // Hidden until queryData shows it for a running query.
        progressView.setVisibility(View.GONE);
    }

    private void initList() {
        final ListView listView = (ListView) findViewById(R.id.query_list);
        emptyView = new TextView(this);
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setTextColor(getResources().getColor(R.color.text));
        ((ViewGroup) listView.getParent()).addView(emptyView);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText("请查询");
        listView.setEmptyView(emptyView);
        resultList = new ArrayList<SettlementData>();
        settlementList = new ArrayList<AccountSummary>();
        // The adapter is built over the settlementList field itself, so the lists must be created
        // before it.
        adapter = new SettlementAdapter(this, R.layout.item_query_settlement_list, settlementList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(QuerySettlementActivity.this, SettlementResultActivity.class);
                // The detail record at the tapped position is cast to Parcelable so it can travel
                // in the intent as the "data" extra.
                intent.putExtra("data", (Parcelable) resultList.get(position));
                startActivity(intent);
            }
        });
    }

    private void queryData() {
        // Slashes are replaced with dashes before the dates are compared and sent. The string
        // comparison orders dates correctly only when the format puts the year first with
        // fixed-width fields.
        final String startTime = startDateView.getText().toString().replace("/", "-");
        final String endTime = endDateView.getText().toString().replace("/", "-");
        if (endTime.compareTo(startTime) < 0) {
            appManager.showMessage(getResources().getString(R.string.query_date_end_before_start));
            return;
        }
        // Shown before the request starts; the success callback, the error callback and the catch
        // block each hide it again.
        progressView.setVisibility(View.VISIBLE);
        appManager.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The task, the "BASE" argument and the two dashed dates are handed to
                    // SessionManager, and the results come back through the SettlementCallback.
                    SessionManager.getInstance().requestQuoteByCode(new SettlementQueryTask(new SettlementCallback() {
                        @Override
                        public void onLoaded(List<SettlementData> results, List<AccountSummary> list) {
                            // The callback replaces any rows already present, so overlapping
                            // queries do not append the same rows twice.
                            clearData();
                            resultList.addAll(results);
                            settlementList.addAll(list);
                            progressView.setVisibility(View.GONE);
                            // The new message only shows when the list is empty, which is exactly
                            // this case.
                            if (settlementList.size() == 0) {
                                emptyView.setText("查询结果为空");
                            }
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onError(String message) {
                            // Rows cleared by the search stay empty on error; only the spinner is
                            // hidden and the message shown.
                            progressView.setVisibility(View.GONE);
                            appManager.showMessage(message);
                        }
                    }), "BASE", startTime, endTime);
                } catch (Exception e) {
                    // An exception raised while sending the request is reported through showError
                    // with the exception attached.
                    progressView.setVisibility(View.GONE);
                    appManager.showError(getResources().getString(R.string.query_capital_change_error), e);
                }
            }
        });
    }

    private void clearData() {
        // Both lists are always cleared together so they stay parallel.
        settlementList.clear();
        resultList.clear();
    }

    private class SettlementAdapter extends ArrayAdapter<AccountSummary> {
        /**
         * The same list instance passed to the super constructor, read directly in getView.
         */
        private List<AccountSummary> settlementDateList;
        private LayoutInflater inflater;
        private int layoutResId;

        public SettlementAdapter(Context context, int layoutResId, List<AccountSummary> settlementDateList) {
            super(context, layoutResId, settlementDateList);
            this.settlementDateList = settlementDateList;
            this.layoutResId = layoutResId;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row layout is inflated only when no recycled view is offered. Its four text views
            // are cached in a ViewHolder stored as the view's tag, so recycled rows skip the
            // findViewById calls.
            if (convertView == null) {
                convertView = inflater.inflate(layoutResId, parent, false);
                holder = new ViewHolder();
                holder.dateText = (TextView) convertView.findViewById(R.id.settlement_trade_day);
                holder.openingCapitalText = (TextView) convertView.findViewById(R.id.settlement_opening_capital);
                holder.totalCapitalText = (TextView) convertView.findViewById(R.id.settlement_total_capital);
                holder.winText = (TextView) convertView.findViewById(R.id.settlement_win_by_exit);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final AccountSummary accountSummary = settlementDateList.get(position);
            final Date accountDate = new Date(TimeUtils.parseDate(accountSummary.getTradingDay()).getTimeInMillis());
            final String dateStr = FormatUtils.getTradingDayFormat().format(accountDate);
            holder.dateText.setText(dateStr);
            holder.openingCapitalText.setText(FormatUtils.formatNumber(accountSummary.getPreBalance()));
            holder.totalCapitalText.setText(FormatUtils.formatNumber(accountSummary.getBalance()));
            // The profit shown uses the same sum as the export's total profit column, but is
            // formatted with formatProfit instead of formatNumber.
            holder.winText.setText(FormatUtils.formatProfit(accountSummary.getCloseProfit() + accountSummary.getPositionProfit() - accountSummary.getCommission()));
            return convertView;
        }

        /**
         * Caches the four text views of one row layout.
         */
        class ViewHolder {

            public TextView dateText;
            public TextView openingCapitalText;
            public TextView totalCapitalText;
            public TextView winText;
        }
    }

}
