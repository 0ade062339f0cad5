/*
 * Shows an instrument detail web page and lets the user save a screenshot of it to the gallery or
 * share it. show2 packs the instrument code and last price into the arguments. initWebView sets up
 * the WebView and loads the URL built by buildDetailUrl, which appends margin and commission
 * figures worked out with the session exchange rate. The page title decides whether the content or
 * the failure layout is shown, and tapping the failure layout reloads the page. saveScreenshot
 * records the saved file in screenshotFile, which the share and save buttons check so the same
 * page is not saved twice.
 */
package com.hc.hctrader.module.market;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.module.custom.MaterialProgressImageView;
import com.hc.hctrader.module.general.BaseDialogFragment;
import com.hc.hctrader.util.Rc4Cipher;
import com.hc.hctrader.util.TradeTextFormat;
import com.hc.hctrader.util.WebViewUtils;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.IndicatorSeries;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.jgjtrader.R;

import java.io.File;
import java.text.NumberFormat;
import java.util.Map;

/**
 * 品种详情 - WebView
 * 图片保存
 */
public class InstrumentDetailDialogFragment extends BaseDialogFragment implements View.OnClickListener {
	private AppSettings tradeManager;
	private WebView webView;
	private LinearLayout failLayout;
	/**
	 * Stays null until a save succeeds; the share button uses it to build its attachment URI.
	 */
	private File screenshotFile;
	private MaterialProgressImageView progressView;

	public InstrumentDetailDialogFragment() {
		// Fetched in the constructor so that every method, getDialogMargins included, can use it.
		tradeManager = AppSettings.getInstance();
	}

	/**
	 * @param fm
	 * @param code
	 * @param price 最新价
	 */
	public static void show2(FragmentManager fm, String code, double price) {
		InstrumentDetailDialogFragment dialog = new InstrumentDetailDialogFragment();
		Bundle args = new Bundle();
		args.putString("instrument_code", code);
		args.putDouble("last_price", price);
		dialog.setArguments(args);
		dialog.show(fm, "");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		if (getDialog() != null) {
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		View view = inflater.inflate(R.layout.dialog_instrument_detail, container, false);
		initWebView(view);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public int[] getDialogMargins() {
		// The scale is multiplied before it is truncated: 2.75 gives 550.
		return new int[]{0, (int) (tradeManager.getScale() * 200)};
	}

	private void initWebView(View view) {
		webView = (WebView) view.findViewById(R.id.webview);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Only a page with this exact title counts as loaded; any other title brings up
				// the failure layout. Either way the progress spinner shown in onPageStarted is
				// hidden.
				if ("品种信息".equals(title)) {
					showWebContent();
				} else {
					showFailure();
				}

			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				showProgress();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				showFailure();
			}
		});
		// buildDetailUrl returns null when the arguments, the instrument code or the margin data
		// are missing.
		webView.loadUrl(buildDetailUrl());

		ImageButton btnShare = (ImageButton) view.findViewById(R.id.btn_share);
		ImageButton btnSave = (ImageButton) view.findViewById(R.id.btn_save);
		btnShare.setOnClickListener(this);
		btnSave.setOnClickListener(this);

		failLayout = (LinearLayout) view.findViewById(R.id.layout_instrument_detail_fail);
		failLayout.setOnClickListener(this);

		progressView = (MaterialProgressImageView) view.findViewById(R.id.img_progress);
		progressView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_share:
				// 分享
				if (screenshotFile == null || !screenshotFile.exists()) {
					saveScreenshot();
				}
				shareScreenshot();
				break;
			case R.id.btn_save:
				if (screenshotFile != null && screenshotFile.exists()) {
					tradeManager.showMessage("截图已经保存到相册，无需重复保存！");
				} else {
					saveScreenshot();
				}
				break;
			case R.id.layout_instrument_detail_fail:
				webView.loadUrl(buildDetailUrl());
				break;
		}
	}

	/**
	 * 截图并保存到相册
	 */
	public void saveScreenshot() {
		// The WebView is drawn into the bitmap returned by captureFullPage.
		Bitmap bitmap = WebViewUtils.captureFullPage(webView);
		Canvas canvas = new Canvas(bitmap);
		webView.draw(canvas);

		try {
			ContentResolver resolver = AppSettings.getInstance().getContext().getContentResolver();
			// 系统方法保存图片至相册
			final Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(resolver, bitmap, null, null));
			String[] projection = {MediaStore.Images.Media.DATA};
			Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String path = cursor.getString(columnIndex);
			screenshotFile = new File(path);
			MediaScannerConnection.scanFile(getActivity(),
					new String[]{path}, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							tradeManager.showMessage(getResources().getString(R.string.save_picture));
						}
					});
		} catch (Exception e) {
			tradeManager.showError(getResources().getString(R.string.save_picture_fail), e);
		}
	}

	private void shareScreenshot() {
		if (screenshotFile == null) return;

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		Uri uri = Uri.parse("file://" + screenshotFile.getAbsolutePath());
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, "分享到"));
	}

	private void showProgress() {
		progressView.setVisibility(View.VISIBLE);
	}

	private void showWebContent() {
		tradeManager.hideProgress();
		failLayout.setVisibility(View.GONE);
		progressView.setVisibility(View.GONE);
	}

	private void showFailure() {
		tradeManager.hideProgress();
		failLayout.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.GONE);
	}

	/**
	 * Returns null when there are no arguments, no instrument code, or no margin series for the
	 * product code followed by "1". Every margin array is indexed by delivery month minus 1; for
	 * example, month 3 reads index 2. The four high/open, close/low, amount/volume and
	 * upperBand/average pairs fill the four margin parameters, each as a fixed part and a dynamic
	 * part.
	 */
	private String buildDetailUrl() {
		if (getArguments() == null) return null;
		String instrumentCode = getArguments().getString("instrument_code");
		if (instrumentCode == null) return null;
		double lastPrice = getArguments().getDouble("last_price");

		Instrument instrument = InstrumentCache.getInstrumentByCode(instrumentCode);
		Map<String, IndicatorSeries> marginMap = (Map<String, IndicatorSeries>) tradeManager.checkSession(getContext()).getAttribute("com.lk.lktrader.margin_map");
		// 保证金
		IndicatorSeries margin = marginMap.get(instrument.getProductCode() + "1");
		if (margin == null) {
			tradeManager.showMessage("保证金获取异常，请重新登录后再试!");
			return null;
		}

		StringBuilder builder = new StringBuilder();
		String detailUrl = tradeManager.getSocialUrl();
		// The base URL from settings is decrypted before the path resource and the product code
		// are appended.
		builder.append(Rc4Cipher.decrypt(detailUrl))
				.append(getResources().getString(R.string.com_lk_lktrader_instrument_detail_url))
				.append(instrument.getProductCode())
				.append("&init_margin=").append(formatMargin(instrument, lastPrice, margin.getHigh()[instrument.getDeliveryMonth() - 1], margin.getOpen()[instrument.getDeliveryMonth() - 1]))
				.append("&init_mtns_margin=").append(formatMargin(instrument, lastPrice, margin.getClose()[instrument.getDeliveryMonth() - 1], margin.getLow()[instrument.getDeliveryMonth() - 1]))
				.append("&overnight_margin=").append(formatMargin(instrument, lastPrice, margin.getAmount()[instrument.getDeliveryMonth() - 1], margin.getVolume()[instrument.getDeliveryMonth() - 1]))
				.append("&overnight_mtns_margin=").append(formatMargin(instrument, lastPrice, margin.getUpperBand()[instrument.getDeliveryMonth() - 1], margin.getAverage()[instrument.getDeliveryMonth() - 1]))
				.append("&exchange_commission=");
		// The commission arguments are (openClose, orderType). General-exchange contracts show
		// only the open fee. SHFE shows open (1,2), close-today (2,2) and close-yesterday (2,1).
		// Other exchanges show open (1,2) and close (2,2).
		if (InstrumentCache.isGeneralExchangeCode(instrumentCode)) {
			builder.append(formatGearMargin(instrument, lastPrice, 1, 2));
		} else {
			if ("SHFE".equals(instrument.getExchangeId())) { // 上期所
				builder.append(formatGearMargin(instrument, lastPrice, 1, 2))
						.append("(开仓)  ").append(formatGearMargin(instrument, lastPrice, 2, 2))
						.append("(平今)  ").append(formatGearMargin(instrument, lastPrice, 2, 1))
						.append("(平昨)  ");
			} else {// 其他
				builder.append(formatGearMargin(instrument, lastPrice, 1, 2))
						.append("(开仓)  ").append(formatGearMargin(instrument, lastPrice, 2, 2))
						.append("(平仓)  ");
			}
		}
		return builder.toString();
	}

	/**
	 * 组装保证金信息
	 */
	private String formatMargin(Instrument instrument, double lastPrice, double fixedMargin, double dynamicMargin) {
		NumberFormat format = TradeTextFormat.getPriceFormat();
		TradeGear tg = (TradeGear) tradeManager.checkSession(getContext()).getAttribute("com.lk.lktrader.trade_gear");
		// The exchange rate is looked up by the instrument's currency in the session trade gear.
		double exchangeRate = (double) tg.getCurrencyInfo().getCurrencyExchangeRateMap().get(instrument.getCurrency());

		if (fixedMargin == 0 && dynamicMargin == 0) {
			// Returned when both the fixed and the dynamic part are zero.
			return "当前合约未设置保证金";
		} else {
			// (定额保证金+动态保证金×乘数×最新价) + 手续费 = 总保证金
			double margin = ((fixedMargin + dynamicMargin * instrument.getVolumeMultiple() * lastPrice) * exchangeRate)
					+ calcMargin(instrument, lastPrice, 1, 2);
			return format.format(margin);
		}
	}

	/**
	 * 格式化手续费
	 */
	private String formatGearMargin(Instrument instrument, double lastPrice, int openClose, int orderType) {
		NumberFormat format = TradeTextFormat.getPriceFormat();
		TradeGear tg = (TradeGear) tradeManager.checkSession(getContext()).getAttribute("com.lk.lktrader.trade_gear");
		double exchangeRate = (double) tg.getCurrencyInfo().getCurrencyExchangeRateMap().get(instrument.getCurrency()); // 货币
		// Commission config as a fixed amount at index 0 and a per-value rate at index 1.
		double[] params = InstrumentCache.getCommission(instrument.getCode(), openClose, 1, orderType);		// 获取手续费配置

		if (params[0] == 0 && params[1] == 0) {
			return "未设置";
		} else {
			// Same formula as the margin; for example, fixed 5 and rate 0 at an exchange rate of 7
			// give 35.
			return format.format((params[0] + params[1] * instrument.getVolumeMultiple() * lastPrice) * exchangeRate);
		}
	}

	/**
	 * 按汇率计算手续费，动态模式返回0
	 */
	private double calcMargin(Instrument instrument, double price, int openClose, int orderType) {
		TradeGear tg = (TradeGear) tradeManager.checkSession(getContext()).getAttribute("com.lk.lktrader.trade_gear");
		double exchangeRate = (double) tg.getCurrencyInfo().getCurrencyExchangeRateMap().get(instrument.getCurrency());
		double[] margins = InstrumentCache.getCommission(instrument.getCode(), openClose, 1, orderType);

		// A zero fixed part with a non-zero rate returns 0, so formatMargin only adds the
		// commission when it is not in dynamic mode.
		if (margins[0] == 0 && margins[1] != 0) { 	// 动态模式
			return 0.0;
		} else { 									// 定额模式
			return exchangeRate * (margins[0] + margins[1] * instrument.getVolumeMultiple() * price);
		}
	}
}
