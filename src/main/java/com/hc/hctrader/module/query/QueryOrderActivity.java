/*
 * Lists the account's orders for a date range, shows traded and untraded totals, and exports the
 * loaded list as a spreadsheet to share. queryOrders parses the two date fields and sends the
 * request in the background through appManager.execute. QueryCallback.processBody appends the
 * parsed orders to the orders list that OrderAdapter also reads, and processSpecial sorts that
 * list, refreshes the adapter and fills the totals. The search button clears the list before
 * querying again, and the share button exports a copy of it. shareFile keeps the exported file
 * until the chooser returns or the activity is destroyed.
 */
package com.hc.hctrader.module.query;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hc.hctrader.BaseActivity;
import com.hc.hctrader.model.Excel;
import com.hc.hctrader.util.FileUtils;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.base.quote.Response;
import com.lk.quote.market.callback.AbstractConditionalCallback;
import com.lk.a.a.market.OrderRequest;
import com.lk.trade.order.SessionManager;
import com.lk.base.quote.util.IdComparator;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.util.ResponseParser;
import com.lk.base.quote.util.TimeUtils;
import com.lk.jgjtrader.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class QueryOrderActivity extends BaseActivity implements
		View.OnClickListener {

	private OrderAdapter adapter;
	/**
	 * The same list instance is handed to OrderAdapter, so changing it and calling
	 * notifyDataSetChanged is enough to update the rows.
	 */
	private List<OrderRequest> orders;
	private SimpleDateFormat dateFormat;
	private TextView startDateView;
	private TextView endDateView;
	private TextView emptyView;
	/**
	 * Set only in initPage, and true only when the intent extra equals 1; initDateViews and
	 * onCreate read it, so they see history mode only if initPage has already run.
	 */
	private boolean showingHistory;

	private TextView tradedVolumeView;
	private TextView untradedVolumeView;
	private LinearLayout totalContainer;
	/**
	 * Holds the most recently exported file; it is deleted and cleared when request code 1
	 * returns, or on destroy.
	 */
	private java.io.File shareFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_order_result);
		initDateViews();
		initListView();
		// In present mode the date row is hidden and the query runs at once, with both fields set
		// to today. In history mode nothing loads until search is tapped.
		if (!showingHistory) {
			((LinearLayout) findViewById(R.id.query_date))
					.setVisibility(View.GONE);
			queryOrders();
		}
	}

	@Override
	protected void initPage() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_query);
		ImageButton back_imgButton = (ImageButton) findViewById(R.id.actionbar_settlement_back);

		TextView title_textView = (TextView) findViewById(R.id.actionbar_query_title_text);

		ImageButton search_imageButton = (ImageButton) findViewById(R.id.actionbar_query_icon_search);

		search_imageButton.setOnClickListener(this);

		back_imgButton.setOnClickListener(this);

		findViewById(R.id.actionbar_query_icon_share).setOnClickListener(this);

		// A missing extra defaults to 0, and any value other than 1 selects present-order mode.
		int status = getIntent().getIntExtra("com.hc.hctrader.module.query.key", 0);
		String title = null;
		if (status == 1) {
			title = getResources().getString(R.string.query_order_history);
			showingHistory = true;
		} else
			title = getResources().getString(R.string.query_order_present);
		title_textView.setText(title);
	}

	private void initDateViews() {
		startDateView = (TextView) findViewById(R.id.edit_text_start_date);
		endDateView = (TextView) findViewById(R.id.edit_text_end_date);

		dateFormat = TradeTextFormat.slashDateFormat();
		// History mode starts the range seven days back: 3600 × 1000 × 24 × 7 = 604,800,000 ms
		// before now.
		if (showingHistory)
			startDateView.setText(dateFormat.format(new Date(System
					.currentTimeMillis() - 3600L * 1000 * 24 * 7)));
		else
			startDateView.setText(dateFormat.format(new Date()));
		endDateView.setText(dateFormat.format(new Date()));
		startDateView.setOnClickListener(new DatePickerListener(this,
				startDateView));
		endDateView.setOnClickListener(new DatePickerListener(this,
				endDateView));
	}

	private void initListView() {
		ListView listView = (ListView) findViewById(R.id.query_list);
		// The empty view is built in code and added to the list's parent, because setEmptyView
		// only toggles the visibility of a view that is already in the hierarchy.
		emptyView = new TextView(this);
		emptyView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		emptyView.setTextColor(getResources().getColor(R.color.text));
		((ViewGroup) listView.getParent()).addView(emptyView);
		// 17 equals Gravity.CENTER (CENTER_HORIZONTAL 1 | CENTER_VERTICAL 16).
		emptyView.setGravity(17);
		emptyView.setVisibility(View.GONE);
		// This prompt is shown before any query; processSpecial replaces it with the result text.
		emptyView.setText("请查询");

		listView.setEmptyView(emptyView);
		orders = new ArrayList<OrderRequest>();
		adapter = new OrderAdapter(this, R.layout.item_query_order_list, orders);
		listView.setAdapter(adapter);

		tradedVolumeView = (TextView) findViewById(R.id.tv_total_traded_volume);
		untradedVolumeView = (TextView) findViewById(R.id.tv_total_untraded_volume);
		totalContainer = (LinearLayout) findViewById(R.id.order_total_container);
		// The totals row stays hidden until a query returns at least one order.
		totalContainer.setVisibility(View.GONE);
	}

	private void queryOrders() {
		String ds = startDateView.getText().toString();
		String de = endDateView.getText().toString();
		final Date startDate, endDate;
		try {
			// A parse failure shows an error and returns before any request or progress dialog
			// starts.
			startDate = dateFormat.parse(ds);
		} catch (ParseException e) {
			appManager.showError(getResources().getString(R.string.query_date_start), e);
			return;
		}
		try {
			endDate = dateFormat.parse(de);
			// The end date is moved to 23:59:59, and the parsed start stays at 00:00:00. So when
			// both fields hold the same day, the range covers that whole day.
			endDate.setHours(23);
			endDate.setMinutes(59);
			endDate.setSeconds(59);
		} catch (ParseException e) {
			appManager.showError(getResources().getString(R.string.query_date_end), e);
			return;
		}
		// A start after the end only shows a message; no progress dialog or request follows.
		if (startDate.after(endDate))
			appManager.showMessage(getResources().getString(R.string.query_date_end_before_start));
		else {
			appManager.showProgress(getResources().getString(R.string.query_process), this);
			// Sending runs off the UI thread. A send that throws hides the progress and reports
			// the error, and results arrive through QueryCallback.
			appManager.execute(new Runnable() {
				@Override
				public void run() {
					try {
						SessionManager.getInstance().requestQuoteByDate(new QueryCallback(), startDate, endDate);
					} catch (Exception e) {
						appManager.hideProgress();
						appManager.showError(getResources().getString(R.string.query_order), e);
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_settlement_back:// 后退按钮
			finish();
			break;
		case R.id.actionbar_query_icon_search:// 搜索
			// The old rows are cleared first, because processBody appends to the list rather than
			// replacing it.
			orders.clear();
			adapter.notifyDataSetChanged();
			queryOrders();
			break;
		case R.id.actionbar_query_icon_share:
			// The copy is taken on the click, so the background export walks a fixed list even if
			// a new search clears or refills orders.
			final List<OrderRequest> snapshot = new ArrayList<OrderRequest>(orders);
			appManager.execute(new Runnable() {

				@Override
				public void run() {
					// With nothing loaded, the export stops with a message and no file is written.
					if (snapshot == null || snapshot.size() == 0) {
						appManager.showMessage(getString(R.string.no_order_history));
						return;
					}
					Excel excel = new Excel();
					Excel.Sheet sheet = excel.newSheet();
					sheet.setTitle(getString(R.string.order_history)).newRow() // 委托历史表头
							.add(getString(R.string.instrument))
							.add(getString(R.string.frozen_capital))
							.add(getString(R.string.entry_time))
							.add(getString(R.string.direction))
							.add(getString(R.string.order_vol))
							.add(getString(R.string.traded_vol))
							.add(getString(R.string.order_price))
							.add(getString(R.string.status));
					// Each row follows the header order: getTradeNo, formatTradeDate,
					// formatSubmitTime, direction, getTimeInForce, getHedgeFlag2, price, status.
					for (OrderRequest order : snapshot) {
						sheet.newRow().add(order.getTradeNo())
								.add(formatTradeDate(order))
								.add(formatSubmitTime(order))
								.add(formatDirection(order).toString())
								.add(order.getTimeInForce())
								.add(order.getHedgeFlag2())
								.add(formatPrice(order))
								.add(formatStatus(order).toString());
					}
					// A null file means the export failed; a message is shown and no share starts.
					File file = FileUtils.exportExcel(excel, "order.xls");
					if (file == null) {
						appManager.showMessage(getString(R.string.export_failed));
						return;
					}
					Intent it = new Intent(Intent.ACTION_SEND);
					it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					it.setType("application/vnd.ms-excel");
					// Request code 1 is what onActivityResult checks before deleting the exported
					// file.
					startActivityForResult(Intent.createChooser(it, getString(R.string.share_order_history)), 1);
					shareFile = file;
				}
			});
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("requestCode", requestCode + "");
		// shareFile is set to null after the delete, so onDestroy does not delete it a second
		// time.
		if (requestCode == 1 && shareFile != null) {
			shareFile.delete();
			shareFile = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (shareFile != null)
			shareFile.delete();
		shareFile = null;
	}

	private class QueryCallback extends AbstractConditionalCallback {

		public QueryCallback() {
			super(getResources().getString(R.string.query_order));
		}

		@Override
		public void processSpecial(Response response) throws JSONException {
			emptyView.setText(getResources().getString(R.string.query_order_result));
			appManager.hideProgress();
			Collections.sort(orders, new IdComparator());
			adapter.notifyDataSetChanged();
			if (orders.size() != 0) {
				totalContainer.setVisibility(View.VISIBLE);
			}
			int tradedVolume = 0;
			int untradedVolume = 0;
			for (OrderRequest order : orders) {
				if (order.getOrderStatus() == 5) {
					tradedVolume++;
				} else {
					untradedVolume++;
				}
			}
			tradedVolumeView.setText(String.valueOf(tradedVolume));
			untradedVolumeView.setText(String.valueOf(untradedVolume));
		}

		@Override
		public void processBody(Response response) throws JSONException {
			// Appends, so several body responses for one query add up in the same list.
			orders.addAll(ResponseParser.parseOrderList(response.getContent()));
		}

		@Override
		public void onError(String message, Exception ex) {
			// Hides the progress after reporting, so a failed query does not leave the dialog
			// open.
			appManager.showError(message, ex);
			appManager.hideProgress();
		}
	}

	private CharSequence formatStatus(OrderRequest order) {
		return TradeTextFormat.orderStatusText(order.getOrderStatus());
	}

	/**
	 * Codes accepted by isGeneralExchangeCode show the direction with no suffix. Otherwise side 1
	 * keeps the direction, and any other side flips the lowest bit with XOR 1 (0 becomes 1) and
	 * appends " / " plus the operation text.
	 */
	private CharSequence formatDirection(OrderRequest order) {
		String code = order.getTradeNo();
		if (InstrumentCache.isGeneralExchangeCode(code)) {
			return TradeTextFormat.colorizeBuyOrSell(order.getDirection(), "");
		}
		if (order.getSide() == 1)
			return TradeTextFormat.colorizeBuyOrSell(order.getDirection(), " / "
					+ TradeTextFormat.operationText(order.getSide()));
		else
			return TradeTextFormat.colorizeBuyOrSell(order.getDirection() ^ 1, " / "
					+ TradeTextFormat.operationText(order.getSide()));
	}

	/**
	 * Formats getVolume with the instrument's precision; both the list and the export place this
	 * value in the frozen-capital column.
	 */
	private String formatTradeDate(OrderRequest order) {
		return TradeTextFormat.getPrecisionFormat(order.getTradeNo()).format(order.getVolume());
	}

	private String formatSubmitTime(OrderRequest order) {
		// TimeUtils turns the order timestamp into milliseconds, which are then formatted with the
		// dot-separated date-time format.
		return TradeTextFormat.dotDateTimeFormat().format(
				new Date(TimeUtils.toMillis(order.getTimestamp())));
	}

	private String formatPrice(OrderRequest order) {
		if (order.getSeqNo() == 6)//市价单
			return "市价";
		else
			return TradeTextFormat.getPrecisionFormat(order.getTradeNo()).format(order.getQuantity());
	}

	/**
	 * Rows are inflated only when no recycled view is offered. Their TextViews are cached in an
	 * OrderViewHolder stored as the view tag, so later binds skip findViewById.
	 */
	private class OrderAdapter extends ArrayAdapter<OrderRequest> {

		private List<OrderRequest> items;
		private LayoutInflater inflater;
		private int layoutResId;

		public OrderAdapter(Context context, int layoutResId,
				List<OrderRequest> list) {
			super(context, layoutResId, list);
			items = list;
			this.layoutResId = layoutResId;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			OrderViewHolder holder;
			if (view == null) {
				// The parent is passed with attachToRoot false, so the row's layout params resolve
				// against the ListView while the ListView adds the row itself.
				view = inflater.inflate(layoutResId, parent, false);
				holder = new OrderViewHolder();
				//0.合约
				holder.instrumentView = (TextView) view.findViewById(R.id.query_order_instrument);
				//1.买卖
				holder.directionView = (TextView) view.findViewById(R.id.query_direction);
				//2.手数
				holder.volumeView = (TextView) view.findViewById(R.id.query_order_volume);
				//3.状态
				holder.statusView = (TextView) view.findViewById(R.id.query_order_status);
				//4.价格
				holder.priceView = (TextView) view.findViewById(R.id.query_order_price);
				//5.时间
				holder.timeView = (TextView) view.findViewById(R.id.query_order_time);
				//6.成交手数
				holder.tradedView = (TextView) view.findViewById(R.id.query_order_traded);
				//7.冻结资金
				holder.capitalView = (TextView) view.findViewById(R.id.query_order_capital);

				view.setTag(holder);
			}
			holder = (OrderViewHolder) view.getTag();
			OrderRequest order = items.get(position);
			// Upper-casing uses Locale.US so the result does not depend on the device locale; a
			// null code leaves the instrument field unchanged.
			if (order.getTradeNo() != null)
				holder.instrumentView
						.setText(order.getTradeNo().toUpperCase(Locale.US));
			holder.directionView.setText(formatDirection(order));
			holder.volumeView.setText(String.valueOf(order.getTimeInForce()));
			holder.statusView.setText(formatStatus(order));
			holder.priceView.setText(formatPrice(order));// 价格
			holder.timeView.setText(formatSubmitTime(order));// 时间
			holder.tradedView.setText(String.valueOf(order.getHedgeFlag2()));//成交手数
			holder.capitalView.setText(formatTradeDate(order));//冻结资金
			return view;
		}
		
		class OrderViewHolder {
			public TextView instrumentView;
			public TextView directionView;
			public TextView volumeView;
			public TextView priceView;
			public TextView statusView;
			public TextView timeView;
			public TextView tradedView;
			public TextView capitalView;
		}
	}
}
