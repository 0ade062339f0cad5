/*
 * Shows trade records, either for the present session or for a chosen date range, with totals for
 * profit or loss, commission and volume, and can export the rows as a spreadsheet to share.
 * initPage reads the intent key to set the title and isHistory. onCreate then builds the date
 * fields and the list, and runs a query at once only in present mode. queryTrades checks the dates
 * and hands a TradeQueryCallback to SessionManager. Its processBody appends parsed records to the
 * shared trades list, which also backs the adapter, and processSpecial sorts them, refreshes the
 * list and computes totals. Money values are multiplied by a per-exchange rate taken from the
 * session's TradeGear.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hc.hctrader.BaseActivity;
import com.hc.hctrader.util.FileUtils;
import com.hc.hctrader.util.TradeTextFormat;
import com.hc.hctrader.model.Excel;
import com.hc.hctrader.model.TradeGear;
import com.lk.quote.market.callback.AbstractConditionalCallback;
import com.lk.a.a.market.MarketQuote;
import com.lk.base.quote.util.ResponseParser;
import com.lk.base.quote.util.TimeUtils;
import com.lk.base.quote.util.OrderComparator;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.ConnectionManager;
import com.lk.trade.order.SessionManager;
import com.lk.base.quote.Response;
import com.lk.jgjtrader.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class QueryTradeActivity extends BaseActivity implements View.OnClickListener{

	private ListView tradeList;
	private TextView emptyView;
	private TextView startDateView;
	private TextView endDateView;
	
	/**
	 * True when the intent key equals 1. It selects the date-ranged history request instead of the
	 * present-only request, and makes the start date default to seven days back.
	 */
	private boolean isHistory;

	private TradeListAdapter adapter;
	/**
	 * Same list instance the adapter wraps, so adding, clearing or sorting it changes the rows
	 * shown once notifyDataSetChanged is called.
	 */
	private List<MarketQuote> trades;
	private SimpleDateFormat dateFormat;
	
	private TextView totalProfitLossView;
	private TextView totalCommissionView;
	private TextView totalVolumeView;
	private LinearLayout totalContainer;
	
	/**
	 * Exported spreadsheet that is still waiting to be deleted. It is removed when the share
	 * chooser returns or when the activity is destroyed, whichever comes first.
	 */
	private File shareFile;
	
	private TradeGear tradeGear;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_trade_result);
		// Read once from the session. getExchangeRate uses it to convert each row's money values.
		tradeGear = (TradeGear) appManager.checkSession(this).getAttribute("com.lk.lktrader.trade_gear");
		initDateViews();
		initListViews();
		
		// isHistory is set only by initPage. In present mode the date row is hidden and the query
		// runs immediately; history mode waits for the search button.
		if (!isHistory) {
			LinearLayout queryDate = (LinearLayout) findViewById(R.id.query_date);
			queryDate.setVisibility(View.GONE);
			
			queryTrades();
		}
	}
	
	@Override
	protected void initPage() {
		ActionBar bar = getActionBar();
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.setCustomView(R.layout.actionbar_query);

		TextView barTitle;
		ImageButton barSearch;
		ImageButton barBack;

		barBack = (ImageButton) findViewById(R.id.actionbar_settlement_back);
		barTitle = (TextView) findViewById(R.id.actionbar_query_title_text);
		barSearch = (ImageButton) findViewById(R.id.actionbar_query_icon_search);
		
		findViewById(R.id.actionbar_query_icon_share).setOnClickListener(this);
		barSearch.setOnClickListener(this);
		barBack.setOnClickListener(this);

		Intent intent = getIntent();
		String tradeTitle;
		
		
		// The default is 0, so a missing key or any value other than 1 gives present mode.
		int key = intent.getIntExtra("com.hc.hctrader.module.query.key", 0);
		if (key == 1) {
			tradeTitle = getResources().getString(R.string.query_trade_history);
			isHistory = true;
		} else {
			tradeTitle = getResources().getString(R.string.query_trade_present);
		}
		barTitle.setText(tradeTitle);
	}
	
	private void initDateViews() {
		startDateView = (TextView) findViewById(R.id.edit_text_start_date);
		endDateView = (TextView) findViewById(R.id.edit_text_end_date);
		dateFormat = TradeTextFormat.slashDateFormat();
		
		// Seven days is 7 * 86,400,000 ms = 604,800,000 ms, which still fits in an int.
		if (isHistory) {
			// Show 7 days of historical data by default.
			startDateView.setText(dateFormat.format(new Date(System.currentTimeMillis() - 86400000 * 7)));
		} else {
			startDateView.setText(dateFormat.format(new Date()));
		}
		endDateView.setText(dateFormat.format(new Date()));
		
		startDateView.setOnClickListener(new DatePickerListener(this, startDateView));
		endDateView.setOnClickListener(new DatePickerListener(this, endDateView));
	}
	
	private void initListViews() {
		tradeList = (ListView) findViewById(R.id.query_list);
		emptyView = new TextView(this);
		emptyView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		emptyView.setTextColor(getResources().getColor(R.color.text));
		
		((ViewGroup) tradeList.getParent()).addView(emptyView);
		
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setText(getResources().getString(R.string.query_hint));
		tradeList.setEmptyView(emptyView);
		trades = new ArrayList<MarketQuote>();
		adapter = new TradeListAdapter(this, R.layout.item_query_trade_list, trades);
		tradeList.setAdapter(adapter);
		
		totalProfitLossView = (TextView) findViewById(R.id.tv_total_profitloss);
		totalCommissionView = (TextView) findViewById(R.id.tv_total_commission);
		totalVolumeView = (TextView) findViewById(R.id.tv_total_volume);
		
		totalContainer = (LinearLayout) findViewById(R.id.trade_total_container);
		// Totals stay hidden until a query returns at least one trade.
		totalContainer.setVisibility(View.GONE);
	}

	private void queryTrades() {
		final Date startDate;
		final Date endDate;
		String startText, endText;
		startText = startDateView.getText().toString();
		endText = endDateView.getText().toString();

		try {
			// A date with no time parses to midnight, so the range starts at 00:00:00 of the start
			// day.
			startDate = dateFormat.parse(startText);
		} catch (ParseException e) {
			appManager.showMessage(getResources().getString(R.string.query_date_start));
			return;
		}

		try {
			Calendar endCal = Calendar.getInstance();
			endCal.setTime(dateFormat.parse(endText));
			// Moving the end to 23:59:59 includes trades made during the end day. Equal start and
			// end dates therefore cover one whole day.
			endCal.set(Calendar.HOUR_OF_DAY, 23);
			endCal.set(Calendar.MINUTE, 59);
			endCal.set(Calendar.SECOND, 59);
			endDate = endCal.getTime();
		} catch (ParseException e) {
			appManager.showMessage(getResources().getString(R.string.query_date_end));
			return;
		}

		// Equal dates pass this check, because 00:00:00 is before 23:59:59 of the same day.
		if (startDate.after(endDate)) {
			appManager.showMessage(getResources().getString(R.string.query_date_end_before_start));
		} else {
			appManager.showProgress(
					getResources().getString(R.string.query_process), this);
			appManager.execute(new Runnable() {
				
				@Override
				public void run() {
					// Only exceptions thrown while sending the request are handled here. Errors
					// reported later arrive through the callback's onError.
					try {
						if (isHistory) {
							SessionManager.getInstance().requestQuoteHistoryLatest(new TradeQueryCallback(), startDate, endDate);
						} else {
							SessionManager.getInstance().requestQuoteLatest(new TradeQueryCallback());
						}
					} catch (Exception e) {
						appManager.hideProgress();
						appManager.showError(
								getResources().getString(R.string.query_trade),
								e);
					}
				}
			});
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_settlement_back:
			finish();
			break;
		case R.id.actionbar_query_icon_search:
			// Old rows must be cleared first, because processBody appends to the list rather than
			// replacing it.
			trades.clear();
			adapter.notifyDataSetChanged();
			totalContainer.setVisibility(View.GONE);
			queryTrades();
			break;
		case R.id.actionbar_query_icon_share:
			// The copy gives the export a fixed set of rows, even if a new search clears trades
			// while the spreadsheet is being built.
			final List<MarketQuote> snapshot = trades == null ? null : new ArrayList<MarketQuote>(trades);
			appManager.execute(new Runnable() {
				
				@Override
				public void run() {
					if (snapshot == null || snapshot.size() == 0) {
						appManager.showMessage(getString(R.string.no_trade_history));
						return;
					}
					
					Excel doc = new Excel();
					Excel.Sheet sheet = doc.newSheet();
					sheet.setTitle(getString(R.string.trade_history))
					.newRow()
					.add(getString(R.string.instrument))
					.add(getString(R.string.offset_gain_loss))
					.add(getString(R.string.commision))
					.add(getString(R.string.direction))
					.add(getString(R.string.mode))
					.add(getString(R.string.traded_vol))
					.add(getString(R.string.trade_price))
					.add(getString(R.string.trade_time));
					for (MarketQuote trade : snapshot) {
						CharSequence mode = "";
						// The mode column is filled only for codes that are not general exchange
						// codes; otherwise it stays an empty string.
						if (!InstrumentCache.isGeneralExchangeCode(trade.getTradingDay())) {
							mode = TradeTextFormat.colorizeInOutFlow(trade.getFlag());
						}
						sheet.newRow()
						.add(trade.getTradingDay())
						.add(formatProfit(trade, getExchangeRate(trade)).toString())
						.add(formatCommission(trade, getExchangeRate(trade)))
						.add(TradeTextFormat.colorizeBuyOrSell(trade.getAskVolume(), "").toString())
						.add(mode.toString())
						.add(trade.getTradingStatus())
						.add(formatPrice(trade))
						.add(formatDate(trade) + formatTime(trade));
					}
					// A null file means the export failed, so a message is shown and nothing is
					// shared.
					File file = FileUtils.exportExcel(doc, "trade.xls");
					if (file == null) {
						appManager.showMessage(getString(R.string.export_failed));
						return;
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					intent.setType("application/vnd.ms-excel");
					// Request code 1 links the chooser's result to onActivityResult, which deletes
					// the file.
					startActivityForResult(Intent.createChooser(intent, getString(R.string.share_trade_history)), 1);
					shareFile = file;
				}
			});
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The file is deleted for any result code, including a cancelled share.
		if (requestCode == 1) {
			if (shareFile != null) {
				shareFile.delete();
				shareFile = null;
			}
		} 
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (shareFile != null) {
			shareFile.delete();
			shareFile = null;
		}
	}
	
	private String formatTime(MarketQuote trade) {
		// Keeps the characters from index 11 on, so it depends on the date part of the dot
		// date-time pattern taking exactly eleven characters, separator included.
		return TradeTextFormat.dotDateTimeFormat().format(new Date(TimeUtils.toMillis(trade.getVolume()))).substring(11);
	}
	

	private String formatDate(MarketQuote trade) {
		return TradeTextFormat.compactDateFormat().format(new Date(TimeUtils.toMillis(trade.getVolume())));
	}

	private String formatPrice(MarketQuote trade) {
		return TradeTextFormat.getPrecisionFormat(trade.getTradingDay()).format(trade.getSettlement());
	}
	
	private String formatCommission(MarketQuote trade, double exchangeRate) {
		// The commission is converted before formatting: for example, 5.0 at a rate of 6.5 gives
		// 32.5.
		return TradeTextFormat.getPriceFormat().format(trade.getLowPrice() * exchangeRate);
	}
	
	private CharSequence formatDirection(MarketQuote trade) {
		if (InstrumentCache.isGeneralExchangeCode(trade.getTradingDay())) {
			return TradeTextFormat.colorizeBuyOrSell(trade.getAskVolume(), "");
		} else {
			return TradeTextFormat.colorizeBuyOrSell(trade.getAskVolume(), " / "
					+ TradeTextFormat.colorizeInOutFlow(trade.getFlag()));
		}
	}
	
	private double getExchangeRate(MarketQuote trade) {
		// The rate is looked up by the trade's exchange, then cast to Double and unboxed to a
		// double.
		return (Double) tradeGear.getCurrencyInfo().getCurrencyExchangeRateMap().get(trade.getExchange());
	}
	
	private CharSequence formatProfit(MarketQuote trade, double exchangeRate) {
		// The colour is chosen from the sign of the raw value, while the text shows the converted
		// value.
		return TradeTextFormat.colorizeBySignText(
				trade.getBidPrice(),
				TradeTextFormat.getPriceFormat().format(
						trade.getBidPrice() * exchangeRate));
	}
	
	/**
	 * Receives the query response. The body parts fill trades, and processSpecial then updates the
	 * screen and the totals.
	 */
	private class TradeQueryCallback extends AbstractConditionalCallback {

		public TradeQueryCallback() {
			super(getResources().getString(R.string.query_trade)
					);
		}

		@Override
		public void processSpecial(Response res) throws JSONException {
			// After the first query the empty text changes from the initial hint to the result
			// message.
			emptyView.setText(getResources().getString(R.string.query_trade_result));
			appManager.hideProgress();
			// Sorting happens only here, after the body has been appended, so the list is redrawn
			// in OrderComparator order.
			Collections.sort(trades, new OrderComparator());
			adapter.notifyDataSetChanged();
			if (trades.size() != 0) {
				totalContainer.setVisibility(View.VISIBLE);
			} else {
				totalContainer.setVisibility(View.GONE);
			}
			double totalCommission = 0;
			double totalProfitLoss = 0;
			int totalVolume = 0;
			// This TradeGear comes from ConnectionManager's session, not from the field read in
			// onCreate.
			TradeGear tradeGear = (TradeGear) ConnectionManager.getInstance().getSession().getAttribute("com.lk.lktrader.trade_gear");
			for (MarketQuote trade : trades) {
				double exchangeRate = (Double) tradeGear.getCurrencyInfo().getCurrencyExchangeRateMap().get(trade.getExchange());
				// Each trade is converted before summing. For example, 100 at rate 1 plus -40 at
				// rate 7 gives 100 + (-280) = -180.
				totalProfitLoss += trade.getBidPrice() * exchangeRate;
				totalCommission += trade.getLowPrice() * exchangeRate;
				// Volume is the sum of getTradingStatus over all rows, kept as an int.
				totalVolume += trade.getTradingStatus();
			}
			totalProfitLossView.setText(TradeTextFormat.colorizeBySignText(totalProfitLoss, TradeTextFormat.getPriceFormat().format(totalProfitLoss)));
			totalCommissionView.setText(TradeTextFormat.getPriceFormat().format(totalCommission));
			totalVolumeView.setText(String.valueOf(totalVolume));
		}

		@Override
		public void processBody(Response res) throws JSONException {
			JSONArray content = new JSONArray(res.getContent());
			// The trade records sit at index 2 of the outer array, and inside that at index 1.
			JSONArray tradeResponse = (JSONArray) content.get(2);
			JSONArray tradeSummary = (JSONArray) tradeResponse.get(1);
			trades.addAll(ResponseParser.parseTradeRecords(tradeSummary));
		}

		@Override
		public void onError(String message, Exception cause) {
			appManager.hideProgress();
			appManager.showError(message, cause);
		}

	}

	/*
	 * Adapter for the trade list, each item is a trade
	 */
	public class TradeListAdapter extends ArrayAdapter<MarketQuote> {

		private int layoutRes;
		private List<MarketQuote> items;
		private LayoutInflater inflater;

		public TradeListAdapter(Context context, int layoutRes, List<MarketQuote> items) {
			super(context, layoutRes, items);
			this.items = items;
			this.layoutRes = layoutRes;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			MarketQuote item;
			double exchangeRate;

			// A new row view is inflated only when there is no recycled one. The holder keeps the
			// child lookups so a reused row skips findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(layoutRes, parent, false);
				holder = new ViewHolder();
				holder.instrument = (TextView) convertView
						.findViewById(R.id.query_trade_instrument);
				holder.closeProfit = (TextView) convertView
						.findViewById(R.id.query_trade_closeProfit);
				holder.direction = (TextView) convertView
						.findViewById(R.id.query_trade_direction);
				holder.commission = (TextView) convertView
						.findViewById(R.id.query_trade_commission);
				holder.volume = (TextView) convertView
						.findViewById(R.id.query_trade_volume);
				holder.price = (TextView) convertView
						.findViewById(R.id.query_trade_price);
				holder.date = (TextView) convertView
						.findViewById(R.id.query_trade_date);
				holder.time = (TextView) convertView
						.findViewById(R.id.query_trade_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// items is the same list as trades, so positions match the current sorted order.
			item = items.get(position);
			// The instrument text is cleared when the trading day value is null.
			if (item.getTradingDay() != null) {
				holder.instrument.setText(item.getTradingDay().toUpperCase(Locale.US));
			} else {
				holder.instrument.setText("");
			}
			exchangeRate = getExchangeRate(item);
			holder.closeProfit.setText(formatProfit(item, exchangeRate));
			// Unlike the export, the direction text here joins buy/sell and in/out flow with " / "
			// for non-general exchange codes.
			holder.direction.setText(formatDirection(item));
			holder.commission.setText(formatCommission(item, exchangeRate));
			holder.volume.setText(String.valueOf(item.getTradingStatus()));
			holder.price.setText(formatPrice(item));
			holder.date.setText(formatDate(item));
			holder.time.setText(formatTime(item));
			return convertView;
		}

		/**
		 * Caches one row's text views, and is stored as the row view's tag.
		 */
		class ViewHolder {
			public TextView instrument;
			public TextView closeProfit;
			public TextView direction;
			public TextView commission;
			public TextView volume;
			public TextView price;
			public TextView date;
			public TextView time;
		}
	}

}
