/*
 * Shows capital-change records for a date range picked in two date fields. onConfirm parses both
 * fields and hands them to the presenter, which drives showLoading, showData and hideLoading
 * through View2. The items list is shared with the CapitalLogAdapter and is also what onCancel
 * exports: each record becomes a spreadsheet row, the sheet is saved as CapitalChange.xls, and it
 * is offered through a share chooser. dateFormat must be set in initDatePickers before either date
 * getter runs, since both parse the field text with it.
 */
package com.hc.hctrader.module.query.mvp.capitalChange;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hc.hctrader.base.BaseMvpFragment;
import com.hc.hctrader.model.Excel;
import com.hc.hctrader.module.custom.MaterialProgressImageView;
import com.hc.hctrader.module.general.adapter.CapitalLogAdapter;
import com.hc.hctrader.module.query.ActionCallbacks;
import com.hc.hctrader.module.query.DatePickerListener;
import com.hc.hctrader.util.FileUtils;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.a.a.market.TradeRecord;
import com.lk.base.quote.util.TimeUtils;
import com.lk.jgjtrader.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 *
 * 资金变动记录界面
 *
 */

public class QueryCapitalChangeFragment
        extends BaseMvpFragment<QueryCapitalChangePresenter, QueryCapitalChangeModule>
        implements ActionCallbacks, QueryCapitalChangeContract.View2 {

    private TextView startDateView, endDateView;
    /**
     * Backing list of the adapter. The export in onCancel reads the same list, so an empty list
     * means there is nothing to share.
     */
    private List<TradeRecord> items;

    private CapitalLogAdapter adapter;

    private LinearLayout totalContainer;
    private TextView totalInView, totalOutView;
    private ImageView currencyIcon;

    /**
     * File from the last successful export, set after the share chooser is started.
     */
    private File shareFile;

    private MaterialProgressImageView progressView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_query_capital_change_result, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        ListView listView = (ListView) view.findViewById(R.id.query_expandablelist);
        // The empty-state text is added to the list's parent because ListView only toggles the
        // empty view's visibility, so the view must already be in the layout to appear.
        TextView emptyView = new TextView(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        emptyView.setLayoutParams(params);
        emptyView.setTextColor(getResources().getColor(R.color.text));
        ViewGroup parent = (ViewGroup) listView.getParent();
        parent.addView(emptyView);
        emptyView.setText(getResources().getString(R.string.query_hint));
        emptyView.setGravity(Gravity.CENTER);
        items = new ArrayList<>();
        listView.setEmptyView(emptyView);
        adapter = new CapitalLogAdapter(getActivity(), R.layout.item_query_capital_change_list, items);
        listView.setAdapter(adapter);

        totalContainer = (LinearLayout) view.findViewById(R.id.capital_total_container);
        // The totals row stays hidden when the screen opens.
        totalContainer.setVisibility(View.GONE);
        totalInView = (TextView) view.findViewById(R.id.tv_total_capital_in);
        totalOutView = (TextView) view.findViewById(R.id.tv_total_capital_out);
        currencyIcon = (ImageView) view.findViewById(R.id.img_currency);

        initDatePickers(view);
    }

    /**
     * Format used both to write the default dates and to parse the fields back, so what is shown
     * and what is parsed always match.
     */
    private SimpleDateFormat dateFormat;

    private void initDatePickers(View view) {
        startDateView = (TextView) view.findViewById(R.id.edit_text_start_date);
        endDateView = (TextView) view.findViewById(R.id.edit_text_end_date);

        dateFormat = TradeTextFormat.slashDateFormat();

        startDateView.setText(dateFormat.format(new Date()));
        endDateView.setText(dateFormat.format(new Date()));

        startDateView.setOnClickListener(new DatePickerListener(getActivity(), startDateView));
        endDateView.setOnClickListener(new DatePickerListener(getActivity(), endDateView));

        progressView = (MaterialProgressImageView) view.findViewById(R.id.img_progress);
        progressView.setVisibility(View.GONE);
    }

    /**
     * Parses the start field as shown. It returns null on a ParseException, which the presenter
     * rejects with a message.
     */
    private Date getStartDate() {
        try {
            return dateFormat.parse(startDateView.getText().toString());
        } catch(ParseException e) {
            return null;
        }
    }

    /**
     * Moves the parsed end date to 23:59:59 so records from the whole end day fall in range. With
     * both fields on the same day, the range covers that full day. Returns null on parse failure.
     */
    private Date getEndDate() {
        try {
            Date endDate = dateFormat.parse(endDateView.getText().toString());
            endDate.setHours(23);
            endDate.setMinutes(59);
            endDate.setSeconds(59);
            return endDate;
        } catch(ParseException e) {
            return null;
        }
    }

    @Override
    public void showLoading() {
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showMessage(String msg) {
        app.showMessage(msg);
    }

    @Override
    public void showData(List<TradeRecord> data, double totalIn, double totalOut) {

    }

    @Override
    public void hideLoading() {
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void onConfirm() {
        presenter.query2(getStartDate(), getEndDate());
    }

    @Override
    public void onCancel() {
        // Bound to the activity's share button. The spreadsheet is built and written inside
        // app.execute.
        app.execute(new Runnable() {
            @Override
            public void run() {
                if(items == null || items.size() == 0) {
                    app.showMessage(getString(R.string.no_capital_change_history));
                } else {
                    Excel excel = new Excel();
                    Excel.Sheet sheet = excel.newSheet();
                    // The first row is the header: time, mode, amount, comment.
                    sheet.setTitle(getString(R.string.capital_change_history))
                            .newRow()
                            .add(getString(R.string.time))
                            .add(getString(R.string.mode))
                            .add(getString(R.string.amount))
                            .add(getString(R.string.comment));

                    for(TradeRecord item : items) {
                        // The record time is converted to milliseconds by TimeUtils.toMillis, then
                        // split into a dotted date and a time that are joined with no separator.
                        Date date = new Date(TimeUtils.toMillis(item.getTime()));
                        String day = TradeTextFormat.dotDateFormat().format(date);
                        String time = TradeTextFormat.timeFormat().format(date);

                        // The signed price feeds the mode column through colorizeInOutFlow, while
                        // the amount column holds its absolute value, so a price of -500 is
                        // written as 500.
                        sheet.newRow()
                                .add(day + time)
                                .add(TradeTextFormat.colorizeInOutFlow(item.getPrice()).toString())
                                .add(Math.abs(item.getPrice()))
                                .add(item.getNote());
                    }

                    // A null file means the export failed; the user is told and no share is
                    // started.
                    File file = FileUtils.exportExcel(excel, "CapitalChange.xls");
                    if (file == null) {
                        app.showMessage(getString(R.string.export_failed));
                        return;
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    shareIntent.setType("application/vnd.ms-excel");
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_capital_change_history)));
                    shareFile = file;
                }
            }
        });
    }

}
