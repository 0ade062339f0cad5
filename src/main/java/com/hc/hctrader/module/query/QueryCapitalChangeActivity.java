/*
 * Lists capital inflows and outflows for a chosen date range and can export them as a spreadsheet
 * to share. onCreate fills the date fields with a default range covering the last seven days and
 * binds capitalList to a ListView. The search action clears that list and validates the dates;
 * then, inside appManager.execute, it asks SessionManager for history, with CapitalChangeCallback
 * receiving the result. The callback appends, sorts and totals the records and shows a
 * base-currency flag. The share action writes capitalList to CapitalChange.xls and sends it
 * through a chooser; the file is deleted when the chooser returns or the activity is destroyed.
 */
package com.hc.hctrader.module.query;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hc.hctrader.BaseActivity;
import com.hc.hctrader.model.Excel;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.module.custom.MaterialProgressImageView;
import com.hc.hctrader.util.FileUtils;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.Response;
import com.lk.quote.market.callback.AbstractProcessingCallback;
import com.lk.a.a.market.TradeRecord;
import com.lk.trade.order.SessionManager;
import com.lk.base.quote.util.RankComparator;
import com.lk.base.quote.util.ResponseParser;
import com.lk.base.quote.util.TimeUtils;
import com.lk.jgjtrader.R;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class QueryCapitalChangeActivity extends BaseActivity implements View.OnClickListener {
    private SimpleDateFormat dateFormat;
    private TextView startDateView;
    private TextView endDateView;
    /**
     * The adapter holds this same list object, so clearing or appending here changes what the list
     * shows once notifyDataSetChanged is called.
     */
    private List<TradeRecord> capitalList;
    private TextView emptyHintView;
    private CapitalChangeAdapter adapter;
    private ImageView currencyImage;
    private MaterialProgressImageView progressView;
    private LinearLayout totalContainer;
    private TextView totalInView;
    private TextView totalOutView;
    /**
     * Holds the exported file from the moment the chooser is started until onActivityResult or
     * onDestroy deletes it and clears the field.
     */
    private File exportFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_capital_change_result);

        initDateViews();
        initListView();
    }

	@Override
	protected void initPage() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_query);
		// These views are looked up after setCustomView so that ids from the custom action bar
		// layout can be found through the activity.
		ImageButton btnBack = (ImageButton)findViewById(R.id.actionbar_settlement_back);
		TextView titleText = (TextView)findViewById(R.id.actionbar_query_title_text);
		ImageButton imageBtn = (ImageButton) findViewById(R.id.actionbar_query_icon_search);
		imageBtn.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		titleText.setText(getResources().getString(R.string.query_capital_change));
	}
    private void initDateViews() {
        startDateView = (TextView) findViewById(R.id.edit_text_start_date);
        endDateView = (TextView) findViewById(R.id.edit_text_end_date);
        dateFormat = TradeTextFormat.slashDateFormat();
        // The default start is 7 * 24 * 3600 * 1000 = 604,800,000 ms before now. That product fits
        // in an int (max 2,147,483,647), so it does not overflow before being subtracted from the
        // long.
        startDateView.setText(dateFormat.format(new Date(System.currentTimeMillis() - 7 * 24 * 3600 * 1000)));
        endDateView.setText(dateFormat.format(new Date()));
        startDateView.setOnClickListener(new DatePickerListener(QueryCapitalChangeActivity.this, startDateView));
        endDateView.setOnClickListener(new DatePickerListener(QueryCapitalChangeActivity.this, endDateView));
        findViewById(R.id.actionbar_query_icon_share).setOnClickListener(this);
    	progressView = (MaterialProgressImageView) findViewById(R.id.img_progress);
    	progressView.setVisibility(View.GONE);
    }

    private void initListView() {
        ListView listView = (ListView) findViewById(R.id.query_list);
        emptyHintView = new TextView(QueryCapitalChangeActivity.this);
        // The hint is attached to the list's parent because ListView.setEmptyView only toggles the
        // visibility of a view that is already in the hierarchy.
        emptyHintView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT));
        emptyHintView.setTextColor(this.getResources().getColor(R.color.text));
        ViewGroup parent = (ViewGroup) listView.getParent();
        parent.addView(emptyHintView);
        emptyHintView.setText(getResources().getString(R.string.query_hint));
        emptyHintView.setGravity(Gravity.CENTER);
        listView.setEmptyView(emptyHintView);
        
        capitalList = new ArrayList<TradeRecord>();
        adapter = new CapitalChangeAdapter(QueryCapitalChangeActivity.this, R.layout.item_query_capital_change_list, capitalList);
        listView.setAdapter(adapter);
        
        totalContainer = (LinearLayout) findViewById(R.id.capital_total_container);
        // The totals row stays hidden until a search returns at least one record.
        totalContainer.setVisibility(View.GONE);
        totalInView = (TextView) findViewById(R.id.tv_total_capital_in);
        totalOutView = (TextView) findViewById(R.id.tv_total_capital_out);
        currencyImage = (ImageView) findViewById(R.id.img_currency);
    }

    private void searchCapitalChange() {
        String startDateStr = startDateView.getText().toString();
        String endDateStr = endDateView.getText().toString();
        
        final Date startDate;
        try {
            startDate = dateFormat.parse(startDateStr);
        } catch (ParseException e) {
            appManager.showMessage(getResources().getString(R.string.query_date_start));
            return;
        }
        final Date endDate;
        try {
            endDate = dateFormat.parse(endDateStr);
            // Moving the end to 23:59:59 makes the chosen end day inclusive, so choosing the same
            // day for both fields still covers that day.
            endDate.setHours(23);
            endDate.setMinutes(59);
            endDate.setSeconds(59);
        } catch (ParseException e) {
            appManager.showMessage(getResources().getString(R.string.query_date_end));
            return;
        }

        // Equal days pass this check, because the end has already been moved to the end of its
        // day.
        if (startDate.after(endDate)) {
            appManager.showMessage(getResources().getString(R.string.query_date_end_before_start));
            return;
        }
        // The spinner is hidden again either in CapitalChangeCallback.processData or in onError.
        progressView.setVisibility(View.VISIBLE);
        appManager.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // An exception thrown while issuing the request is handled by the catch below;
                    // failures reported later go to CapitalChangeCallback.onError.
                    SessionManager.getInstance().requestTradeHistoryLatest(
                            new CapitalChangeCallback(), startDate, endDate);
                } catch (Exception e) {
                    appManager.hideProgress();
                    appManager.showError(getResources().getString(
                            R.string.query_capital_change_error), e);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_settlement_back:
            	finish();
            	break;
            case R.id.actionbar_query_icon_search:
                // processData appends with addAll instead of replacing, so without this clear,
                // repeated searches would stack duplicate rows.
                capitalList.clear();
                adapter.notifyDataSetChanged();
                searchCapitalChange();
                break;
            case R.id.actionbar_query_icon_share:
                appManager.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Export reads the same list that the adapter shows, so it is refused
                        // until a search has loaded records.
                        if (capitalList == null || capitalList.size() == 0) {
                            appManager.showMessage(getString(R.string.no_capital_change_history));
                            return;
                        }

                        Excel excel = new Excel();
                        Excel.Sheet sheet = excel.newSheet();
                        // The header order (time, mode, amount, comment) must match the order of
                        // the add calls for each record below.
                        sheet.setTitle(getString(R.string.capital_change_history))
                                .newRow()
                                .add(getString(R.string.time))
                                .add(getString(R.string.mode))
                                .add(getString(R.string.amount))
                                .add(getString(R.string.comment));

                        for (TradeRecord capital : capitalList) {
                            // Date and time are joined with no separator here, whereas the list
                            // row puts a newline between them. The amount column holds the
                            // absolute value, so a record of -500 exports as 500, and the
                            // direction appears only in the mode text.
                            Date time = new Date(TimeUtils.toMillis(capital.getTime()));
                            String datePart = TradeTextFormat.dotDateFormat().format(time);
                            String timePart = TradeTextFormat.timeFormat().format(time);
                            sheet.newRow()
                                    .add(datePart + timePart)
                                    .add(TradeTextFormat.colorizeInOutFlow(capital.getPrice()).toString())
                                    .add(Math.abs(capital.getPrice()))
                                    .add(capital.getNote());
                        }

                        // A null file means the export failed; a message is shown and no intent is
                        // started.
                        File file = FileUtils.exportExcel(excel, "CapitalChange.xls");
                        if (file == null) {
                            appManager.showMessage(getString(R.string.export_failed));
                            return;
                        }
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        // The chooser uses request code 1, which onActivityResult matches in order
                        // to delete this file.
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                        shareIntent.setType("application/vnd.ms-excel");
                        startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.share_capital_change_history)), 1);
                        exportFile = file;
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The file is deleted for any resultCode, whether the user shared it or cancelled.
        if (requestCode == 1 && exportFile != null) {
            exportFile.delete();
            exportFile = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This covers an activity that is destroyed before the chooser result arrives.
        if (exportFile != null) {
            exportFile.delete();
            exportFile = null;
        }
    }

    /**
     * Renders each TradeRecord into item_query_capital_change_list, keeping the row's four
     * TextViews in a ViewHolder stored as the view tag so recycled rows skip findViewById.
     */
    private class CapitalChangeAdapter extends ArrayAdapter<TradeRecord> {
        int resource;
        /**
         * This is the same list object as the activity's capitalList, passed in through the
         * constructor, so get(position) reads the activity's data.
         */
        List<TradeRecord> capitalList;
        LayoutInflater inflater;

        public CapitalChangeAdapter(Context context, int resource, List<TradeRecord> objects) {
            super(context, resource, objects);
            this.capitalList = objects;
            this.resource = resource;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        class ViewHolder {
            public TextView timeView;
            public TextView deltaView;
            public TextView directionView;
            public TextView commentView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(resource, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.timeView = (TextView) view.findViewById(R.id.create_time);
                holder.deltaView = (TextView) view.findViewById(R.id.capital_delta);
                holder.directionView = (TextView) view.findViewById(R.id.capital_direction);
                holder.commentView = (TextView) view.findViewById(R.id.comment);
                view.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            TradeRecord capital = capitalList.get(position);

            NumberFormat formatter = TradeTextFormat.getPriceFormat();
            Date time = new Date(TimeUtils.toMillis(capital.getTime()));
            String datePart = TradeTextFormat.dotDateFormat().format(time);
            String timePart = TradeTextFormat.timeFormat().format(time);
            holder.timeView.setText(datePart + "\n" + timePart);
            
            double inoutMoney = capital.getPrice();
            holder.directionView.setText(TradeTextFormat.colorizeInOutFlow(inoutMoney));
            // Zero counts as an inflow and gets "+". For example, -1234.5 becomes "-" plus the
            // formatted 1234.5, with the color chosen by the sign of the raw value.
            String signSymbol = inoutMoney >= 0 ? "+" : "-";
			String signedPrice =  signSymbol + formatter.format(Math.abs(inoutMoney));
            holder.deltaView.setText(TradeTextFormat.colorizeBySignText(inoutMoney, signedPrice));
            holder.commentView.setText(capital.getNote());
            return view;
        }
    }

    /**
     * Receives the history response; processData merges the parsed records into capitalList and
     * fills the totals and flag, while onError reports the failure and hides the spinner.
     */
    private class CapitalChangeCallback extends AbstractProcessingCallback {
        public CapitalChangeCallback() {
            super(getResources().getString(R.string.query_capital_change_error));
        }

        @Override
        public void processData(Response response) throws JSONException {
            List<TradeRecord> newList = ResponseParser
                    .parseCapitalDeltas(response.getContent());

            // After the first response, an empty list shows this result text instead of the hint
            // shown before any search.
            emptyHintView.setText(getResources().getString(R.string.query_capital_change_result));

            // The new records are appended and the whole list is then re-sorted with
            // RankComparator before the adapter is told.
            capitalList.addAll(newList);
            progressView.setVisibility(View.GONE);
            Collections.sort(capitalList, new RankComparator());
            adapter.notifyDataSetChanged();
            double totalOut = 0;
            double totalIn = 0;
            // Totals use only newList, so they describe this response alone, and a zero amount
            // counts toward totalIn. For example, amounts +100, -30 and -20 give totalIn 100 and
            // totalOut -50 before formatting.
            for (TradeRecord capital : newList) {
                if (capital.getPrice() >= 0.0) {
                    totalIn += capital.getPrice();
                } else {
                    totalOut += capital.getPrice();
                }
            }

            // An empty response does not hide the container, so it stays visible if an earlier
            // search showed it.
            if (newList.size() > 0) {
                totalContainer.setVisibility(View.VISIBLE);
            }

            totalInView.setText(TradeTextFormat.colorizeBySignText(totalIn, "+" + TradeTextFormat.getPriceFormat().format(Math.abs(totalIn))));
            // totalOut is never positive, so the "-" is written by hand in front of its absolute
            // value.
            totalOutView.setText(TradeTextFormat.colorizeBySignText(totalOut, "-" + TradeTextFormat.getPriceFormat().format(Math.abs(totalOut))));

            // The TradeGear is read from the current connection session under this attribute key
            // to find the account's base currency.
            TradeGear tradeGear = (TradeGear) ConnectionManager.getInstance().getSession()
                    .getAttribute("com.lk.lktrader.trade_gear");
            
            // Only CNY, USD, HKD, EUR and JPY set a flag; any other code leaves whatever image was
            // already there.
            switch (tradeGear.getCurrencyInfo().getBaseCurrency()) {
	            case "CNY":
	                currencyImage.setImageResource(R.drawable.ic_flag_china);
	                break;
	            case "USD":
	                currencyImage.setImageResource(R.drawable.ic_flag_us);
	                break;
	            case "HKD":
	                currencyImage.setImageResource(R.drawable.ic_flag_hk);
	                break;
	            case "EUR":
	                currencyImage.setImageResource(R.drawable.ic_flag_europe);
	                break;
	            case "JPY":
	                currencyImage.setImageResource(R.drawable.ic_flag_japan);
	                break;
            }
        }

		@Override
		public void onError(String userMessage, Exception exception) {
			// The spinner is hidden here because processData, which would otherwise hide it, is
			// not reached.
			appManager.showError(userMessage, exception);
			progressView.setVisibility(View.GONE);		
		}
    }
}
