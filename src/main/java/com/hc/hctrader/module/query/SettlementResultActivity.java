/*
 * Shows a settlement statement. The statement arrives as a SettlementData extra and is shown in a
 * bundled HTML page inside a WebView. When the page finishes loading, buildSettlementJson turns
 * the statement and session details into one JSON document and passes it to the page's
 * handleMessage function. The action bar buttons go back, save a full-page screenshot to the media
 * store, or share that image through a chooser. The imageFile field links save and share:
 * saveScreenshot sets it, and the share button reads it so an existing image is not captured a
 * second time.
 */
package com.hc.hctrader.module.query;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.hc.hctrader.BaseActivity;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.module.query.model.AccountSummary;
import com.hc.hctrader.module.query.model.CapitalChange;
import com.hc.hctrader.module.query.model.CreditChange;
import com.hc.hctrader.module.query.model.PositionRecord;
import com.hc.hctrader.module.query.model.SettlementData;
import com.hc.hctrader.module.query.model.TradeRecord;
import com.hc.hctrader.util.TradeTextFormat;
import com.hc.hctrader.util.WebViewUtils;
import com.lk.base.quote.Session;
import com.lk.base.quote.util.TimeUtils;
import com.lk.jgjtrader.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettlementResultActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Read from the session in onCreate; its currency exchange rate map supplies the rate for any
	 * trade or position whose own rate is NaN.
	 */
	private TradeGear tradeGear;

	private WebView webView;
	private SettlementData settlementData;
	/**
	 * Stays null until a screenshot has been saved successfully; after that, the save and share
	 * buttons reuse it.
	 */
	private File imageFile;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Whole-document drawing has to be enabled before any WebView exists, so this comes before
		// setContentView inflates the layout; it lets the screenshot draw the parts of the page
		// that are off screen.
		if (Build.VERSION.SDK_INT >= 21) {
			WebView.enableSlowWholeDocumentDraw();
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_settlement_result);

		tradeGear = (TradeGear) appManager.checkSession(this).getAttribute("com.lk.lktrader.trade_gear");
		settlementData = (SettlementData) getIntent().getParcelableExtra("data");
		// Without data the activity shows a message and closes, and the early return skips
		// initWebView, so no page is loaded.
		if (settlementData == null) {
			appManager.showMessage("结算单数据出错，请稍候再试！");
			finish();
			return;
		}
		initWebView();
	}

	/**
	 * Swaps the standard action bar title for a custom layout whose back, save and share buttons
	 * all route to onClick.
	 */
	@Override
	protected void initPage() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_settlement);

		ImageButton back = (ImageButton) findViewById(R.id.actionbar_settlement_back);
		TextView title_text = (TextView) findViewById(R.id.actionbar_title_text);
		ImageButton save = (ImageButton) findViewById(R.id.actionbar_settlement_save);
		ImageButton share = (ImageButton) findViewById(R.id.actionbar_settlement_share);
		save.setOnClickListener(this);
		share.setOnClickListener(this);
		back.setOnClickListener(this);

		title_text.setText("结算单");
	}

	/**
	 * The share chooser is started with request code 1, and whatever it returns is ignored here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_settlement_back: {
			finish();
		}
			break;
		case R.id.actionbar_settlement_share: {
			// An image that is still on disk is shared directly; otherwise a screenshot is
			// captured first. If that capture fails, imageFile keeps its old value, and shareImage
			// does nothing while it is null.
			if (null != imageFile && imageFile.exists())
				shareImage();
			else {
				saveScreenshot(webView);
				shareImage();
			}
		}
			break;
		case R.id.actionbar_settlement_save: {
			// Saving happens only once per activity; later clicks just report that the image was
			// already saved.
			if (null == imageFile)
				saveScreenshot(webView);
			else
				appManager.showMessage("图片已保存");
		}
			break;
		default:
			break;
		}
	}

	private void shareImage() {
		if (null != imageFile) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"
					+ imageFile.getAbsolutePath()));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(Intent.createChooser(intent, "分享到"),
					1);
		}
	}

	private void initWebView() {
		webView = (WebView) findViewById(R.id.settlement_webview);
		WebSettings settings = webView.getSettings();
		// JavaScript must be enabled because the statement data reaches the page only through a
		// script call.
		settings.setJavaScriptEnabled(true);
		settings.setAppCacheEnabled(true);
		settings.setTextSize(WebSettings.TextSize.SMALLEST);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportZoom(true);// 设置能否缩放
		settings.setBuiltInZoomControls(true);// 出现缩放工具
		settings.setDisplayZoomControls(false);

		// The data is pushed only after the page has finished loading, so that handleMessage is
		// already defined when the script runs.
		webView.setWebViewClient(new WebViewClient() {

			@SuppressLint("NewApi")
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The JSON travels inside a double-quoted JavaScript string, so every double quote
				// becomes a single quote. For example, {"a":"b"} reaches the page as {'a':'b'}.
				// Quotes inside values are changed the same way. Backslashes and apostrophes are
				// escaped so the page still receives a valid single-quoted form.
				String json = buildSettlementJson().replace("\\", "\\\\").replace("'", "\\\\'")
						.replace("\"", "'");
				// The JSON is wrapped in double quotes here, which is why the replacement above
				// leaves no raw double quotes inside it.
				String script = "handleMessage(\"" + json + "\")";
				// evaluateJavascript exists from API 19 on; older versions run the same script
				// through a javascript: URL.
				if (Build.VERSION.SDK_INT >= 19) {
					webView.evaluateJavascript(script, null);
				} else {
					// javascript: URLs are percent-decoded before they run
					webView.loadUrl("javascript:" + script.replace("%", "%25"));
				}
			}
		});

		// Loading the bundled page is what later triggers onPageFinished and the data injection.
		webView.loadUrl("file:///android_asset/settlement.html");
	}

	private void saveScreenshot(WebView webView) {
		Bitmap bitmap = WebViewUtils.captureFullPage(webView);
		// The web view draws its content into the bitmap returned by the full-page capture, which
		// produces the pixels that get saved.
		Canvas canvas = new Canvas(bitmap);
		webView.draw(canvas);
		try {
			// 保存到sdcard
			String imageUri = MediaStore.Images.Media.insertImage(
					getContentResolver(), bitmap, null, null);
			// insertImage returns a content URI string, and the DATA column of that row gives the
			// file path. Any failure here, including a null URI, ends in the catch block below,
			// which reports the error and leaves imageFile unchanged.
			Cursor cursor = managedQuery(Uri.parse(imageUri),
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String filename = cursor.getString(column_index);
			imageFile = new File(filename);
			// Scanning the file makes it visible to the gallery, and the saved message is shown
			// only after the scan completes, not when this method returns.
			MediaScannerConnection.scanFile(this, new String[] { filename },
					null, new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							appManager.showMessage(getResources().getString(R.string.save_picture));
						}
					});
		} catch (Exception e) {
			appManager.showError(getResources().getString(R.string.save_picture_fail), e);
		}
	}

	/**
	 * Builds the page data: top-level header fields, a capital object, per-currency summaries, and
	 * four arrays (capital changes, credit changes, trades, positions), each ending with a totals
	 * row. Any exception is logged and the method returns an empty string, which is then passed to
	 * the page.
	 */
	private String buildSettlementJson() {
		final long tradeDay = settlementData.getTradingDay();
		final String currencyEnglish = settlementData.getAccountSummary().getCurrency();
		final AccountSummary summary = settlementData.getAccountSummary();
		final List<AccountSummary> currentSummarys = settlementData.getCurrencySettlements();
		final List<CapitalChange> capitalChanges = settlementData.getCapitalChanges();
		final List<TradeRecord> trades = settlementData.getSettlementTrades();
		final List<PositionRecord> positions = settlementData.getSettlementPositions();
		String chi = settlementData.getAccountSummary().getCurrency();
		final List<CreditChange> creditChanges = settlementData.getCreditChanges();
		final Session session = appManager.checkSession(this);
		String result = "";
		// Each row splits one timestamp into a date column using format1 and a time column using
		// format2.
		SimpleDateFormat format1 = TradeTextFormat.compactDateFormat();
		SimpleDateFormat format2 = TradeTextFormat.timeFormat();
		float rate;
		try {
			JSONObject jsonObject = new JSONObject();

			String webpage_title = session.getAccount().getRemark();
			// The account remark becomes the page title only when it has at least four characters,
			// so a remark such as "abc" falls back to the string resource.
			if (webpage_title != null && webpage_title.length() >= 4) {
				jsonObject.put("webpage_title", webpage_title);
			} else {
				jsonObject.put("webpage_title", getString(R.string.webpage_title));
			}
			jsonObject.put("client_id", session.getUserId());
			jsonObject.put("client_name", session.getAccount().getContractName());
			jsonObject.put("settlement_date", TradeTextFormat.dotDateFormat().format(
					TimeUtils.toMillis(tradeDay)));
			jsonObject.put("currency_english", currencyEnglish);
			jsonObject.put("currency_chinese", chi);
			JSONObject capital = new JSONObject();
			capital.put("balance_bf", TradeTextFormat.toPlainTwoDecimals(summary.getPreBalance()));
			capital.put("deposit_withdrawal", TradeTextFormat.toPlainTwoDecimals(summary.getDepositWithdraw()));
			capital.put("balance_cf", TradeTextFormat.toPlainTwoDecimals(summary.getBalance()));
			capital.put("realized_pl", TradeTextFormat.toPlainTwoDecimals(summary.getCloseProfit()));
			capital.put("mtm", TradeTextFormat.toPlainTwoDecimals(summary.getPositionProfit()));
			capital.put("commission", TradeTextFormat.toPlainTwoDecimals(summary.getCommission()));
			// For example, a close profit of 500 plus a position profit of 200 minus a commission
			// of 30 gives a total of 670.
			capital.put("total_pl", TradeTextFormat.toPlainTwoDecimals(
					summary.getCloseProfit() + summary.getPositionProfit() - summary.getCommission()));
			capital.put("margin_occupied", TradeTextFormat.toPlainTwoDecimals(summary.getMargin()));
			capital.put("fund_avail", TradeTextFormat.toPlainTwoDecimals(summary.getAvailable()));
			// Risk is margin divided by balance excluding position profit, as a percentage. For
			// example, a margin of 2000 with a balance of 10200 and a position profit of 200 gives
			// 2000 / 10000 * 100 = 20. A zero denominator with a nonzero margin gives infinity and
			// shows "--"; with a zero margin it gives NaN and shows "NaN%".
			rate = (float) (summary.getMargin() / (summary.getBalance() - summary.getPositionProfit()) * 100);
			if (Float.isInfinite(rate)) {
				capital.put("risk_degree", "--");
			} else if (Float.isNaN(rate)) {
				capital.put("risk_degree", "NaN%");
			} else {
				capital.put("risk_degree", TradeTextFormat.toPlainTwoDecimals(rate) + "%");
			}
			capital.put("available_credit", TradeTextFormat.toPlainTwoDecimals(summary.getAvailableCredit()));
			capital.put("total_credit", TradeTextFormat.toPlainTwoDecimals(summary.getTotalCredit()));
			capital.put("in_out_credit", TradeTextFormat.toPlainTwoDecimals(summary.getInOutCredit()));
			jsonObject.put("capital", capital);

			JSONArray currencyJsonArray = new JSONArray();
			// Adds one entry for each currency in the per-currency summaries, in list order.
			for (int i = 0; i < currentSummarys.size(); ++i) {
				AccountSummary data = currentSummarys.get(i);
				JSONObject currencyJson = new JSONObject();
				currencyJson.put("currency", data.getCurrency());
				currencyJson.put("margin", TradeTextFormat.toPlainTwoDecimals(data.getMargin()));
				currencyJson.put("commission", TradeTextFormat.toPlainTwoDecimals(data.getCommission()));
				currencyJson.put("win_by_position", TradeTextFormat.toPlainTwoDecimals(data.getPositionProfit()));
				currencyJson.put("win_by_exit", TradeTextFormat.toPlainTwoDecimals(data.getCloseProfit()));
				currencyJson.put("total_capital", TradeTextFormat.toPlainTwoDecimals(data.getBalance()));
				currencyJsonArray.put(currencyJson);
			}
			jsonObject.put("currency_settlements", currencyJsonArray);

			String transactionName = "";
			JSONArray transactionArray = new JSONArray();
			double sum = 0;
			// Runs one step past the last index, and that final step writes the totals row: a
			// "共N条" count label and the signed sum, with every other column blank. For example,
			// amounts of 1000 and -300 give two rows and then a totals row with "共2条" and 700.
			for (int i = 0; i <= capitalChanges.size(); ++i) {
				JSONObject transactionJson = new JSONObject();
				if (i == capitalChanges.size()) {
					transactionJson.put("date", "共" + i + "条");
					transactionJson.put("amount", TradeTextFormat.toPlainTwoDecimals(sum));
					transactionJson.put("time", "");
					transactionJson.put("sid", "");
					transactionJson.put("direction", "");
					transactionJson.put("currency", "");
					transactionJson.put("tips", "");
				} else {
					transactionJson.put("date", format1.format(TimeUtils.toMillis(capitalChanges.get(i).getDate())));
					transactionJson.put("time", format2.format(TimeUtils.toMillis(capitalChanges.get(i).getDate())));
					transactionJson.put("sid", capitalChanges.get(i).getSid());
					// Zero or positive amounts count as deposits; negative amounts are
					// withdrawals, shown negated so that every row shows a positive amount next to
					// its direction.
					if (capitalChanges.get(i).getAmount() >= 0) {
						transactionName = "入金";
						transactionJson.put("direction", "入金");
						transactionJson.put("amount", TradeTextFormat.toPlainTwoDecimals(capitalChanges.get(i).getAmount()));
						transactionJson.put("currency", summary.getCurrency());
						// The tips text repeats the direction and the positive amount, for example
						// "银期转账自动凭证(出金)" followed by 300.
						transactionJson.put("tips", "银期转账自动凭证(" + transactionName + ")"
								+ TradeTextFormat.toPlainTwoDecimals(capitalChanges.get(i).getAmount()));
					} else {
						transactionName = "出金";
						transactionJson.put("direction", transactionName);
						transactionJson.put("amount", TradeTextFormat.toPlainTwoDecimals(-capitalChanges.get(i).getAmount()));
						transactionJson.put("currency", summary.getCurrency());
						transactionJson.put("tips", "银期转账自动凭证(" + transactionName + ")"
								+ TradeTextFormat.toPlainTwoDecimals(-capitalChanges.get(i).getAmount()));
					}
					sum += capitalChanges.get(i).getAmount();
				}
				transactionArray.put(transactionJson);
			}
			jsonObject.put("capital_changes", transactionArray);

			JSONArray creditArray = new JSONArray();
			// sum is reused, so it must be reset before the credit totals are counted.
			sum = 0;
			for (int i = 0; i <= creditChanges.size(); ++i) {
				JSONObject creditJson = new JSONObject();
				if (i == creditChanges.size()) {
					creditJson.put("date", "共" + i + "条");
					creditJson.put("amount", TradeTextFormat.toPlainTwoDecimals(sum));
					creditJson.put("time", "");
					creditJson.put("sid", "");
					creditJson.put("direction", "");
					creditJson.put("currency", "");
					creditJson.put("tips", "");
				} else {
					creditJson.put("date", format1.format(TimeUtils.toMillis(creditChanges.get(i).getDate())));
					creditJson.put("time", format2.format(TimeUtils.toMillis(creditChanges.get(i).getDate())));
					creditJson.put("sid", creditChanges.get(i).getSid());
					// The same sign rule applies to credit: zero or more is an increase and below
					// zero is a decrease, with the amount shown as a positive number.
					if (creditChanges.get(i).getAmount() >= 0) {
						transactionName = "增加额度";
						creditJson.put("direction", transactionName);
						creditJson.put("amount", TradeTextFormat.toPlainTwoDecimals(creditChanges.get(i).getAmount()));
						creditJson.put("currency", summary.getCurrency());
					} else {
						transactionName = "减少额度";
						creditJson.put("direction", transactionName);
						creditJson.put("amount", TradeTextFormat.toPlainTwoDecimals(-creditChanges.get(i).getAmount()));
						creditJson.put("currency", summary.getCurrency());
					}
					// Tips that are null, or are the literal text "null", are shown blank.
					if (creditChanges.get(i).getTips() != null && !creditChanges.get(i).getTips().equals("null"))
						creditJson.put("tips", creditChanges.get(i).getTips());
					else
						creditJson.put("tips", "");
					sum += creditChanges.get(i).getAmount();
				}
				creditArray.put(creditJson);
			}
			jsonObject.put("credit_changes", creditArray);

			JSONArray tradeJsonArray = new JSONArray();
			double commissionTotal = 0;
			double close_profitTotal = 0;
			long volumeTotal = 0;
			// The trade totals row adds up volume, commission and close profit in each trade's own
			// currency, without applying the exchange rate.
			for (int i = 0; i <= trades.size(); ++i) {
				JSONObject tradeJson = new JSONObject();
				if (i == trades.size()) {
					tradeJson.put("date", "共" + i + "条");
					tradeJson.put("volume", volumeTotal);
					tradeJson.put("commission", TradeTextFormat.toPlainTwoDecimals(commissionTotal));
					tradeJson.put("close_profit", TradeTextFormat.toPlainTwoDecimals(close_profitTotal));
					tradeJson.put("time", "");
					tradeJson.put("trade_no", "");
					tradeJson.put("exchange", "");
					tradeJson.put("instrument_id", "");
					tradeJson.put("direction", "");
					tradeJson.put("type", "");
					tradeJson.put("price", "");
					tradeJson.put("commission_basic", "");
					tradeJson.put("close_profit_basic", "");
					tradeJson.put("rate", "");
				} else {
					TradeRecord data = trades.get(i);
					tradeJson.put("date", format1.format(TimeUtils.toMillis(data.getTradeTime())));
					tradeJson.put("time", format2.format(TimeUtils.toMillis(data.getTradeTime())));
					tradeJson.put("trade_no", data.getTradeNo());
					tradeJson.put("instrument_id", data.getInstrumentId());
					tradeJson.put("exchange", data.getExchange());
					tradeJson.put("direction", data.getDirection());
					tradeJson.put("type", data.getType());
					tradeJson.put("price", TradeTextFormat.toPlainTwoDecimals(data.getPrice()));
					tradeJson.put("volume", data.getVolume());
					tradeJson.put("commission", TradeTextFormat.toPlainTwoDecimals(data.getCommission()));
					tradeJson.put("close_profit", TradeTextFormat.toPlainTwoDecimals(data.getCloseProfit()));

					// a NaN rate falls back to the configured exchange rate of the trade's currency
					double exchangeRate = (String.valueOf(data.getRate()).equals("NaN"))?
							(Double) tradeGear.getCurrencyInfo().getCurrencyExchangeRateMap().get(
									data.getCurrency()) : data.getRate();

					// Base-currency values are the original value times the rate; for example, a
					// commission of 12.5 at a rate of 7.0 gives 87.5. If the rate is NaN and the
					// map has no entry for the currency, unboxing the null fails, and the whole
					// method returns an empty string.
					tradeJson.put("commission_basic", TradeTextFormat.toPlainTwoDecimals(
							data.getCommission() * exchangeRate));
					tradeJson.put("close_profit_basic", TradeTextFormat.toPlainTwoDecimals(
							data.getCloseProfit() * exchangeRate));
					tradeJson.put("rate", exchangeRate);

					// These totals use unconverted amounts, and each volume is cast to long before
					// it is added.
					close_profitTotal = close_profitTotal + data.getCloseProfit();
					commissionTotal = commissionTotal + data.getCommission();
					volumeTotal = volumeTotal + (long) data.getVolume();
				}
				tradeJsonArray.put(tradeJson);
			}
			jsonObject.put("trade", tradeJsonArray);

			JSONArray positionArray = new JSONArray();
			double positionSum = 0;
			double profitSum = 0;
			long positionRecordsSum = 0;
			// Unlike the trade totals, the position totals row adds up margin and profit after the
			// exchange rate has been applied.
			for (int i = 0; i <= positions.size(); ++i) {
				JSONObject positionJson = new JSONObject();
				if (i == positions.size()) {
					positionJson.put("date", "共" + i + "条");
					positionJson.put("volume", positionRecordsSum);
					positionJson.put("margin", TradeTextFormat.toPlainTwoDecimals(positionSum));
					positionJson.put("profit", TradeTextFormat.toPlainTwoDecimals(profitSum));
					positionJson.put("time", "");
					positionJson.put("exchange", "");
					positionJson.put("instrument", "");
					positionJson.put("direction", "");
					positionJson.put("origin_cost", "");
					positionJson.put("cost", "");
					positionJson.put("close_price", "");
					positionJson.put("margin_original", "");
					positionJson.put("profit_original", "");
					positionJson.put("rate", "");
				} else {
					PositionRecord data = positions.get(i);
					positionJson.put("date", format1.format(TimeUtils.toMillis(data.getDate())));
					// The date and time columns come from two separate fields of the record, not
					// from one timestamp.
					positionJson.put("time", format2.format(TimeUtils.toMillis(data.getTime())));
					positionJson.put("exchange", data.getExchange());
					positionJson.put("instrument", data.getInstrument());
					positionJson.put("direction", data.getDirection());
					// A NaN original cost falls back to the current cost.
					if (String.valueOf(data.getOriginCost()).equals("NaN"))
						positionJson.put("origin_cost", TradeTextFormat.toPlainTwoDecimals(data.getCost()));
					else
						positionJson.put("origin_cost", TradeTextFormat.toPlainTwoDecimals(data.getOriginCost()));
					positionJson.put("cost", TradeTextFormat.toPlainTwoDecimals(data.getCost()));
					positionJson.put("close_price", TradeTextFormat.toPlainTwoDecimals(data.getClosePrice()));
					positionJson.put("volume", data.getVolume());

					// Uses the same rate fallback as the trades above, so a currency with no map
					// entry also makes the whole method return an empty string.
					double exchangeRate = (String.valueOf(data.getRate()).equals("NaN"))?
							(Double) tradeGear.getCurrencyInfo().getCurrencyExchangeRateMap().get(
									data.getCurrency()) : data.getRate();

					positionJson.put("margin", TradeTextFormat.toPlainTwoDecimals(
							data.getMargin() * exchangeRate));
					positionJson.put("profit", TradeTextFormat.toPlainTwoDecimals(
							data.getProfit() * exchangeRate));
					positionJson.put("margin_original", TradeTextFormat.toPlainTwoDecimals(data.getMargin()));
					positionJson.put("profit_original", TradeTextFormat.toPlainTwoDecimals(data.getProfit()));
					positionJson.put("rate", exchangeRate);

					// The running sums use the converted margin and profit, which match the
					// converted values shown on each row.
					positionSum = positionSum + data.getMargin() * exchangeRate;
					profitSum = profitSum + data.getProfit() * exchangeRate;
					positionRecordsSum = positionRecordsSum + (long) data.getVolume();
				}
				positionArray.put(positionJson);
			}
			jsonObject.put("position", positionArray);

			result = jsonObject.toString();
		} catch (Exception e) {
			Log.e(getClass().toString(), "创建Html用的JSON出错", e);
		}
		// Returns an empty string if any step above threw an exception.
		return result;
	}
}
