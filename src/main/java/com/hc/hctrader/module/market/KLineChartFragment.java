/*
 * Draws a candlestick chart with a volume chart and a switchable indicator chart beneath it, all
 * three sharing one x range measured in bar slots. Raw bars arrive through setKLineData,
 * prependKLines and prependMinuteKLines and are kept in kLines (daily bars) and kLineGroups
 * (per-day minute lists, newest day at index 0, earlier days appended after it). rebuildData and
 * rebuildDataFromList aggregate these raw lists into klineSeries for the current cycle, and the
 * three indicator objects recompute from that series. Live ticks go through onTick to applyTick,
 * which updates the newest bar and also merges the tick into the raw lists; ticks that come while
 * dataLoaded is false are buffered in pendingTicks. setSymbol must run before data arrives, since
 * it resets indices, trading sessions and the price format. Gestures and KLineTouchListener drive
 * scrolling, zooming and the crosshair detail board through setXAxisRange, updateYAxisRange and
 * updateIndicatorRange.
 */
package com.hc.hctrader.module.market;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.util.TouchGestureDetector;
import com.hc.hctrader.module.custom.CrosshairView;
import com.hc.hctrader.module.custom.MultiTouchLayout;
import com.hc.hctrader.module.market.indicator.ChartIndicator;
import com.hc.hctrader.module.market.indicator.IndicatorFactory;
import com.hc.hctrader.module.market.indicator.IndicatorTables;
import com.hc.hctrader.module.market.indicator.impl.KlineIndicator;
import com.hc.hctrader.module.market.indicator.impl.VolumeIndicator;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.a.a.market.KLine;
import com.lk.a.a.market.Order;
import com.lk.a.a.market.TradeSegment;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.util.TimeUtils;
import com.lk.jgjtrader.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.achartengine.GraphicalView;
import org.achartengine.chart.CombinedXYChart;
import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * 功能:   K线图
 */
public class KLineChartFragment extends BaseFragment implements View.OnClickListener, AppSettings.ChangeListener {
	/** 游标, 已加载的历史天数, -1表示未设置 */
	private int cursorOffset;
	/** 历史数据是否较少 */
	private boolean hasShortHistory;
	/**
	 * Plot size in pixels inside the renderer margins, set by the candlestick view's layout
	 * listener; both stay 0 until the first layout, so any slot count chartWidth / barWidth
	 * computed before then is 0.
	 */
	private int chartWidth;
	private int chartHeight;
	/**
	 * Overlays added above each chart at child index 1 and kept hidden until showDetail makes them
	 * visible; the candlestick one also supplies clampToBounds for touch positions.
	 */
	private CrosshairView crosshair;
	private CrosshairView volumeCrosshair;
	private CrosshairView indicatorCrosshair;
    private LinearLayout detailBoard;
	private TextView openPriceView;
	private TextView closePriceView;
	private TextView highPriceView;
	private TextView lowPriceView;
	private TextView volumeTextView;
    private TextView ratioView;
	private TextView cycleView;
	private TextView maLegendView;
	private TextView volumeMaView;
	private TextView volumeMaxView;
	private TextView paramsView;
	private TextView indicatorMaxView;
	private TextView indicatorMinView;
	/**
	 * Set once notifyDateChanged has reported an earlier day to the host, so repeated left scrolls
	 * at the edge do not repeat the call; prependMinuteKLines clears it after that day arrives.
	 */
	private boolean dateSelected;
	/** 数据是否已加载完成 */
	private boolean dataLoaded;
	private ChartIndicator indicator;
	private TextView moneyView;
	private KlineIndicator klineIndicator;
	private VolumeIndicator volumeIndicator;
	/**
	 * Highest high and lowest low of the bars in the visible x range, recomputed by
	 * updateYAxisRange.
	 */
	private double maxHigh;
	private double minLow;
	/**
	 * Trading sessions of the current product, looked up in setSymbol; minute bars and ticks are
	 * placed by TimeUtils.toPosition against this list, with the first session's sequence passed
	 * to wrapMinuteAtLeast, so it must be set before any minute data is aggregated.
	 */
	private List<TradeSegment> tradingSessions;
	public TextView startDateView;
	public TextView endDateView;
	public TextView dateView;
	/**
	 * Price formatter for the current instrument; null until setSymbol runs, and every price label
	 * uses it.
	 */
	public NumberFormat priceFormat;
    KLineListener listener;
	/**
	 * Most recent tick with a nonzero trigger flag or, when none came before setKLineData, a
	 * synthetic order built from the last bar.
	 */
	private Order latestTick;
	private RelativeLayout klineContainer;
	private RelativeLayout volumeContainer;
	private RelativeLayout indicatorContainer;
	private GraphicalView klineChartView;
	private GraphicalView volumeChartView;
	private GraphicalView indicatorChartView;
    private XYMultipleSeriesRenderer klineRenderer;
	private XYMultipleSeriesRenderer volumeRenderer;
	private XYMultipleSeriesRenderer indicatorRenderer;
	private XYMultipleSeriesDataset klineDataset;
	private XYMultipleSeriesDataset volumeDataset;
	private XYMultipleSeriesDataset indicatorDataset;
	/**
	 * Candlestick series owned by klineIndicator; the same instance is handed to the volume and
	 * indicator objects, so bars added or changed here feed all three charts.
	 */
	private KLineSeries klineSeries;
	/** 首根K线和最新K线的横坐标 */
	private int firstIndex = 1;
	/**
	 * firstIndex and lastIndex are the x positions of the oldest and newest bar; firstIndex moves
	 * below 1 when earlier minute days are prepended, and lastIndex is -1 after setSymbol or
	 * setCycle until bars are appended, which applyTick reads as an empty series.
	 */
	private int lastIndex = 1;
	/** 当前可见的首个横坐标 */
	private int visibleStart = 1;
	/*------ 单根K线占用的宽度*/
	private float barWidth;

	private AppSettings settings;
	private Resources resources;
	private float density;
	private List<Integer> intList = new ArrayList<>();
    //-------- K线数据
	private List<KLine> kLines;
    //-------- 按周期分组后的数据
    private List<List<KLine>> kLineGroups;
    /**
     * Ticks received while dataLoaded is false; setKLineData replays part of them into the raw
     * lists and then empties the list.
     */
    private List<Order> pendingTicks;

	/**
	 * Used by KLineTouchListener to post the delayed long-press check.
	 */
	Handler handler = new Handler();

	public KLineChartFragment() {
		// Settings, density and the initial slot width are read here so the chart views built in
		// onCreate can use them; the listener registration routes indicator-type and cycle changes
		// to onSettingChanged.
		settings = AppSettings.getInstance();
		resources = settings.getContext().getResources();
		density = settings.getScale();
		// A slot is the bar width plus its spacing, scaled by density; with table entries 6 and 2
		// at density 2.0 a slot is 16 px.
		barWidth = (IndicatorTables.barWidths[settings.getKlineZoomLevel()] + IndicatorTables
				.scaleSteps[settings.getKlineZoomLevel()]) * density;
		kLines = new ArrayList<>();
        kLineGroups = new ArrayList<>();
		pendingTicks = new ArrayList<>();
        settings.addListener("KLineChartFragment", this,
				new AppSettings.ChangeType[] {AppSettings.ChangeType.klineIndicatorType,
						AppSettings.ChangeType.kLineCycle});
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
            // The host context must implement KLineListener; otherwise attaching fails with a
            // ClassCastException carrying a resource message.
            listener = (KLineListener) context;
		} catch(ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ getResources().getString(R.string.k_line_class_cast));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The chart views are built once here, before any view hierarchy exists; the candlestick
		// view must come first because it sets klineSeries, which the volume and indicator views
		// are built on. onDestroyView detaches them so a later onCreateView can add them again.
		klineChartView = createKLineView();
		volumeChartView = createVolumeView();
		indicatorChartView = createIndicatorView();
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        MultiTouchLayout root = (MultiTouchLayout) inflater.inflate(
				R.layout.fragment_marketchart_klinechart, container, false);
		// Each gesture event moves exactly one step whatever its factor: scale above 1.0 zooms in,
		// otherwise out; a positive translation scrolls one bar toward older data (delta -1),
		// anything else one bar toward newer.
		root.setOnGesturesChangeListener(new TouchGestureDetector.GestureListener() {
            @Override
            public void onGesture(TouchGestureDetector.TouchPoint point, TouchGestureDetector.Gesture gesture,
                                  double factor, View view, MotionEvent event) {
				switch (gesture) {
                    case scale:
                        if (factor > 1.0) {
							zoomIn();
						} else { zoomOut(); }
						break;
                    case translation:
                        if (factor > 0) {
							onScrollStep(-1);
						} else { onScrollStep(1); }
						break;
                    default:break;
				}
			}
		});

		klineContainer = (RelativeLayout) root.findViewById(R.id.kLine_layout);
		volumeContainer = (RelativeLayout) root.findViewById(R.id.volume_layout);
		indicatorContainer = (RelativeLayout) root.findViewById(R.id.indicator_chart_layout);
		if (!settings.getKlineIndicatorShow()) {
			indicatorContainer.setVisibility(View.GONE);
		}
		// Charts go in at child index 0 so the crosshair overlays added at index 1 draw on top of
		// them.
		klineContainer.addView(klineChartView, 0);
		volumeContainer.addView(volumeChartView, 0);
		indicatorContainer.addView(indicatorChartView, 0);
		// Tapping the indicator area cycles to the next indicator through onClick.
		indicatorContainer.setOnClickListener(KLineChartFragment.this);
		/* --------------------------K线图视图------------------------------- */
		klineChartView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Only a real change of bounds recomputes anything; a relayout with the same frame
				// is ignored.
				if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
					CombinedXYChart chart = (CombinedXYChart) klineChartView.getChart();
					// The margins are read as top, left, bottom, right, so the crosshair is
					// bounded to the plot area inside them.
					int[] p = chart.getRenderer().getMargins();
					crosshair.setBounds(klineChartView.getTop() + p[0], klineChartView.getLeft() + p
                            [1], klineChartView.getBottom() - p[2], klineChartView.getRight() - p[3]);
					chartWidth = klineChartView.getWidth() - p[1] - p[3];
					chartHeight = klineChartView.getHeight() - p[0] - p[2];
					if (klineSeries.getItemCount() != 0) {
						barWidth = (IndicatorTables.barWidths[settings.getKlineZoomLevel()] +
								IndicatorTables.scaleSteps[settings.getKlineZoomLevel()]) * density;
                        // Slots that fit on screen; for example an 800 px plot with 16 px slots
                        // holds 50 bars.
                        int count = (int) (chartWidth / barWidth);
						double xMin, xMax;
                        // If the current right edge, capped at half a slot past the newest bar,
                        // still leaves count bars after firstIndex, that edge is kept; otherwise
                        // the window starts at 0.5. Example: firstIndex 1, lastIndex 120, xMax
                        // 121.5 and count 50 give 120.5 - 50 = 70.5 >= 1, so the range becomes
                        // 70.5 to 120.5.
                        if (Math.min(klineRenderer.getXAxisMax(),
                                lastIndex + 0.5) - count >= firstIndex) {
                            xMax = Math.min(klineRenderer.getXAxisMax(), lastIndex + 0.5);
							xMin = xMax - count;
						} else {
							xMin = 0.5;
							xMax = count + xMin;
						}
						setXAxisRange(xMax, xMin);
						updateYAxisRange(klineSeries);
						// The indicator range depends on the x range just set, so it has to run
						// after setXAxisRange.
						updateIndicatorRange(klineRenderer.getXAxisMin(), klineRenderer.getXAxisMax());
					}
				}
			}
		});
		/* --------------------------成交量视图------------------------------- */
		volumeChartView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
					CombinedXYChart chart = (CombinedXYChart) volumeChartView.getChart();
					int[] p = chart.getRenderer().getMargins();
					volumeCrosshair.setBounds(volumeChartView.getTop() + p[0], volumeChartView.getLeft
							() + p[1], volumeChartView.getBottom() - p[2], volumeChartView.getRight
							() - p[3]);
				}
			}
		});
		/* --------------------------指标视图------------------------------- */
		indicatorChartView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
					CombinedXYChart chart = (CombinedXYChart) indicatorChartView.getChart();
					int[] p = chart.getRenderer().getMargins();
					indicatorCrosshair.setBounds(indicatorChartView.getTop() + p[0], indicatorChartView
							.getLeft() + p[1], indicatorChartView.getBottom() - p[2],
                            indicatorChartView.getRight() - p[3]);
				}
			}
		});
		//------------- K线图的触摸事件处理
		klineChartView.setOnTouchListener(new KLineTouchListener(this));
		// The overlays are created here, while the layout listeners above only run after layout,
		// by which time these fields are assigned.
		crosshair = new CrosshairView(getActivity(), false);
		volumeCrosshair = new CrosshairView(getActivity(), true);
		indicatorCrosshair = new CrosshairView(getActivity(), true);
		crosshair.setVisibility(View.GONE);
		volumeCrosshair.setVisibility(View.GONE);
		indicatorCrosshair.setVisibility(View.GONE);
		klineContainer.addView(crosshair, 1);
		volumeContainer.addView(volumeCrosshair, 1);
		indicatorContainer.addView(indicatorCrosshair, 1);
        //------------ 触摸时的时间，详情和指标视图
		startDateView = (TextView) root.findViewById(R.id.start_date_textview);
		endDateView = (TextView) root.findViewById(R.id.end_date_textview);
		dateView = (TextView) root.findViewById(R.id.date_indicator);
		detailBoard = (LinearLayout) root.findViewById(R.id.kLine_detail_board);
		openPriceView = (TextView) detailBoard.findViewById(R.id.kline_open_price);
		closePriceView = (TextView) detailBoard.findViewById(R.id.kline_close_price);
		highPriceView = (TextView) detailBoard.findViewById(R.id.kline_highest_price);
		lowPriceView = (TextView) detailBoard.findViewById(R.id.kline_lowest_price);
		volumeTextView = (TextView) detailBoard.findViewById(R.id.kline_volume);
        moneyView = (TextView) detailBoard.findViewById(R.id.kline_money);
        ratioView = (TextView) detailBoard.findViewById(R.id.kline_ratio);
		cycleView = (TextView) root.findViewById(R.id.cycle_indicator);
		maLegendView = (TextView) root.findViewById(R.id.kline_ma_indicator);
		if (!settings.getKlineMaShow()) {
			maLegendView.setVisibility(View.INVISIBLE);
		}
		volumeMaView = (TextView) root.findViewById(R.id.volume_ma_indicator);
		volumeMaxView = (TextView) root.findViewById(R.id.volume_max);
		paramsView = (TextView) root.findViewById(R.id.indicator_params_indicator);
		indicatorMaxView = (TextView) root.findViewById(R.id.indicator_value_max);
		indicatorMinView = (TextView) root.findViewById(R.id.indicator_value_min);
		volumeMaView.setText(getResources().getString(R.string.table_row_turn_over));
		cycleView.setText(TradeTextFormat.klinePeriodName(settings.getKlineCycle()));
        // The indicator label is the name followed by its parameters in parentheses when there are
        // any; resetDetailBoard, showDetail and setIndicator build the same text.
        String extra = settings.getIndicator(settings.getDefaultIndicator());
        if (!TextUtils.isEmpty(extra)) {
            extra = "(" + extra + ")";
        }
        paramsView.setText(settings.getDefaultIndicator() + extra);
        // The host is told the views are bound only at the end, after every TextView field is
        // assigned, since the data setters write to them.
        listener.onChartReady();
		return root;
	}

	private void notifyDateChanged() {
		// Earlier days are only reported for minute cycles, which are positive; daily, weekly and
		// monthly charts do not page in history here.
		if (settings.getKlineCycle() <= 0) {
			return;
		}
		// cursorOffset -1 means no daily history has been set yet; an offset at or past the size
		// of kLines means there is no earlier day to report.
		if (cursorOffset == -1 || cursorOffset >= kLines.size()) {
			return;
		}
		// The reported day is cursorOffset bars back from the newest daily bar; with 10 daily bars
		// and cursorOffset 1 it is kLines[8], and kLines[7] supplies its average price as the
		// reference close.
		KLine day = kLines.get(kLines.size() - cursorOffset - 1);
        // When no earlier daily bar exists the day's own open is used instead; with 2 bars and
        // cursorOffset 1, kLines[0] is the day and 1 > 1 fails.
        double lastClose = kLines.size() - 1 > cursorOffset ?
                kLines.get(kLines.size() - cursorOffset - 2).getAveragePrice() : day.getStartPrice();
		if (!dateSelected) {
            listener.onDateSelected(day.getSymbol(), lastClose);
			dateSelected = true;
		}
	}

	void showDetailAtTouch(float x, float y, int screenWidth) {
		CombinedXYChart chart = (CombinedXYChart)klineChartView.getChart();
		// The touch is clamped into the crosshair bounds, converted to chart x and rounded to the
		// nearest slot, so 57.4 maps to bar 57; positions outside the visible x range are dropped.
		int[] p = this.crosshair.clampToBounds(x, y);
		int index = (int) Math.round(chart.toRealPoint(p[0], p[1])[0]);
		if (index < chart.getRenderer().getXAxisMin() || index > chart.getRenderer().getXAxisMax()) {
			return;
		}
        // The crosshair snaps to the center of that bar's slot rather than following the raw
        // finger x, while y keeps the clamped touch height.
        double[] coord = chart.toScreenPoint(new double[] {index, p[1]});
        KLine kLine = klineSeries.getKLineByX(index);
		if (kLine != null) {
			showDetail((int)coord[0], p[1], kLine, screenWidth, index);
		}
	}

	final void resetDetailBoard() {
		// Overlays and the board are hidden and the volume and indicator labels return to their
		// idle text; the MA legend then shows values at the last visible bar.
		crosshair.setVisibility(View.INVISIBLE);
		volumeCrosshair.setVisibility(View.INVISIBLE);
		indicatorCrosshair.setVisibility(View.INVISIBLE);
		dateView.setVisibility(View.INVISIBLE);
		detailBoard.setVisibility(View.INVISIBLE);
		volumeMaView.setText(resources.getString(R.string.table_row_turn_over));
        String pm = settings.getIndicator(settings.getDefaultIndicator());
        if (!TextUtils.isEmpty(pm)) {
            pm = "(" + pm + ")";
        }
        paramsView.setText(settings.getDefaultIndicator() + pm);
		if (klineSeries.getItemCount() > 0) {
			// The legend bar is min(lastIndex, xMax truncated): with 120 bars and xMax 121.5 it is
			// bar 120, and when scrolled back to xMax 80.5 it is bar 80.
			String ma = buildOverlayLegend(Math.min(lastIndex, (int) klineRenderer.getXAxisMax()),
					settings.getKlineMa());
			maLegendView.setText(Html.fromHtml(ma));
		}
	}

	/**
	 * 根据触摸位置显示对应的数据
	 * @param x 横坐标
	 * @param y 纵坐标
	 * @param kLine 对应位置的K线数据
	 * @param screenWidth 详情面板左右切换的分界横坐标
	 * @param pos 当前位置
	 */
	private void showDetail(float x, float y, KLine kLine, int screenWidth, int pos) {
		crosshair.setYValue(y);
		crosshair.setXValue(x);
		volumeCrosshair.setXValue(x);
		indicatorCrosshair.setXValue(x);
        crosshair.setColor(getResources().getColor(R.color.market_chart_touch_line));
		volumeCrosshair.setColor(getResources().getColor(R.color.market_chart_touch_line));
		indicatorCrosshair.setColor(getResources().getColor(R.color.market_chart_touch_line));
		crosshair.invalidate();
		volumeCrosshair.invalidate();
		indicatorCrosshair.invalidate();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dateView.getLayoutParams();
		// The date label is centered on x but clamped between the left of startDateView and the
		// right of endDateView; a 100 px label at x 20 with startDateView at 10 gets margin
		// max(10, -30) = 10.
		lp.leftMargin = (int) Math.min(endDateView.getRight() - dateView.getWidth(), Math.max(
				startDateView.getLeft(), x - dateView.getWidth() / 2));
		// Positive cycles are minute charts, so the label includes the bar's sequence through
		// TimeUtils.formatDateTime; longer cycles show the bar's symbol as it is.
		if (settings.getKlineCycle() > 0) {
			dateView.setText(TimeUtils.formatDateTime(kLine.getSymbol(), kLine.getSequence()));
		} else {
			dateView.setText(kLine.getSymbol());
		}
		dateView.setLayoutParams(lp);
		dateView.requestLayout();
		lp = (RelativeLayout.LayoutParams) detailBoard.getLayoutParams();
		// screenWidth is the split point: a touch at or right of it puts the board at the left
		// edge, a touch left of it puts the board flush with the right of endDateView.
		if (x >= screenWidth){
			//显示在左边
			lp.leftMargin = 0;
		} else {
			//显示在右边
			lp.leftMargin = endDateView.getRight() - lp.width;
		}
		// Close, high and low are colored by their sign relative to the open, so a bar that closed
		// below its open shows a negative-colored close.
		openPriceView.setText(priceFormat.format(kLine.getStartPrice()));
		closePriceView.setText(TradeTextFormat.colorizeBySignText(kLine.getEndPrice() - kLine.getStartPrice(),
                priceFormat.format(kLine.getEndPrice())));
		highPriceView.setText(TradeTextFormat.colorizeBySignText(kLine.getHighestPrice() - kLine
                .getStartPrice(), priceFormat.format(kLine.getHighestPrice())));
		lowPriceView.setText(TradeTextFormat.colorizeBySignText(kLine.getLowestPrice() - kLine.getStartPrice
                (), priceFormat.format(kLine.getLowestPrice())));
		volumeTextView.setText(String.valueOf(kLine.getVolume()));
		//金额 = (最高+最低+收盘价)/3 * 成交量
		double money = (kLine.getHighestPrice() + kLine.getLowestPrice() + kLine.getEndPrice()) /
				3 * kLine.getVolume();
		// The amount is the typical price (high + low + close) / 3 times volume; high 12, low 9,
		// close 9 and volume 100 give 10 * 100 = 1000.
		moneyView.setText(TradeTextFormat.formatWithUnit(money));
		double v = kLine.getEndPrice() - kLine.getStartPrice();
		// Percent change from open to close; open 100 and close 102 give 2.0, colored by the sign
		// of the raw difference v. An open of 0 makes this double division infinite or NaN.
		double ratio = 100 * (kLine.getEndPrice() - kLine.getStartPrice()) / kLine.getStartPrice();
		ratioView.setText(TradeTextFormat.colorizePercent(v, TradeTextFormat.getPriceFormat().format(ratio)));
		String ma = buildOverlayLegend(pos, settings.getKlineMa());
		maLegendView.setText(Html.fromHtml(ma));
		ma = buildVolumeLegend(pos, settings.getKlineVolumeMa());
		// The candlestick MA legend above is always refreshed, but the volume MA legend only when
		// MA display is on; otherwise the volume label keeps its idle text.
		if (settings.getKlineMaShow()) {
			volumeMaView.setText(Html.fromHtml(ma));
		}
        ma = buildIndicatorLegend(pos);
        // When no indicator series produced an entry at this bar, the label falls back to the name
        // and parameters.
        if (TextUtils.isEmpty(ma)) {
            String pm = settings.getIndicator(settings.getDefaultIndicator());
            if (!TextUtils.isEmpty(pm)) {
                pm = "(" + pm + ")";
            }
            paramsView.setText(settings.getDefaultIndicator() + pm);
        } else {
            paramsView.setText(Html.fromHtml(ma));
        }
		// The board is repositioned before the overlays and labels are made visible.
		detailBoard.requestLayout();
		detailBoard.setLayoutParams(lp);
		detailBoard.invalidate();
		crosshair.setVisibility(View.VISIBLE);
		volumeCrosshair.setVisibility(View.VISIBLE);
		indicatorCrosshair.setVisibility(View.VISIBLE);
		detailBoard.setVisibility(View.VISIBLE);
		dateView.setVisibility(View.VISIBLE);
	}

	/**
	 * 将显示的参数以指定颜色显示
	 * @param visibleEnd 当前显示的K线位置
	 * @param names 显示的参数名
	 * @return 按颜色组合好的字符串
	 */
	private String buildOverlayLegend(int visibleEnd, String names) {
		// names is a comma list of MA periods; period i is drawn by dataset series i + 1 because
		// series 0 holds the candles. Periods with no point at visibleEnd are left out, so names
		// "5,10" yields at most an M5 and an M10 entry, each colored with its series renderer's
		// color.
		String label = "";
		if (names.length() > 0) {
			String[] p = names.split(",");
			for (int i = 0; i < p.length; i++) {
				XYSeries series = klineDataset.getSeriesAt(i + 1);
				XYSeriesRenderer renderer = (XYSeriesRenderer) klineRenderer.getSeriesRendererAt(i +
						1);
				if (series.getIndexForKey(visibleEnd) >= 0) {
					String tmp = "M" + p[i] + ":" + priceFormat.format(series.getYByX(visibleEnd)) + "  ";
					label += TradeTextFormat.colorizeWithHex(renderer.getColor(), tmp);
				}
			}
		}
		return label;
	}

	private KLine createKLine(Order order, String time) {
		// A tick becomes a one-tick bar: all four prices are the tick price, volume comes from
		// getTriggerFlag, the sequence from getLots and the symbol from the given time text.
		KLine kLine = new KLine();
		kLine.setSymbol(time);
		kLine.setStartPrice(order.getPrice());
		kLine.setEndPrice(order.getPrice());
		kLine.setHighestPrice(order.getPrice());
		kLine.setLowestPrice(order.getPrice());
		kLine.setVolume(order.getTriggerFlag());
		kLine.setSequence(order.getLots());
		return kLine;
	}

	private String buildVolumeLegend(int visibleEnd, String volumeMa) {
		// Same layout as buildOverlayLegend over the volume dataset, with values truncated by
		// intValue, so a volume MA of 1234.7 shows as 1234.
		String label = "";
		if (volumeMa.length() > 0) {
			String[] p = volumeMa.split(",");
			for (int i = 0; i < p.length; i++) {
				XYSeries series = volumeDataset.getSeriesAt(i + 1);
				XYSeriesRenderer renderer = (XYSeriesRenderer) volumeRenderer.getSeriesRendererAt(i + 1);
				if (series.getIndexForKey(visibleEnd) >= 0) {
					String tmp = "M" + p[i] + ":" + series.getYByX(visibleEnd).intValue() + "  ";
					label += TradeTextFormat.colorizeWithHex(renderer.getColor(), tmp);
				}
			}
		}
		return label;
	}

    private String buildIndicatorLegend(int visibleEnd) {
		// Unlike the MA legends, every indicator series including index 0 is listed, and no period
		// list is involved.
		StringBuilder label = new StringBuilder();
        int index = 0;
		for (int i = 0; i < indicatorRenderer.getSeriesRendererCount(); i++) {
			XYSeries series = indicatorDataset.getSeriesAt(i);
			XYSeriesRenderer renderer = (XYSeriesRenderer) indicatorRenderer.getSeriesRendererAt(i);
			Double y = series.getYByX(visibleEnd);
			String value;
			// A series whose value at visibleEnd cannot be formatted is skipped instead of
			// stopping the whole legend.
			try {
                value = TradeTextFormat.getPriceFormat().format(y);
			} catch(Exception e) {
				continue;
			}
            String name = series.getTitle();
			if (!TextUtils.isEmpty(name)) {
				// MACD, VMACD and DDI entries take the renderer's positive or negative color by
				// the sign of y and do not count toward line breaks; other titled series use the
				// series color.
				if (name.equals("MACD") || name.equals("VMACD") || name.equals("DDI")) {
					if (y >= 0) {
                        value = "+" + value;
						label.append(TradeTextFormat.colorizeWithHex(renderer.getPositiveKLineColor(), name
										+ ":" + value + "&nbsp;"));
					} else {
						label.append(TradeTextFormat.colorizeWithHex(renderer.getNegativeKLineColor(), name
										+ ":" + value + "&nbsp;"));
					}
				} else {
					// Non-negative values get a leading +, and a line break goes before every
					// fourth, seventh and later counted entry, so three entries share a line.
					if (y >= 0) {
                        value = "+" + value;
					}
					// 按行显示
					if (index % 3 == 0 && index != 0) {
						label.append("<br/>");
					}
					index++;
					label.append(TradeTextFormat.colorizeWithHex(renderer.getColor(),
							name + ":" + value + "&nbsp;"));
				}
			}
		}
        return label.toString();
    }

	/**
	 * 更新Y轴范围与label
	 * @param renderer 渲染器
	 * @param yMax 最大值
     * @param yMin 最小值
     */
	private void updateYAxis(XYMultipleSeriesRenderer renderer, double yMax, double yMin) {
        double diff = yMax - yMin;
		// per is the value span of one pixel; a flat range where yMax equals yMin would give 0, so
		// 1 is used to keep the padding nonzero.
		double per = diff / chartHeight;
		if (per == 0) {
			per = 1;
		}
        // 上下为标签留出空间
        double newMax = yMax + per * (renderer.getLabelsTextSize() + 5 * density);
		// The top is padded by one label height plus 5 dp and the bottom by one label height plus
		// 8 dp, in value units; yMax 110, yMin 100, chartHeight 200, text size 20 and density 2
		// give per 0.05, newMax 111.5 and newMin 98.2.
		double newMin = yMin - per * (renderer.getLabelsTextSize() + 8 * density);
		// The axis limits add another 5 dp beyond the labeled span, 112.0 and 97.7 in that
		// example, so the outermost labels sit inside the axis range.
		renderer.setYAxisMax(newMax + per * (5 * density));
		renderer.setYAxisMin(newMin - per * (5 * density));
		// Five labels are placed at equal steps from newMin to newMax; the step is 3.325 in that
		// example.
		renderer.clearYTextLabels();
        double avg = (newMax - newMin) / 4;
        for(int i = 0; i < 5; i++) {
			renderer.addYTextLabel(newMin + avg * i, priceFormat.format(newMin + avg * i));
		}
	}

	/**
	 * 更新X轴的范围
	 * @param series 系列
	 */
	private void updateXAxisRange(KLineSeries series) {
        // Places the window at the newest bars: with more bars than slots the newest is
        // right-aligned, otherwise bars start from the left edge at 0.5 and the window spans count
        // slots.
        double min = 0.5;
        double max;
		int count = (int) (chartWidth / barWidth);
		if (series.getItemCount() > count) {
            // This local lastIndex shadows the field and is derived from the series size, so the
            // stored lastIndex is not changed here.
            int lastIndex = firstIndex + series.getItemCount() - 1;
			//使最后一个柱子右对齐
			max = lastIndex + 1.5;
			// Example: firstIndex 1, 120 bars and 50 slots give max 121.5 and min 71.5, leaving
			// one empty slot right of the newest bar.
			min = lastIndex - count + 1.5;
		} else {
			max = min + count;
		}
		setXAxisRange(max, min);
	}

	private void setXAxisRange(double max, double min) {
		// All three renderers get the same range so candles, volume and indicator bars stay
		// aligned; callers pass max before min.
		klineRenderer.setXAxisMax(max);
		klineRenderer.setXAxisMin(min);
		volumeRenderer.setXAxisMax(max);
		volumeRenderer.setXAxisMin(min);
		indicatorRenderer.setXAxisMax(max);
		indicatorRenderer.setXAxisMin(min);
		//添加时间控件内容
		visibleStart = (int) Math.round(min);
		// visibleStart is the rounded left edge, so 71.5 becomes 72. The end label uses the last
		// visible bar capped at lastIndex; if either end has no bar the date labels keep their
		// previous text.
		KLine end = klineSeries.getKLineByX(Math.min(lastIndex, (int) Math.floor(max)));
		if (end != null) {
            KLine start = klineSeries.getKLineByX(visibleStart);
			if (start != null) {
				if (settings.getKlineCycle() > 0) {
					startDateView.setText(TimeUtils.formatDateTime(start.getSymbol(),
                            start.getSequence()));
					endDateView.setText(TimeUtils.formatDateTime(end.getSymbol(),
							end.getSequence()));
				} else {
					startDateView.setText(start.getSymbol());
					endDateView.setText(end.getSymbol());
				}
			}
		}
	}

	/**
	 * 更新K线和成交量的纵坐标范围
	 */
	private void updateYAxisRange(KLineSeries series) {
		// Starting from the int extremes lets the first visible bar replace both values.
		maxHigh = Integer.MIN_VALUE;
		minLow = Integer.MAX_VALUE;
		double maxVolume = Integer.MIN_VALUE;
        // The scan covers every integer x from the rounded left edge to min(lastIndex,
        // floor(xMax)); if any of them has no bar the method returns before touching either
        // renderer, leaving the previous y ranges.
        int max = Math.min(lastIndex, (int) Math.floor(klineRenderer.getXAxisMax()));
        int min = (int) Math.round(klineRenderer.getXAxisMin());
        for (int i = min; i <= max; i++) {
			KLine k = series.getKLineByX(i);
			if (k == null) {
				return;
			}
            maxHigh = Math.max(maxHigh, k.getHighestPrice());
			minLow = Math.min(minLow, k.getLowestPrice());
			maxVolume = Math.max(maxVolume, k.getVolume());
		}
		updateYAxis(klineRenderer, maxHigh, minLow);
		//更新成交量坐标
		volumeRenderer.setYAxisMax(maxVolume);
		// The volume axis starts at 0 and tops at the largest visible volume, which volumeMaxView
		// shows as an int.
		volumeRenderer.setYAxisMin(0);
		volumeMaxView.setText(String.valueOf((int) maxVolume));
	}

    /**
     * 更新指标显示范围
     * @param min 开始坐标
     * @param max 结束坐标
     */
    private void updateIndicatorRange(double min, double max) {
        // The indicator name decides which series feed the y range of the indicator chart.
        String indicator = settings.getDefaultIndicator();
		int count = indicatorDataset.getSeriesCount();
		// range[0] collects the maximum and range[1] the minimum; the int extremes let the first
		// value replace them.
		double[] range = {Integer.MIN_VALUE, Integer.MAX_VALUE};
		// For ARBR with at least three parameters, the third seeds the upper bound and the second
		// the lower bound, so both levels stay inside the range; parameters "26,70,150" start the
		// range at 150 and 70.
		if ("ARBR".equals(indicator)) {
			//ARBR以参数中的上下限作为初始范围
            String pm = settings.getIndicator(indicator);
			if (!TextUtils.isEmpty(pm)) {
				String[] p = pm.split(",");
				if (p.length > 2)  {//第3个参数为上限, 第2个参数为下限
					range[0] = Double.parseDouble(p[2]);
					range[1] = Double.parseDouble(p[1]);
				}
			}
		}
		//防止越界
		int end = Math.min(lastIndex, (int) Math.floor(klineRenderer.getXAxisMax()));
		// The end comes from the candlestick renderer's max capped at lastIndex, not from the max
		// argument. For EXPMA series 0 is cast to KLineSeries, so that indicator must put a candle
		// series first; its highs and lows join the range along with series 1 onward.
		if ("EXPMA".equals(indicator)) {
			expandRangeByKLines(min, end, range, (KLineSeries) indicatorDataset.getSeriesAt(0));
			expandRangeBySeries(min, end, 1, count, range);
		} else if ("SAR".equals(indicator) || "BOLL".equals(indicator)) {
			//需要包含K线的最大值和最小值
			expandRangeByKLines(min, end, range, (KLineSeries) indicatorDataset.getSeriesAt(0));
			// SAR and BOLL also treat series 0 as candles; the other series are scanned one at a
			// time, which yields the same extremes as one pass over 1 to count.
			for (int i = 1; i < count; i++) {
				expandRangeBySeries(min, end, i, i + 1, range);
			}
		} else {
			//取所有数据的极值
			expandRangeBySeries(min, end, 0, count, range);
		}
        // 更新范围
		indicatorRenderer.setYAxisMax(range[0]);
		// The labels show the exact extremes without padding, formatted with the shared price
		// format.
		indicatorRenderer.setYAxisMin(range[1]);
		String maxDesc = TradeTextFormat.getPriceFormat().format(range[0]);
		String minDesc = TradeTextFormat.getPriceFormat().format(range[1]);
		indicatorMaxView.setText(maxDesc);
		indicatorMinView.setText(minDesc);
	}

	/**
	 * 计算K线叠加时的纵坐标范围
	 * @param min    起始地址
	 * @param max    结束地址
	 * @param result 结果
	 * @param series K线数据
	 */
	private void expandRangeByKLines(double min, double max, double[] result, KLineSeries series) {
		// Both ends are included, as in expandRangeBySeries, and x values of 0 or below are
		// skipped.
		for (int i = (int) Math.round(min); i <= max; i++) {
			// Missing bars are skipped; each found bar can raise result[0] to its high and lower
			// result[1] to its low.
			if (i > 0) {
                KLine k = series.getKLineByX(i);
				if (k == null) {
					continue;
				}
				if (result[0] < k.getHighestPrice()) {
					result[0] = k.getHighestPrice();
				}
				if (result[1] > k.getLowestPrice()) {
					result[1] = k.getLowestPrice();
				}
			}
		}
	}

	/**
	 * 更新数据集的最大值和最小值, 根据起始和结束地址, 每个数据集的索引
	 * @param min    起始地址
	 * @param max    结束地址
	 * @param result 结果
	 */
	private void expandRangeBySeries(double min, double max, int sIndex, int eIndex, double[] result) {
		// For each integer x from round(min) to max and each series j in [sIndex, eIndex), the
		// point keyed by x is looked up, and series with no point there are skipped; sIndex 1 and
		// eIndex 3 read series 1 and 2.
		for (int i = (int) Math.round(min); i <= max; i++) {
			for (int j = sIndex; j < eIndex; j++) {
                int sIndex2 = indicatorDataset.getSeriesAt(j).getIndexForKey(i);
				if (sIndex2 < 0) {
					continue;
				}
                double tempV = indicatorDataset.getSeriesAt(j).getY(sIndex2);
				if (result[0] < tempV) {
					result[0] = tempV;
				}
				if (result[1] > tempV) {
					result[1] = tempV;
				}
			}
		}
	}

	/**
	 * 数据转换成相应周期的显示
	 * @param firstIndex 首个点坐标值
	 * @param cycle      周期, -3为月线, -2为周线, -1为日线, 正数为分钟数
	 */
	private void rebuildData(int firstIndex, int cycle) {
		// Monthly, weekly and daily cycles rebuild from the daily list kLines; any positive cycle
		// rebuilds from the newest day's minute bars, kLineGroups.get(0), and appends nothing when
		// no day is loaded. Every branch appends into klineSeries from firstIndex and sets
		// lastIndex.
		switch (cycle) {
			case -3:
				appendMonthKLines(firstIndex, kLines, klineSeries);
				break;
            case -2:
				appendWeekKLines(firstIndex, kLines, klineSeries);
				break;
            case -1:
				appendKLines(firstIndex, kLines, klineSeries);
				break;
            default:
                if (kLineGroups.size() > 0) {
                    appendCycleKLines(firstIndex, kLineGroups.get(0), cycle, klineSeries);
                }
				break;
		}
		// The three indicator objects recompute from the rebuilt klineSeries, so they must run
		// after the bars are appended.
		klineIndicator.initData(firstIndex);
		volumeIndicator.initData(firstIndex);
		indicator.initData(firstIndex);
	}

    /**
     * 数据转换成相应周期的显示
     * @param firstIndex 首个点坐标值
     * @param cycle      周期
     */
    private void rebuildDataFromList(int firstIndex, int cycle, List<KLine> kLines) {
        // Same as rebuildData except that minute cycles aggregate the passed list; for cycles -3
        // to -1 the parameter is ignored and this.kLines is used.
        switch (cycle) {
            case -3:
                appendMonthKLines(firstIndex, this.kLines, klineSeries);
                break;
            case -2:
                appendWeekKLines(firstIndex, this.kLines, klineSeries);
                break;
            case -1:
                appendKLines(firstIndex, this.kLines, klineSeries);
                break;
            default:
                appendCycleKLines(firstIndex, kLines, cycle, klineSeries);
                break;
        }
        klineIndicator.initData(firstIndex);
        volumeIndicator.initData(firstIndex);
        indicator.initData(firstIndex);
    }


	/**
	 * 根据K线数据添加柱状图
	 * @param firstIndex 起始坐标
	 * @param s          数据集
	 * @param xyDataset  数据集
	 */
	private void appendKLines(int firstIndex, List<KLine> s, KLineSeries xyDataset) {
        // Bars go one per slot, so 30 bars from firstIndex 1 end at lastIndex 30, and an empty
        // list leaves lastIndex at firstIndex - 1.
        int index = firstIndex;
        for (int i = 0; i < s.size(); i++) {
            xyDataset.add(index, s.get(i));
            index++;
        }
        lastIndex = index - 1;
    }

    /**
     * 添加周K线
     * @param firstIndex 起始索引
     * @param s     K线数据
     * @param xyDataset 数据集
     */
    private void appendWeekKLines(int firstIndex, List<KLine> s, KLineSeries xyDataset) {
        // week starts at 0, which Calendar.WEEK_OF_YEAR does not return, so the first bar always
        // opens a bucket; consecutive bars sharing a week number merge, and only the previous
        // bar's week is compared.
        int week = 0;
        KLine k = null;
        int idx = firstIndex;
        for (int i = 0; i < s.size(); i++) {
            KLine k2 = s.get(i);
            Calendar d = TimeUtils.parseDate(k2.getSymbol());
            // A new week flushes the finished bucket into the next slot and starts a new one from
            // this bar's prices, volume and symbol.
            if (d.get(Calendar.WEEK_OF_YEAR) != week) {
                if (k != null) {
                    xyDataset.add(idx, k);
                    idx++;
                }
                k = new KLine();
                k.setStartPrice(k2.getStartPrice());
                k.setEndPrice(k2.getEndPrice());
                k.setHighestPrice(k2.getHighestPrice());
                k.setLowestPrice(k2.getLowestPrice());
                k.setVolume(k2.getVolume());
                k.setSymbol(k2.getSymbol());
                week = d.get(Calendar.WEEK_OF_YEAR);
            } else {
                // Within a week the bucket keeps its first open, takes the latest symbol and
                // close, adds volume and widens high and low.
                k.setSymbol(k2.getSymbol());
                k.setEndPrice(k2.getEndPrice());
                k.setVolume(k2.getVolume() + k.getVolume());
                if (k.getHighestPrice() < k2.getHighestPrice()) {
                    k.setHighestPrice(k2.getHighestPrice());
                }
                // A low of 0 is not allowed to pull the bucket's low down.
                if (k.getLowestPrice() > k2.getLowestPrice() && k2.getLowestPrice() != 0) {
                    k.setLowestPrice(k2.getLowestPrice());
                }
            }
        }
        // The last bucket has no following week to flush it, so it is added here.
        if (k != null) {
            xyDataset.add(idx, k);
            idx++;
        }
        lastIndex = idx - 1;
    }

	/**
	 * 添加月K线
	 * @param firstIndex 起始索引
	 * @param s     数据集
	 * @param xyDataset 数据集
	 */
	private void appendMonthKLines(int firstIndex, List<KLine> s, KLineSeries xyDataset) {
        // Same bucketing as appendWeekKLines keyed on Calendar.MONTH (0 to 11) with -1 as the
        // start value; the year is not part of the key, so only the previous bar's month decides
        // whether to merge.
        int month = -1;
        KLine k = null;
        int idx = firstIndex;
        for (int i = 0; i < s.size(); i++) {
            KLine k2 = s.get(i);
            Calendar d = TimeUtils.parseDate(k2.getSymbol());
            if (d.get(Calendar.MONTH) != month) {
                if (k != null) {
                    xyDataset.add(idx, k);
                    idx++;
                }
                k = new KLine();
                k.setStartPrice(k2.getStartPrice());
                k.setEndPrice(k2.getEndPrice());
                k.setHighestPrice(k2.getHighestPrice());
                k.setLowestPrice(k2.getLowestPrice());
                k.setVolume(k2.getVolume());
                k.setSymbol(k2.getSymbol());
                month = d.get(Calendar.MONTH);
            } else {
                k.setSymbol(k2.getSymbol());
                k.setEndPrice(k2.getEndPrice());
                k.setVolume(k2.getVolume() + k.getVolume());
                if (k.getHighestPrice() < k2.getHighestPrice()) {
                    k.setHighestPrice(k2.getHighestPrice());
                }
                if (k.getLowestPrice() > k2.getLowestPrice() && k2.getLowestPrice() != 0) {
                    k.setLowestPrice(k2.getLowestPrice());
                }
            }
        }
        if (k != null) {
            xyDataset.add(idx, k);
			idx++;
		}
		lastIndex = idx - 1;
	}

	/**
	 * @param firstIndex 起始坐标
	 * @param s 数据集
	 * @param cycle 指定周期的K线
	 * @param xyDataset 数据集
	 */
    private void appendCycleKLines(int firstIndex, List<KLine> s, int cycle, KLineSeries xyDataset) {
        // Aggregates one day of 1-minute bars into bars of cycle minutes; each bar's minute
        // position comes from TimeUtils.toPosition and its group is position / cycle, stored in
        // tradeCount so applyTick can match ticks against it.
        KLine k = null;
        int index = firstIndex;
        for (int i = 0; i < s.size(); i++) {
            KLine k2 = s.get(i);
			// With cycle 1 the raw bars go in unchanged, and the input bar's tradeCount is
			// overwritten with its minute position.
			if (cycle == 1) {
				//1分钟K线特殊处理
                k2.setTradeCount(TimeUtils.toPosition(TimeUtils.wrapMinuteAtLeast(k2.getSequence(),
						tradingSessions.get(0).getSequence()), tradingSessions));
				// With cycle 1 every input bar is added as it is.
				xyDataset.add(index, k2);
				index++;
			} else {
                //计算1分钟K线的位置
                int pos = TimeUtils.toPosition(TimeUtils.wrapMinuteAtLeast(k2.getSequence(),
						tradingSessions.get(0).getSequence()), tradingSessions);
                //所属周期的序号
                int group = (int) pos / cycle;
                // A position that is a multiple of cycle opens a new bar; with cycle 5, positions
                // 0 to 4 form group 0 and 5 opens group 1. If the day's first bar sits at 7, the
                // else branch below opens group 1 there instead.
                if (pos % cycle == 0) {
					//新周期的起点
					k = new KLine();
                    // The new bar is added to the series right away and then mutated in place as
                    // later minutes merge into it.
                    k.setStartPrice(k2.getStartPrice());
					k.setSymbol(k2.getSymbol());
                    k.setHighestPrice(k2.getHighestPrice());
                    k.setLowestPrice(k2.getLowestPrice());
                    k.setEndPrice(k2.getEndPrice());
                    k.setVolume(k2.getVolume());
					k.setSequence(k2.getSequence());
					k.setTradeCount(group);
                    xyDataset.add(index, k);
					index++;
				} else {
					//合并到当前周期
					if (k != null && k.getTradeCount() == group) {
                        // Merging keeps the first open and sequence, takes the latest close,
                        // widens high and low and adds volume.
                        k.setEndPrice(k2.getEndPrice());
                        if (k.getHighestPrice() < k2.getHighestPrice()) {
                            k.setHighestPrice(k2.getHighestPrice());
                        }
                        if (k.getLowestPrice() > k2.getLowestPrice()) {
                            k.setLowestPrice(k2.getLowestPrice());
                        }
                        int v = k.getVolume();
                        k.setVolume(k2.getVolume() + v);
					} else {
						k = new KLine();
                        k.setStartPrice(k2.getStartPrice());
						k.setSymbol(k2.getSymbol());
                        k.setHighestPrice(k2.getHighestPrice());
                        k.setLowestPrice(k2.getLowestPrice());
                        k.setEndPrice(k2.getEndPrice());
                        k.setVolume(k2.getVolume());
						k.setSequence(k2.getSequence());
						k.setTradeCount(group);
                        xyDataset.add(index, k);
						index++;
					}
				}
			}
		}
		// lastIndex counts every item in the series, not only those added here, so after earlier
		// days are prepended below firstIndex it still lands on the newest bar as long as the
		// series fills firstIndex onward without gaps.
		lastIndex = firstIndex + xyDataset.getItemCount() - 1;
	}

	/**
     * 数据整体平移
     * @param shift 平移的数据条数
     */
    private void shiftViewport(int shift) {
		// Moves both edges by shift slots and recomputes both y ranges and the indicator range;
		// shift 0 only refreshes ranges and redraws, and an empty series is left alone.
		if (klineSeries.getItemCount() != 0) {
			double startPoint = klineRenderer.getXAxisMin() + shift;
			double endPoint = klineRenderer.getXAxisMax() + shift;
			setXAxisRange(endPoint, startPoint);
			updateYAxisRange(klineSeries);
			updateIndicatorRange(startPoint, endPoint);
			invalidateCharts();
		}
	}

	private void invalidateCharts() {
		klineChartView.invalidate();
		volumeChartView.invalidate();
		indicatorChartView.invalidate();
	}

	/**
	 * 清除指标数据
	 */
	private void clearIndicatorData() {
		klineIndicator.clearSeriesData();
		volumeIndicator.clearSeriesData();
		indicator.clearSeriesData();
	}

	/**
	 * 创建K线图视图
	 * @return 图表
	 */
	private GraphicalView createKLineView() {
		klineRenderer = ChartRendererFactory.createRenderer(resources, density);
		klineDataset = new XYMultipleSeriesDataset();
		klineIndicator = new KlineIndicator(klineRenderer, klineDataset, resources);
		klineIndicator.hideAverage(settings.getKlineMaShow());
		// The candlestick indicator owns klineSeries; it is read back here so createVolumeView and
		// createIndicatorView can share it.
		klineSeries = klineIndicator.getKLineSeries();
		return klineIndicator.getView(getActivity());
	}

	/**
	 * 创建成交量视图
	 * @return 图表
	 */
	private GraphicalView createVolumeView() {
		volumeRenderer = ChartRendererFactory.createRenderer(resources, density);
		volumeDataset = new XYMultipleSeriesDataset();
		volumeIndicator = new VolumeIndicator(volumeRenderer, volumeDataset, klineSeries, resources);
		volumeIndicator.hideAverage(settings.getKlineMaShow());
		return volumeIndicator.getView(getActivity());
	}

	/**
	 * 创建指标显示的图表
	 * @return 图表
	 */
	private GraphicalView createIndicatorView() {
		indicatorRenderer = ChartRendererFactory.createRenderer(resources, density);
		// The indicator chart gets only a bottom margin of density rounded, for example 3 px at
		// density 2.75.
		indicatorRenderer.setMargins(new int[] {0, 0, (int) (density + 0.5f), 0});
		indicatorDataset = new XYMultipleSeriesDataset();
		// IndicatorFactory picks the indicator class from the default indicator name; setIndicator
		// later swaps it on the same renderer and dataset.
		indicator = IndicatorFactory.create(settings.getDefaultIndicator(), klineSeries,
                indicatorRenderer, indicatorDataset, resources);
		return indicator.getView(getActivity());
	}

	/**
	 * 将tick数据合并到原始K线数据中
	 * @param order tick
	 */
	private void mergeTick(Order order) {
		// Only ticks with a limit price of 0 or a nonzero trigger flag are merged, the same filter
		// onTick applies. The tick's code serves as the bar symbol, so a tick matching the newest
		// daily bar extends it and any other code starts a new one-tick day.
		if (order.getLimitPrice() == 0 || order.getTriggerFlag() != 0) {
			String symbol = order.getCode();
			if (kLines.size() > 0) {
				KLine last = kLines.get(kLines.size() - 1);
				if (last.getSymbol().equals(symbol)) {
					last.setEndPrice(order.getPrice());
					last.setVolume(last.getVolume() + order.getTriggerFlag());
					// Since a bar's high is at least its low, one price can move only one of them,
					// hence the else-if.
					if (order.getPrice() > last.getHighestPrice()) {
						last.setHighestPrice(order.getPrice());
					} else if (order.getPrice() < last.getLowestPrice()) {
						last.setLowestPrice(order.getPrice());
					}
				} else {
					kLines.add(createKLine(order, symbol));
				}
			} else {
				kLines.add(createKLine(order, symbol));
			}
			// Minute data goes to kLineGroups.get(0), the newest day; an empty day starts from
			// this tick.
			if (kLineGroups.size() > 0 && kLineGroups.get(0).isEmpty()) {
				kLineGroups.get(0).add(createKLine(order, symbol));
			} else if (kLineGroups.size() > 0) {
				List<KLine> group = kLineGroups.get(0);
				KLine last = group.get(group.size() - 1);
				if (last.getSymbol().equals(symbol)) {
					// Same day: a tick with the last bar's sequence extends it, a later sequence
					// appends a new one-tick bar, and an earlier sequence is ignored.
					if (last.getSequence() == order.getLots()) {
						last.setEndPrice(order.getPrice());
						last.setVolume(last.getVolume() + order.getTriggerFlag());
						if (order.getPrice() > last.getHighestPrice()) {
							last.setHighestPrice(order.getPrice());
						} else if (order.getPrice() < last.getLowestPrice()) {
							last.setLowestPrice(order.getPrice());
						}
					} else if (last.getSequence() < order.getLots()) {
						group.add(createKLine(order, symbol));
					}
				} else {
					// A new day's code inserts a fresh group at index 0, keeping the newest day
					// first.
					List<KLine> newGroup = new ArrayList<>();
					newGroup.add(createKLine(order, symbol));
					kLineGroups.add(0, newGroup);
				}
			} else {
				// With no groups at all, the first group is created from this tick.
				List<KLine> newGroup = new ArrayList<>();
				newGroup.add(createKLine(order, symbol));
				kLineGroups.add(newGroup);
			}
		}
	}

	/**
	 * 判断K线和tick是否属于同一周期
	 * @param kLine K线
	 * @param order tick
	 * @param cycle 周期, -3为月线, -2为周线, -1为日线
	 * @return 是否同一周期
	 */
	private boolean matchesCycle(KLine kLine, Order order, int cycle) {
		// Monthly compares the second '-'-separated field of bar symbol and tick code as integers,
		// weekly compares Calendar.WEEK_OF_YEAR, daily compares the text exactly; the year is not
		// compared for month or week. Any other cycle returns false, since minute bars are matched
		// by group in applyTick.
		boolean same = true;
		switch (cycle) {
			case -3:
				if (Integer.parseInt(kLine.getSymbol().split("-")[1])
						!= Integer.parseInt(order.getCode().split("-")[1])) {
					same = false;
				}
				break;
			case -2:
				if (TimeUtils.parseDate(kLine.getSymbol()).get(Calendar.WEEK_OF_YEAR)
						!= TimeUtils.parseDate(order.getCode()).get(Calendar.WEEK_OF_YEAR)) {
					same = false;
				}
				break;
			case -1:
				same = kLine.getSymbol().equals(order.getCode());
				break;
			default:
				same = false;
				break;
		}
		return same;
	}

	/**
	 * 根据tick数据修改K线
	 * @param order 订单
     */
	private void applyTick(Order order) {
		String symbol = order.getCode();
		// lastIndex -1 means the series is empty: the tick becomes the first bar at firstIndex,
		// without touching the raw lists or the indicators.
		if (lastIndex == -1) {
			KLine line = createKLine(order, symbol);
			klineSeries.add(firstIndex, line);
			lastIndex = firstIndex;
		} else {
            KLine line = klineSeries.getKLineByX(lastIndex);
            int cycle = settings.getKlineCycle();
            int delta = 0;
            if (cycle < 0) {
				//日线及以上周期
                if (matchesCycle(line, order, cycle)) {
                    // For negative cycles the high is raised from getStopPrice and the low lowered
                    // from getFilledPrice rather than from the tick price, and the bar takes the
                    // tick's code as its symbol.
                    line.setEndPrice(order.getPrice());
                    if (line.getHighestPrice() < order.getStopPrice()) {
                        line.setHighestPrice(order.getStopPrice());
                    }
                    if (line.getLowestPrice() > order.getFilledPrice()) {
                        line.setLowestPrice(order.getFilledPrice());
                    }
                    int v = line.getVolume();
                    line.setVolume(v + order.getTriggerFlag());
                    line.setSymbol(symbol);
                } else {
                    // A tick from a new period becomes a bar one slot past lastIndex; lastIndex
                    // itself advances further down through delta.
                    KLine k = createKLine(order, symbol);
                    klineSeries.add(lastIndex + 1, k);
                    delta = 1;
                }
            } else {
                // For minute cycles the tick's group is its minute position divided by cycle,
                // compared with the group number the bar keeps in tradeCount.
                int pos = TimeUtils.toPosition(TimeUtils.wrapMinuteAtLeast(order.getLots(),
						tradingSessions.get(0).getSequence()), tradingSessions);
                //所属周期的序号
                int group = (int) pos / cycle;
                if (line.getTradeCount() == group) {
                    line.setEndPrice(order.getPrice());
                    if (line.getHighestPrice() < order.getPrice()) {
                        line.setHighestPrice(order.getPrice());
                    } else if (line.getLowestPrice() > order.getPrice()) {
                        line.setLowestPrice(order.getPrice());
                    }
                    int v = line.getVolume();
                    line.setVolume(v + order.getTriggerFlag());
                } else {
                    KLine k = createKLine(order, symbol);
                    // off is how far the tick lies into its group, so the new bar's sequence is
                    // moved back to the group's first minute; cycle 5 and position 12 give off 2
                    // and sequence lots - 2. When distanceToBoundary returns anything but
                    // Integer.MAX_VALUE, that distance is added as well.
                    int off = pos % cycle;
					//添加一个，还需要算是否进入到一个跨天位置
                    int space = TimeUtils.distanceToBoundary(order.getLots(), tradingSessions);
					if (space != Integer.MAX_VALUE) {
                        k.setSequence(space + order.getLots() - off);
					} else {
                        k.setSequence(order.getLots() - off);
					}
                    k.setTradeCount(group);
                    klineSeries.add(lastIndex + 1, k);
                    delta = 1;
				}
			}
			// Indicators refresh after the bar change but before lastIndex moves, and mergeTick
			// then updates the raw lists, so a later rebuild in setCycle includes this tick.
			refreshIndicatorData(firstIndex);
            //合并到原始数据
            mergeTick(order);
            // The view follows new bars only when right-aligned: with lastIndex 120 and xMax
            // 121.5, (int) 121.5 - 1 is 120, so a new bar shifts the window by one; otherwise the
            // window stays and only the ranges refresh.
            if (lastIndex == (int) klineRenderer.getXAxisMax() - 1) {
                if (delta == 1) {
                    lastIndex += delta;
					//移动指定坐标，并可见
                    shiftViewport(delta);
				} else {
					//刷新当前视图
					shiftViewport(0);
				}
			} else {
                lastIndex += delta;
				//刷新当前视图
				shiftViewport(0);
			}
		}
	}

	/**
	 * 在前面添加更早一天的分钟K线
	 * @param lines 分钟K线
	 */
	public void prependMinuteKLines(List<KLine> lines) {
		// Adds an earlier day of 1-minute bars in front: cursorOffset moves one day further back,
		// and firstIndex drops by the slots the day needs at the current cycle, so 240 minutes at
		// cycle 5 take 48 slots and firstIndex 1 becomes -47.
		if (lines != null && lines.size() != 0) {
			cursorOffset++;
			int count = lines.size() / settings.getKlineCycle();
			firstIndex -= count;
			rebuildDataFromList(firstIndex, settings.getKlineCycle(), lines);
			// The day is appended after the newer groups, so kLineGroups runs from the newest day
			// at index 0 to the oldest.
			kLineGroups.add(lines);
			// Clearing dateSelected lets the next scroll past the new left edge report the day
			// before.
			dateSelected = false;
			invalidateCharts();
		}
	}

	/**
	 * 记录最新的tick
	 * @param orders tick列表
	 */
	public void setTickHistory(List<Order> orders) {
		// Only the last order is kept; an empty list makes get throw IndexOutOfBoundsException.
		latestTick = orders.get(orders.size() - 1);
	}

	/**
	 * 接收实时tick, 数据未加载完成时先缓存
	 * @param order tick
	 */
	public void onTick(Order order) {
		// Until setKLineData completes, ticks are only buffered.
		if (!dataLoaded) {
			pendingTicks.add(order);
		} else {
			// latestTick follows ticks with a nonzero trigger flag, while applyTick also takes
			// ticks with a limit price of 0, the same filter mergeTick uses.
			if (order.getTriggerFlag() != 0) {
				latestTick = order;
			}
			if (order.getTriggerFlag() != 0 || order.getLimitPrice() == 0) {
				applyTick(order);
			}
		}
	}

	/**
	 * 在前面添加历史日K线
	 * @param history 历史K线
	 */
	public void prependKLines(List<KLine> history) {
		// 250 or fewer bars marks the history as short. The passed list is extended with the
		// current bars and then adopted as kLines, so the caller's list becomes the fragment's
		// daily data.
		if (history.size() <= 250) {
			hasShortHistory = true;
		}
		history.addAll(kLines);
		kLines = history;
		// cursorOffset 1 makes the first report in notifyDateChanged the day before the newest
		// daily bar.
		cursorOffset = 1;
	}

	public void setKLineData(List<KLine> s, boolean incomplete, double preClose) {
		// Null or empty input is ignored and dataLoaded stays false, so ticks keep buffering.
		if (s == null || s.size() == 0) {
			return;
		}

        List<KLine> temp = new ArrayList<>(s.size());
		// When incomplete, all of s is collapsed into one new daily bar appended to kLines and the
		// minute group added below stays empty; mergeTick's empty-group branch then starts it from
		// the first live tick.
		if (incomplete) {
            KLine k = new KLine();
            mergeKLines(s, temp, k);
            kLines.add(k);
        } else {
            // Otherwise the newest daily bar is overwritten with the aggregate of s, and s's bars
            // are copied in as the day's minute group.
            if (kLines.size() > 0) {
                KLine k1 = kLines.get(kLines.size() - 1);
                mergeKLines(s, temp, k1);
            }
            temp.addAll(s);
        }
        // After setSymbol clears kLineGroups this group lands at index 0, the newest day that
        // rebuildDataFromList reads.
        kLineGroups.add(temp);
		//回放tick数据
		if (pendingTicks.size() > 0) {
            for (Order t : pendingTicks) {
				// Only buffered ticks whose getCloseCount() equals 513 are merged into the raw
				// lists; the rest are dropped with the buffer, and none of them goes through
				// applyTick.
				if (t.getCloseCount() == 513) {
					mergeTick(t);
				}
			}
			pendingTicks.clear();
		}
		//设置昨收
		if (latestTick == null) {
            // With no tick yet, latestTick is built from the last bar: price is its close, limit
            // price its average price, commission the given preClose.
            KLine k = s.get(s.size() - 1);
			latestTick = new Order();
            latestTick.setPrice(k.getEndPrice());
            latestTick.setLimitPrice(k.getAveragePrice());
            latestTick.setCommission(preClose);
        }
        // 构建指定周期的数据图
        rebuildDataFromList(firstIndex, settings.getKlineCycle(), kLineGroups.get(0));
		// Range updates follow the rebuild in the order x, then y, then indicator, since each
		// reads the x range set before it.
		updateXAxisRange(klineSeries);
		updateYAxisRange(klineSeries);
		//更新指标范围
		updateIndicatorRange(klineRenderer.getXAxisMin(), klineRenderer.getXAxisMax());
		//完成所有更新
		if (klineSeries.getItemCount() > 0) {
			// The MA legend starts at the newest bar.
			String ma = buildOverlayLegend(lastIndex, settings.getKlineMa());
			maLegendView.setText(Html.fromHtml(ma));
			invalidateCharts();
		}
		// dataLoaded is set last so onTick keeps buffering until the chart is built.
		dataLoaded = true;
	}

	private void mergeKLines(List<KLine> s, List<KLine> temp, KLine k1) {
		// Aggregates s into k1: summed volume, lowest low, highest high, open and symbol from the
		// first bar, close from the last; an empty s leaves k1 untouched.
		if (s.size() > 0) {
            double max = Double.MIN_VALUE, min = Double.MAX_VALUE;
            int volume = 0;
            for (KLine k : s) {
				max = Math.max(max, k.getHighestPrice());
				min = Math.min(min, k.getLowestPrice());
				volume += k.getVolume();
            }
			k1.setVolume(volume);
			k1.setLowestPrice(min);
			k1.setHighestPrice(max);
			//替换最后的一个k线
			k1.setStartPrice(s.get(0).getStartPrice());
            k1.setSymbol(s.get(0).getSymbol());
            k1.setEndPrice(s.get(s.size() - 1).getEndPrice());
        }
    }

    /**
     * 设置当前合约
     * @param symbol 合约号
     * @param code 代码
     */
	@SuppressWarnings("unchecked")
	public void setSymbol(String symbol, String code) {
		// 交易时间
		Map<?, ?> s = (Map<?, ?>) settings.checkSession(getContext()).getAttribute("com.lk.lktrader.trading_sig");
		// The session map read from the settings session attribute is keyed by the instrument's
		// product code, and the sessions for this code are used for minute positioning.
		tradingSessions = (List<TradeSegment>) s.get(InstrumentCache.getInstrumentByCode(code).getProductCode());
		priceFormat = TradeTextFormat.getPrecisionFormat(code);
        ((XYSeriesRenderer)klineRenderer.getSeriesRendererAt(0)).setTagPriceFormat(priceFormat);
		// Indices and buffers return to their start state for the new instrument: cursorOffset -1
		// blocks history reports until prependKLines, lastIndex -1 marks the series empty for
		// applyTick, and dataLoaded false makes onTick buffer again.
		cursorOffset = -1;
        firstIndex = 1;
        visibleStart = 1;
        lastIndex = -1;
		hasShortHistory = false;
        kLines.clear();
        kLineGroups.clear();
		dataLoaded = false;
		pendingTicks.clear();
		// The indicator objects drop their series data before the detail board is reset.
		clearIndicatorData();
		resetDetailBoard();
	}

	/**
	 * 切换周期
	 * @param cycle 指定周期
	 */
	public void setCycle(int cycle) {
		// Nothing changes while the series is empty. Otherwise bars are rebuilt from firstIndex 1,
		// and for minute cycles only the newest group is aggregated, so minute days prepended
		// earlier are no longer shown.
		if (klineSeries.getItemCount() > 0) {
			//清除原有数据
			clearIndicatorData();
            lastIndex = -1;
            firstIndex = 1;
            visibleStart = 1;
            //设置游标为最新日期
			if (cursorOffset != -1) {
				// A set cursor returns to 1 so history reports restart from the day before the
				// newest daily bar.
				cursorOffset = 1;
			}
			rebuildData(firstIndex, cycle);
			//更新范围
			updateXAxisRange(klineSeries);
			updateYAxisRange(klineSeries);
			updateIndicatorRange(klineRenderer.getXAxisMin(), klineRenderer.getXAxisMax());
			cycleView.setText(TradeTextFormat.klinePeriodName(cycle));
			resetDetailBoard();
			invalidateCharts();
		}
	}

    /**
     * 移动点数
     * @param delta 平移的K线条数, 负数向左, 正数向右
     */
	public void onScrollStep(int delta) {
        // A scroll toward older data (negative delta) at the left edge, where visibleStart equals
        // firstIndex, reports an earlier day to the host instead of moving.
        if (delta < 0 && visibleStart == firstIndex) {
            // 已到最左侧, 请求更早的数据
            notifyDateChanged();
        } else if (delta <= 0 || ((klineSeries.getItemCount() != 0) && (klineRenderer.getXAxisMax() <= (lastIndex +
                1)))) {
			// Left scrolls always move; right scrolls move only while xMax <= lastIndex + 1, so
			// with lastIndex 120 a window ending at 120.5 may move to 121.5 and then stops.
			shiftViewport(delta);
			resetDetailBoard();
		}
	}

    /**
     * 缩小. 先设置数据集的数量, 再设置X轴范围, 更新
     */
	public void zoomOut() {
        double min = 0.5;
        // Lowers the zoom level so slots get narrower and more bars fit; level 0 is the floor.
        if (settings.getKlineZoomLevel() > 0) {
			settings.setKlineZoomLevel(settings.getKlineZoomLevel() - 1);
			barWidth = (IndicatorTables.barWidths[settings.getKlineZoomLevel()] +
					IndicatorTables.scaleSteps[settings.getKlineZoomLevel()]) * density;
            // 屏幕数据量
			if (klineSeries.getItemCount() != 0) {
				//更新显示框
				klineRenderer.setBarWidth(IndicatorTables.barWidths[settings.getKlineZoomLevel()] *
						density);
				volumeRenderer.setBarWidth(IndicatorTables.barWidths[settings.getKlineZoomLevel()] *
						density);
				indicatorRenderer.setBarWidth(IndicatorTables.barWidths[settings.getKlineZoomLevel()]
						* density);
				// Indicator point size follows the bar width at two thirds of it.
				indicatorRenderer.setPointSize(IndicatorTables.barWidths[settings.getKlineZoomLevel()] *
						density / 1.5f);
                double max;
                // 可显示的K线数量
                int count = (int) (chartWidth / barWidth);
				// If count bars fit left of the current right edge capped at lastIndex + 0.5, the
				// window ends one slot past that edge; xMax 121.5, lastIndex 120 and count 60 give
				// max 121.5, min 61.5. Otherwise the window starts at 0.5 and an earlier day is
				// reported.
				if (Math.min(klineRenderer.getXAxisMax(), lastIndex + 0.5) - count >= firstIndex) {
					max = Math.min(klineRenderer.getXAxisMax(), lastIndex + 0.5) + 1;
                    min = max - count;
				} else {
					notifyDateChanged();
                    max = min + count;
				}
				// setXAxisRange runs after updateXAxisRange, so its max and min are the range that
				// stays.
				updateXAxisRange(klineSeries);
				setXAxisRange(max, min);
				updateYAxisRange(klineSeries);
				updateIndicatorRange(klineRenderer.getXAxisMin(), klineRenderer.getXAxisMax());
				invalidateCharts();
			}
		}
	}

    /**
     * 放大
     */
    public void zoomIn() {
        double min = 0.5;
        // Raises the zoom level up to the last barWidths entry; the window logic matches zoomOut
        // except that no earlier day is reported when the bars do not fill the view.
        if (settings.getKlineZoomLevel() < IndicatorTables.barWidths.length - 1) {
			settings.setKlineZoomLevel(settings.getKlineZoomLevel() + 1);
			// 柱状图宽度
			barWidth = (IndicatorTables.barWidths[settings.getKlineZoomLevel()] +
					IndicatorTables.scaleSteps[settings.getKlineZoomLevel()]) * density;
			// 屏幕数据量
			if (klineSeries.getItemCount() != 0) {
				//更新显示框
				klineRenderer.setBarWidth(IndicatorTables.barWidths[settings.getKlineZoomLevel()] *
						density);
				volumeRenderer.setBarWidth(IndicatorTables.barWidths[settings.getKlineZoomLevel()] *
						density);
				indicatorRenderer.setBarWidth(IndicatorTables.barWidths[settings.getKlineZoomLevel()]
						* density);
				indicatorRenderer.setPointSize(IndicatorTables.barWidths[settings.getKlineZoomLevel()] *
						density / 1.5f);
                double max;
                // 可显示的K线数量
                int count = (int) (chartWidth / barWidth);
				//当前可见范围
				if (Math.min(klineRenderer.getXAxisMax(), lastIndex + 0.5) - count >= firstIndex) {
					max = Math.min(klineRenderer.getXAxisMax(), lastIndex + 0.5) + 1;
                    min = max - count;
 				} else {
                    max = min + count;
				}
				updateXAxisRange(klineSeries);
				setXAxisRange(max, min);
				updateYAxisRange(klineSeries);
				updateIndicatorRange(klineRenderer.getXAxisMin(), klineRenderer.getXAxisMax());
				invalidateCharts();
			}
		}
	}

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		int orientation = newConfig.orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			//不做处理
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			//什么都不干
		} else {
			//未知状态
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 设置是否显示均线
	 * @param visible 是否可见
     */
	public void setAverageVisible(boolean visible) {
		// The flag is passed to hideAverage on both indicators, and the MA legend becomes
		// INVISIBLE rather than GONE so its layout space is kept.
		volumeIndicator.hideAverage(visible);
		klineIndicator.hideAverage(visible);
		int currentVisible = visible ? View.VISIBLE : View.INVISIBLE;
		maLegendView.setVisibility(currentVisible);
		resetDetailBoard();
		klineChartView.invalidate();
		volumeChartView.invalidate();
	}

	/**
	 * 设置指标是否显示
	 * @param visible 是否显示
     */
	public void setIndicatorVisible(boolean visible) {
		if (visible) {
			indicatorContainer.setVisibility(View.VISIBLE);
		} else {
			indicatorContainer.setVisibility(View.GONE);
		}
	}

	public void setIndicator(String indicator) {
        String pm = settings.getIndicator(indicator);
        if (!TextUtils.isEmpty(pm)) {
            pm = "(" + pm + ")";
        }
        paramsView.setText(indicator + pm);
        // The old indicator view is removed and a new indicator object is built on the same
        // renderer and dataset; it is initialized from firstIndex and shiftViewport(0) recomputes
        // its y range before the new view goes in at index 0, under the crosshair.
        indicatorContainer.removeView(indicatorChartView);
		//删除原来的数据, 直接设置数据
		this.indicator = IndicatorFactory.create(indicator, klineSeries, indicatorRenderer, indicatorDataset,
                resources);
		indicatorChartView = this.indicator.getView(getActivity());
		this.indicator.initData(firstIndex);
		//刷新范围
		shiftViewport(0);
		indicatorContainer.addView(indicatorChartView, 0);
		indicatorChartView.invalidate();
	}

	@Override
	public void onClick(View view) {
		// Cycles to the indicator after the current default in the comma list from
		// getIndicatorType, wrapping to the first; with "MACD,KDJ,RSI" and RSI current, (2 + 1) %
		// 3 picks MACD. A default missing from the list changes nothing, and taps before data is
		// loaded are ignored.
		switch(view.getId()) {
			case R.id.indicator_chart_layout:
				if (dataLoaded) {
                    String indicator = settings.getDefaultIndicator();
					String[] p = settings.getIndicatorType().split(",");
					for (int i = 0; i < p.length; i++) {
						if (p[i].equals(indicator)) {
                            try {
                                //下一个
                                indicator = p[(i + 1) % p.length];
								//设置默认指标
								settings.setDefaultIndicator(indicator);
							} catch(Exception e) {
								// If picking the next entry throws, the default falls back to
								// MACD.
								settings.setDefaultIndicator("MACD");
							}
							break;
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 刷新均线数据
	 * @param type 1为K线均线, 2为成交量均线
     */
	public void refreshMovingAverage(int type) {
		// Type 1 recomputes the candlestick MAs, type 2 the volume MAs; any other value only
		// resets the board.
		switch(type) {
			case 1:
				klineIndicator.refreshMADataset(firstIndex);
				klineChartView.invalidate();
				break;
			case 2:
				volumeIndicator.refreshMADataset(firstIndex);
				volumeChartView.invalidate();
				break;
		}
		resetDetailBoard();
	}

    /**
     * 刷新所有指标数据
     * @param index 指定索引
     */
    private void refreshIndicatorData(int index) {
		// All three indicators recompute from firstIndex, so prepended days stay included.
		klineIndicator.refreshData(firstIndex);
		volumeIndicator.refreshData(firstIndex);
		indicator.refreshData(firstIndex);
	}

	@Override
	public void onDestroyView() {
		// The chart views outlive the view hierarchy, so they are detached here; a view still
		// attached to an old parent could not be added to the containers of the next onCreateView.
		klineContainer.removeView(klineChartView);
		volumeContainer.removeView(volumeChartView);
		indicatorContainer.removeView(indicatorChartView);
		super.onDestroyView();
        // The host is notified after the base class has torn down the view.
        listener.onViewDestroyed();
    }

    @Override
	public void onSettingChanged(AppSettings.ChangeType type) throws Exception {
		// Indicator-type changes swap the indicator chart and cycle changes rebuild the bars, each
		// value read back from the settings.
		switch (type) {
			case klineIndicatorType:
				setIndicator(settings.getDefaultIndicator());
				break;
			case kLineCycle:
				setCycle(settings.getKlineCycle());
				break;
			default:break;
		}
	}

	/**
	 * Callbacks the host activity must implement: onDateSelected receives the day cursorOffset
	 * back and its reference close when the left edge is reached, onChartReady follows view
	 * creation, onLongPressStart follows a detected long press and onViewDestroyed follows view
	 * teardown.
	 */
	public interface KLineListener {
		void onDateSelected(String date, double preClose);
        void onChartReady();
        void onLongPressStart();
		void onViewDestroyed();
	}
}
