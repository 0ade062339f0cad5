/*
 * Draws an intraday chart: a price line and a running-average line in one achartengine view, with
 * colored volume bars below it, both sharing one X range built from the product's trading
 * sessions. setProduct resets the series and axes and sets the sessions that later calls read, so
 * it has to run first. Pushes that arrive before setHistory are copied into a pending list and
 * replayed once history is loaded; after that, each push goes straight into the series. Gestures
 * on the root layout zoom and pan the shared X range through setVisibleRange. A long press on the
 * price chart shows linked crosshairs with the selected point's time, price, average and volume.
 * Horizontal price markers sit over the price container and are moved whenever the Y bounds
 * change.
 */
package com.hc.hctrader.module.market;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.custom.CrosshairView;
import com.hc.hctrader.module.custom.MultiTouchLayout;
import com.hc.hctrader.util.TouchGestureDetector;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.KLine;
import com.lk.a.a.market.Order;
import com.lk.a.a.market.TradeSegment;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.util.TimeUtils;
import com.lk.jgjtrader.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.ColorBarChart;
import org.achartengine.chart.LineChart;
import org.achartengine.model.ColorBarSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * 分时线
 */
@SuppressLint("ClickableViewAccessibility")
public class TimeChartFragment extends BaseFragment {

    /**
     * Host activity, cast in onAttach. It is told when the view is built, when it is destroyed and
     * when a press starts on the price chart.
     */
    private ChartCallback callback;
    // 布局视图
    private View rootView;
    // 分时线布局
    private FrameLayout minuteContainer;
    // 交割数量布局
    private FrameLayout volumeContainer;
    // 分时
    private LineChart minuteChart;
    // 分时线试图
    private GraphicalView minuteChartView;
    // 交割量试图
    private GraphicalView volumeChartView;
    // 分时线十字线
    private CrosshairView minuteCrossLine;
    // 交割量十字线
    private CrosshairView volumeCrossLine;
    // 选中时候的指示器
    private TextView crossIndicatorText;
    // 选中点的均价
    private TextView avgPriceText;
    // 选中点的价格
    private TextView priceText;
    // 选中点的交易量
    private TextView volumeText;
    // 当前交易日
    private TextView tradingDayText;

    // 标志交割是否已经准备完毕
    private boolean ready = false;
    // 分时线数据集合器
    private XYSeries minuteSeries;
    // 均价线数据集合器
    private XYSeries avgSeries;
    // 交割量数据集合器
    private ColorBarSeries volumeSeries;
    // 分时数据集合类
    private XYMultipleSeriesDataset minuteDataset;
    // 交割量数据集合类
    private XYMultipleSeriesDataset volumeDataset;
    // 分时线渲染试图
    private XYMultipleSeriesRenderer minuteRenderer;
    // 交割数量渲染视图
    private XYMultipleSeriesRenderer volumeRenderer;
    // 产品代码
    private String productCode;
    // 资源操作
    private Resources resources = AppSettings.getInstance().getContext().getResources();
    // 尺寸
    private float scale = AppSettings.getInstance().getScale();
    // 价格格式化
    private NumberFormat priceFormat;
    // 产品的最小变动价位
    private double priceUnit;
    // 上次设置的纵轴最大值
    private double labeledMax = 0.0;
    // 上次设置的纵轴最小值
    private double labeledMin = 0.0;

    // 各产品的交易时间段
    private Map<String, List<TradeSegment>> sessionCache =
        (Map<String, List<TradeSegment>>) app.checkSession(getContext()).getAttribute("com.lk.lktrader.trading_sig");
    // 产品交易的时间段集合
    private List<TradeSegment> sessions;

    /**
     * Copies of pushes received while ready is false. setHistory drains them in arrival order, and
     * resetChart and clearSeries discard them.
     */
    private List<Order> pendingPoints = new ArrayList<>();

    // 最新行情点
    private Order latestPoint;
    // 上一次分时的价格
    private double previousPrice;
    // 分时偏移
    private int pointOffset;
    // 价格标线
    private Map<String, PriceMarker> markers = new HashMap<>();
    // 数据尚未加载完成时为 true
    private boolean pendingReset = true;
    // 线程
    private Handler handler = new Handler();

    private SelectionListener listener;

    /**
     * The host has to implement ChartCallback; otherwise a new ClassCastException is thrown whose
     * message is the host's toString plus a resource string.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            callback = (ChartCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + getResources().getString(R.string.k_line_timechart_classcast));
        }
    }

    /**
     * Datasets and renderers are built here, before onCreateView, because both chart views are
     * created from them there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 加载图表数据
        initDatasets();
        // 初始化渲染器
        initRenderers();
    }

    /**
     * Builds the layout, wires gestures, creates both chart views, crosshairs and text fields, and
     * calls onChartReady last, so the host reaches setProduct only after every view field is
     * assigned.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // 初始化布局
        rootView = inflater.inflate(R.layout.fragment_marketchart_timechart, container, false);

        // 手势监听；主要用于缩放：手势放大、缩小
        ((MultiTouchLayout) rootView).setOnGesturesChangeListener(new TouchGestureDetector.GestureListener() {
            @Override
            public void onGesture(TouchGestureDetector.TouchPoint tp, TouchGestureDetector.Gesture g, double distance, View view, MotionEvent event) {
                switch (g) {
                    case scale:
                        // 用手势滑动放大、缩小：焦点在视图宽度中的比例
                        double ratio = tp.x * 1.0f / view.getWidth();
                        // A focus past the right edge is clamped, so the focus never lies beyond
                        // the current maximum.
                        if (ratio > 1) {
                            ratio = 1;
                        }
                        // 获取最大的X值
                        double maxX = minuteRenderer.getXAxisMax();
                        // 求最小的x值
                        double minX = minuteRenderer.getXAxisMin();
                        // 求值域的长度
                        double valuePerDistance = maxX - minX;
                        // 获取焦点的具体X值
                        double focus = valuePerDistance * ratio + minX;
                        // Worked example: a visible range 0..100 with ratio 0.5 gives focus 50;
                        // distance 2 makes the span 100/(2*2)=25, so the range becomes 37.5..62.5
                        // before setVisibleRange rounds it. Distance 0 collapses the span to one
                        // unit.
                        if (distance != 0) {
                            valuePerDistance = valuePerDistance / (Math.abs(distance) * distance);
                        } else {
                            valuePerDistance = 1;
                        }
                        // 缩放的时候实际的最小坐标
                        minX = focus - valuePerDistance * ratio;
                        // 缩放的时候实际的最大坐标
                        maxX = focus + valuePerDistance * (1 - ratio);
                        // 设置x轴最大最小值
                        setVisibleRange(minX, maxX, false);
                        break;
                    case translation:// 位移
                        // 当前图表最大的X坐标
                        maxX = minuteRenderer.getXAxisMax();
                        // 当前图表最小的X坐标
                        minX = minuteRenderer.getXAxisMin();
                        // 将手势距离换算为横坐标单位：正数时区间向左移动，负数时向右移动
                        distance = distance / view.getWidth() * (maxX - minX);
                        // The pixel distance is scaled to X units by the visible span. For
                        // example, 100 px on a 1000 px view over the range 100..200 is 10 units,
                        // so the range becomes 90..190.
                        if (distance > 0) {// 向左移动
                            // 移动的值和当前的最小值比较，如果大于0，说明还可以滑动
                            if (minX - distance > 0) {
                                // 向左移动所以最大值和最小值减等同样的值
                                maxX -= distance;
                                minX -= distance;
                            } else {// 移动前的最小值距离左边已经不足一段距离了
                                // 区间对齐到左边界，保持区间长度
                                maxX -= minX;
                                // 最小坐标设置为0
                                minX = 0;
                                // Reached when the shift would take minX to 0 or below. For
                                // example, 5..105 shifted by 10 becomes 0..100, the span is kept,
                                // and a message is shown.
                                AppSettings.getInstance().showMessage(getString(R.string.has_arrived_in_the_left_side_of_the_border));
                            }
                        } else if (distance < 0) { // 向右移动
                            // 总共的单位数
                            int total = getPointCount();
                            // 计算最大X值 如果距离小于总共的单位数，说明还可以向右滑动
                            if (maxX - distance < total) {
                                // 设置新的局部最大和最小值
                                maxX -= distance;
                                minX -= distance;
                            } else { // 容许滑动的范围已经不足一段距离了
                                // 区间对齐到右边界，保持区间长度
                                minX += total - maxX;
                                // 最大值就为x总的单位数
                                maxX = total;
                                // For example, with a total of 300, the range 250..290 shifted by
                                // -20 would reach 310. It becomes 260..300 instead and a message
                                // is shown.
                                AppSettings.getInstance().showMessage(getString(R.string.has_reached_the_right_side_of_the_border));
                            }
                        }
                        // Both directions end here; setVisibleRange clamps and rounds again, and a
                        // zero distance re-applies the same range.
                        setVisibleRange(minX, maxX, false);
                        break;
                }
            }
        });

        minuteContainer = (FrameLayout) rootView.findViewById(R.id.minute_chart);
        volumeContainer = (FrameLayout) rootView.findViewById(R.id.volume_chart);

        // The line chart shares minuteDataset and minuteRenderer, so later series and axis changes
        // only need invalidate to appear.
        minuteChartView = ChartFactory.getLineChartView(getActivity(), minuteDataset, minuteRenderer);

        minuteChartView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Crosshair bounds follow the plot area: the view frame inset by the renderer
                // margins, which achartengine stores as top, left, bottom, right.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    int[] margins = ((LineChart) minuteChartView.getChart()).getRenderer().getMargins();
                    // minuteCrossLine is assigned further down, but this listener runs only on
                    // layout passes, which come after onCreateView returns.
                    minuteCrossLine.setBounds(
                        minuteChartView.getTop() + margins[0],
                        minuteChartView.getLeft() + margins[1],
                        minuteChartView.getBottom() - margins[2],
                        minuteChartView.getRight() - margins[3]
                    );
                }
            }
        });
        // Built on volumeDataset and volumeRenderer, with bar colors taken per point from the
        // ColorBarSeries.
        volumeChartView = ChartFactory.getColorBarChartView(getActivity(), volumeDataset, volumeRenderer,
            BarChart.Type.DEFAULT);
        volumeChartView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    int[] margins = ((ColorBarChart) volumeChartView.getChart()).getRenderer().getMargins();
                    volumeCrossLine.setBounds(
                        volumeChartView.getTop() + margins[0],
                        volumeChartView.getLeft() + margins[1],
                        volumeChartView.getBottom() - margins[2],
                        volumeChartView.getRight() - margins[3]
                    );
                }
            }
        });
        minuteContainer.addView(minuteChartView);
        // Index 0 keeps the volume chart under its crosshair. In the price container, the
        // crosshair and later markers are added after the chart and so draw over it.
        volumeContainer.addView(volumeChartView, 0);

        // Kept for toRealPoint in moveCross, which turns touch pixels into chart X values.
        minuteChart = (LineChart) minuteChartView.getChart();

        minuteCrossLine = new CrosshairView(getActivity(), false);
        volumeCrossLine = new CrosshairView(getActivity(), true);

        // Each crosshair is added after its chart, so it draws on top.
        minuteContainer.addView(minuteCrossLine);
        volumeContainer.addView(volumeCrossLine);

        crossIndicatorText = (TextView) rootView.findViewById(R.id.cross_indicator);
        // Raised so the indicator is not covered by the charts and crosshairs added before it.
        crossIndicatorText.bringToFront();

        // A press held for 800 ms without moving past touchSlop turns on crosshair mode. While
        // that mode is on, moves drag the crosshair, and a quick tap or a new press ends it.
        minuteChartView.setOnTouchListener(new View.OnTouchListener() {
            int touchSlop = AppSettings.getInstance().getTouchSlop();
            float lastX;
            float lastY;
            float downX;
            float downY;
            boolean pressed;
            boolean longPressFired;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // lastX and lastY are refreshed on every event, so the delayed runnable places the
                // crosshair at the latest finger position rather than the down position.
                boolean ret = true;
                lastX = event.getX();
                lastY = event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                        hideCross();
                        pressed = false;
                        longPressFired = false;
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // 通知开始按下
                        callback.onLongPressStart();
                        // 长按事件
                        pressed = true;
                        // When the crosshair is already showing, a new down hides it instead of
                        // scheduling another long press.
                        if (!longPressFired) {
                            // The runnable is never removed from the handler; the pressed flag
                            // checked inside stops a released or moved finger from triggering it.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (pressed) {
                                        longPressFired = true;
                                        moveCross(lastX, lastY);
                                    }
                                }
                            }, 800);
                        } else {
                            hideCross();
                            longPressFired = false;
                            pressed = false;
                        }
                        downX = lastX;
                        downY = lastY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moving past touchSlop before the long press fires clears pressed, which
                        // cancels the pending crosshair. The event is consumed.
                        if (pressed && !longPressFired && (Math.abs(lastX - downX) > touchSlop || Math.abs(lastY - downY) > touchSlop)) {
                            pressed = false;
                            longPressFired = false;
                            return ret;
                        } else if (longPressFired) {
                            moveCross(lastX, lastY);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (longPressFired) {
                            // A quick tap (under 800 ms and within touchSlop) while the crosshair
                            // shows dismisses it; a longer release leaves it visible.
                            if (event.getEventTime() - event.getDownTime() < 800 && Math.abs(lastX - downX) < touchSlop
                                && Math.abs(lastY - downY) < touchSlop) {
                                pressed = false;
                                hideCross();
                                longPressFired = false;
                                return ret;
                            }
                        } else {
                            // A release before the long press fired only clears pressed.
                            pressed = false;
                            return ret;
                        }
                        break;
                }
                // 多指时交给父布局处理手势，除非仍处于按下状态
                ret = event.getPointerCount() <= 1 || pressed;
                return ret;

            }
        });
        avgPriceText = (TextView) rootView.findViewById(R.id.selected_avg_price);
        priceText = (TextView) rootView.findViewById(R.id.selected_price);
        volumeText = (TextView) rootView.findViewById(R.id.selected_volume);
        tradingDayText = (TextView) rootView.findViewById(R.id.current_trading_day);

        // Tells the host that every view exists; calls that touch views, such as setProduct, rely
        // on this order.
        callback.onChartReady();

        return rootView;
    }

    /**
     *  修改产品
     * @param coinCode 产品基础代码
     * @param productCode 产品代码
     */
    public void setProduct(String coinCode, String productCode) {
        this.productCode = productCode;
        // addMarker refuses markers until setHistory clears this flag again.
        pendingReset = true;
        // Cleared so that setHistory seeds a fresh point from its lastPrice.
        latestPoint = null;
        // resetChart also sets ready to false, so pushes from here on are queued until setHistory
        // runs.
        resetChart();
        // 根据产品代码获取对应的产品详情
        Instrument in = InstrumentCache.getInstrumentByCode(productCode);
        // sessions come from the cache keyed by the instrument's product code, not by the
        // productCode argument.
        sessions = sessionCache.get(in.getProductCode());
        priceFormat = TradeTextFormat.getPrecisionFormat(productCode);
        // The price tick sets updatePriceRange's padding (5 ticks) and its minimum half-span (10
        // ticks).
        priceUnit = in.getPriceTick();
        tradingDayText.setText("--");
        // Has to follow the sessions assignment, because setupAxisLabels and setRangeMode read
        // sessions.
        setupAxisLabels();
        clearMarkers();
    }

    /**
     * 行情推送
     * @param kLine 推送的行情点
     */
    public void addPoint(Order kLine) {
        // 还没有就绪
        if (!ready) {
            if (pendingPoints != null) {
                // 准备集合中添加数据
                Order point = new Order();
                // Stores a copy made with copyFrom instead of the caller's object.
                point.copyFrom(kLine);
                pendingPoints.add(point);
            }
        } else {
            // Once setHistory has set ready, pushes are drawn at once.
            applyPoint(kLine);
        }
    }

    /**
     * 分时图历史数据
     * @param points
     * @param lastPrice
     */
    public void setHistory(List<KLine> points, double lastPrice) {
        // 单独属于分时图的属性，直接判断
        if (latestPoint == null) {
            // On the first load after setProduct, the commission, price and profit fields all
            // start at lastPrice.
            latestPoint = new Order();
            // 基准价
            latestPoint.setCommission(lastPrice);
            // 当前的价格
            latestPoint.setPrice(lastPrice);
            // 开盘价
            latestPoint.setProfit(lastPrice);
        } else {
            // On a later load, a zero lastPrice keeps the earlier commission, and that value is
            // then used below as the Y-axis center.
            if (lastPrice != 0) {
                // 基准价
                latestPoint.setCommission(lastPrice);
            } else {
                lastPrice = latestPoint.getCommission();
            }
        }
        // Null or empty history skips series building but still drains pending points and sets
        // ready.
        if (points != null && points.size() > 0) {
            // 获取默认的值
            KLine point = points.get(0);
            // 当前的产品代码
            latestPoint.setSymbol(point.getPeriod());
            // totalAmount sums closes, or fallbacks, and averagePrice divides it by the count of
            // entries read so far, including unplotted ones.
            double totalAmount = 0;
            double averagePrice = 0;
            // 当前点的位置
            int currentIndex;
            // 历史点的位置
            int historyIndex = 0;
            // 分时线缓存
            XYSeries.Cache lsCache = minuteSeries.prepareCache();
            // 均价线缓存
            XYSeries.Cache asCache = avgSeries.prepareCache();
            // 遍历数据
            for (int i = 0; i < points.size(); i++) {
                // 获取对应下标的数据
                point = points.get(i);
                // 获取对应时间节点的下标
                currentIndex = TimeUtils.toPosition(TimeUtils.wrapMinuteAtLeast(point.getSequence(), sessions.get(0).getSequence()), sessions);
                // Entries mapped to -1 are not plotted. They still add the current average, or
                // their own close if there is none yet, to the sum, so the average at the next
                // plotted entry does not shift.
                if (currentIndex == -1) {
                    // 平均价是否存在，不存在为现在K线的价格
                    totalAmount += averagePrice != 0 ? averagePrice : point.getEndPrice();
                } else {
                    // Reaching position 0, or going back below the last position, drops everything
                    // gathered so far, so only the last increasing run of positions is kept.
                    if (currentIndex == 0) {
                        lsCache.clear();
                        asCache.clear();
                        volumeSeries.clear();
                    }
                    if (historyIndex > currentIndex) {
                        lsCache.clear();
                        asCache.clear();
                        volumeSeries.clear();
                    }
                    // Worked example: closes 10, 12 and 14 at positions 0, 1 and 2 give averages
                    // 10, 11 and 12.
                    lsCache.put(currentIndex, point.getEndPrice());
                    totalAmount += point.getEndPrice();
                    averagePrice = totalAmount / (i + 1);
                    asCache.put(currentIndex, averagePrice);
                    // Bar color compares a bar's end price with its start price: green when lower,
                    // red when higher, gray when equal.
                    int color = 0;
                    // 柱状图的颜色问题
                    if (point.getEndPrice() < point.getStartPrice()) {
                        color = resources.getColor(R.color.theme_green);
                    } else if (point.getEndPrice() > point.getStartPrice()) {
                        color = resources.getColor(R.color.theme_red);
                    } else {
                        color = resources.getColor(R.color.gray);
                    }
                    // volumeSeries is written directly, while the two line series go through
                    // caches that are committed after the loop.
                    volumeSeries.add(currentIndex, point.getVolume(), color);
                    historyIndex = currentIndex;
                }
            }
            // Committing publishes the cached points, so the avgSeries read below sees the last
            // average.
            lsCache.commit();
            asCache.commit();
            // The last average is kept in limitPrice; applyMinutePoint uses it to continue the
            // average when the previous position has no point.
            latestPoint.setLimitPrice(avgSeries.getY(avgSeries.getItemCount() - 1));
            latestPoint.setPrice(point.getEndPrice());
            // 清空坐标数据，
            minuteRenderer.clearYTextLabels();
            // 重置坐标数据
            volumeRenderer.clearYTextLabels();
            // The volume axis runs from 0 to the tallest bar, with a label only at the top.
            volumeRenderer.setYAxisMax(volumeSeries.getMaxY());
            volumeRenderer.setYAxisMin(0);
            volumeRenderer.addYTextLabel(volumeSeries.getMaxY(), String.valueOf((int) volumeSeries.getMaxY()));
            volumeRenderer.addYTextLabel(0, "");

            // Y bounds are taken from the series extremes around lastPrice; markers then pick
            // their label side from the new data.
            updatePriceRange(minuteSeries.getMaxY(), minuteSeries.getMinY(), lastPrice);
            updateMarkerValues();

            tradingDayText.setText(point.getSymbol());
        }

        // Pending pushes replay in arrival order after history so that they extend it; the loop
        // runs over a copy of the list.
        if (pendingPoints.size() > 0) {
            for (Order pendingPoint : new ArrayList<>(pendingPoints)) {
                applyPoint(pendingPoint);
            }
            pendingPoints.clear();
        }

        // From here on, addPoint applies pushes immediately.
        ready = true;
        minuteChartView.invalidate();
        volumeChartView.invalidate();
        pendingReset = false;
        // Rounds the last plotted X to the nearest integer and scrolls so that it is visible.
        keepVisible((int) (minuteSeries.getMaxX() + 0.5));
    }


    /**
     * 查询分时线
     *
     * @param list
     */
    public void setLatest(List<Order> list) {
        // Only copies the last order into latestPoint; nothing is drawn.
        if (list != null && !list.isEmpty()) {
            if (latestPoint == null) {
                latestPoint = new Order();
            }
            latestPoint.copyFrom(list.get(list.size() - 1));
        }
    }

    // 单点分时线
    private void applyPoint(Order point) {
        // 一天结束
        if (point.isClosed()) {
            // A closed point starts over: the day label shows its code, the series and latestPoint
            // are cleared, and the Y range is rebuilt from its stop, filled and commission prices
            // as high, low and center.
            tradingDayText.setText(point.getCode());
            clearSeries();
            // 最高价，最低价，基准价
            updatePriceRange(point.getStopPrice(), point.getFilledPrice(), point.getCommission());
            // pointOffset is subtracted from the point counts in applyMinutePoint's average; in
            // this class it is only ever set to 0.
            pointOffset = 0;
        }
        // 应用实时推送
        applyRealtimePoint(point);
    }

    // 实时推送
    private void applyRealtimePoint(Order point) {
        // 当前的状态
        int operType = point.getCloseCount();
        // 只处理类型为 513 的推送
        if (operType == 513) {
            // 队列信息
            if (point.getExitLots() != 0) {
                // A point with nonzero exitLots becomes latestPoint and carries over the previous
                // limitPrice, so the running average continues from it.
                if (latestPoint != null) {
                    point.setLimitPrice(latestPoint.getLimitPrice());
                }
                latestPoint = point;
            }
            // Every point that passes the type check is plotted, whether or not it became
            // latestPoint.
            applyMinutePoint(point);
            if (point.getExitLots() != 0) {
                latestPoint.copyFrom(point);
            }
        }
    }

    /**
     * Clamps the touch to the crosshair bounds and converts it to a chart X. Positions left of 0
     * or past the last plotted X are ignored.
     */
    private void moveCross(float x, float y) {
        int[] co = minuteCrossLine.clampToBounds(x, y);
        int realX = (int) minuteChart.toRealPoint(co[0], co[1])[0];
        if (realX < 0 || realX > minuteSeries.getMaxX()) {
            return;
        }
        showCrossLine(co, realX);
    }

    // 线性顺序
    private void setupAxisLabels() {
        // 获取交易的区间段
        TradeSegment firstSession = sessions.get(0);
        // 第一段起点
        minuteRenderer.addXTextLabel(firstSession.getStartX(), "");
        // The price chart gets blank labels at session edges, which draw grid lines only, while
        // the volume chart shows the clock time there.
        volumeRenderer.addXTextLabel(firstSession.getStartX(), TimeUtils.formatHourMinute(firstSession.getSequence()));
        // 第一段结束
        int endX = firstSession.getStartX() + firstSession.getEndSequence() - firstSession.getSequence();
        minuteRenderer.addXTextLabel(endX, "");
        volumeRenderer.addXTextLabel(endX, TimeUtils.formatHourMinute(firstSession.getEndSequence()));

        // 其余各段的终点
        for (int i = 1; i < sessions.size(); i++) {
            TradeSegment session = sessions.get(i);
            // A session's end X is its start X plus its length in sequence units. For example,
            // start X 150, sequence 780 and end sequence 900 give 270.
            endX = session.getStartX() + session.getEndSequence() - session.getSequence();
            minuteRenderer.addXTextLabel(endX, "");
            volumeRenderer.addXTextLabel(endX, TimeUtils.formatHourMinute(session.getEndSequence()));
        }
        // 横坐标最大值的字段
        minuteRenderer.setXAxisMax(endX);
        // 横坐标最小值的字段
        minuteRenderer.setXAxisMin(0);

        // Both charts first span the whole day; setRangeMode may narrow that afterwards.
        volumeRenderer.setXAxisMax(endX);
        volumeRenderer.setXAxisMin(0);

        // Placeholder Y ranges with blank labels are used until data arrives.
        minuteRenderer.setYAxisMax(2.0);
        minuteRenderer.setYAxisMin(0.0);
        minuteRenderer.addYTextLabel(0, "");
        minuteRenderer.addYTextLabel(1, "");
        minuteRenderer.addYTextLabel(2, "");

        volumeRenderer.setYAxisMax(1.0);
        volumeRenderer.setYAxisMin(0.0);
        volumeRenderer.addYTextLabel(0, "");
        volumeRenderer.addYTextLabel(1, "");

        setRangeMode(0);
    }

    /**
     * Uses the saved split points: mode 0 shows 0..arr[0], mode 1 shows arr[0]..arr[1], and mode 2
     * shows arr[1] to the end. The mode used is saved per product; without split points, nothing
     * changes.
     */
    private void setRangeMode(int mode) {
        int total = getPointCount();
        AppSettings set = AppSettings.getInstance();
        Instrument in = InstrumentCache.getInstrumentByCode(productCode);
        float[] arr = getPriceLimits(in.getProductCode());
        if (arr != null) {
            // A part two units or narrower falls back to mode 1; for example, arr[0] = 1.5 with
            // mode 0 gives mode 1. At least two values are read from arr.
            if ((arr[0] <= 2 && mode == 0) || (total - arr[1] <= 2 && mode == 2)) {
                mode = 1;
            }
            switch (mode) {
                case 0:
                    setVisibleRange(0, arr[0], false);
                    break;
                case 1:
                    setVisibleRange(arr[0], arr[1], false);
                    break;
                case 2:
                    setVisibleRange(arr[1], total, false);
                    break;
                default:
                    break;
            }
            set.saveTimeChartShowPos(in.getProductCode(), mode);
        }
    }

    /**
     * Scrolls only when count lies outside the window (min, max]. With split points, it jumps to
     * the part that contains count.
     */
    private void keepVisible(int count) {
        double oldMin = minuteRenderer.getXAxisMin();
        double oldMax = minuteRenderer.getXAxisMax();
        // 点位落在当前显示区间内时不需要调整显示区间
        boolean update = !(count <= oldMax && count > oldMin);
        // While the startup flag is set, no scrolling happens.
        if (AppSettings.getInstance().getStartupFlag()) {
            update = false;
        }

        if (update) {
            Instrument in = InstrumentCache.getInstrumentByCode(productCode);
            float[] arr = getPriceLimits(in.getProductCode());
            if (arr != null) {
                int total = getPointCount();
                // Example: window 0..100, split points 100 and 200, total 300. Count 150 gives
                // 100..200, and count 250 gives 100..300.
                double min = count <= oldMin ? 0 : oldMax;
                // When count lies at or left of the window's start, the new window is 0 to the old
                // start.
                if (count <= oldMin) {
                    oldMax = oldMin;
                } else if (count <= arr[0]) {
                    oldMax = arr[0];
                } else if (count <= arr[1]) {
                    oldMax = arr[1];
                } else {
                    oldMax = total;
                }
                setVisibleRange(min, oldMax, false);
            } else if (count <= oldMin) {
                setVisibleRange(0, oldMin, false);
            } else if (count > oldMax) {
                setVisibleRange(oldMax, getPointCount(), false);
            }
        }
    }

    /**
     * Total X units are the end X of the last session, using the same formula as setupAxisLabels;
     * sessions must not be empty.
     */
    private int getPointCount() {
        TradeSegment lastSession = sessions.get(sessions.size() - 1);
        return lastSession.getStartX() + lastSession.getEndSequence() - lastSession.getSequence();
    }


    private float[] getPriceLimits(String code) {
        AppSettings set = AppSettings.getInstance();
        float[] arr;
        String tmp = set.getTimePoint(code);
        // A null or empty saved string yields null, which callers treat as having no split points.
        if (TextUtils.isEmpty(tmp)) {
            arr = null;
        } else {
            // For example, "120,240" becomes {120, 240}; a part that is not a number makes
            // Float.parseFloat throw NumberFormatException.
            String[] splits = tmp.split(",");
            arr = new float[splits.length];
            for (int i = 0; i < splits.length; ++i) {
                arr[i] = Float.parseFloat(splits[i]);
            }
        }
        return arr;
    }

    /**
     * The Y range is centered on commission. It is padded 5 ticks beyond the data, high and low,
     * and spans at least 10 ticks either way.
     */
    private void updatePriceRange(double high, double low, double commission) {
        minuteRenderer.clearYTextLabels();
        double long_stop = commission + 10 * priceUnit;
        double short_stop = commission - 10 * priceUnit;
        double diff = 5 * priceUnit;
        // Example with a tick of 1 and center 100: data 98..120, high 104 and low 97 give max 125
        // and min 92, then min 90 from the floor. The half-span is 25, so the final range is
        // 75..125.
        double max = Math.max(minuteSeries.getMaxY(), Math.max(high, commission)) + diff;
        double min = Math.min(minuteSeries.getMinY(), Math.min(low, commission)) - diff;
        max = Math.max(max, long_stop);
        min = Math.min(min, short_stop);
        // 以基准价为中心对称
        double range = Math.max(max - commission, commission - min);
        max = Math.max(max, commission + range);
        min = Math.min(min, commission - range);
        // A nonzero margin on latestPoint widens the range to include margin at the top and fee at
        // the bottom; this step can only widen it.
        if (latestPoint != null && latestPoint.getMargin() != 0) {
            if (max > latestPoint.getMargin() || min < latestPoint.getFee()) {
                max = Math.max(latestPoint.getMargin(), max);
                min = Math.min(latestPoint.getFee(), min);
            }
        }
        minuteRenderer.setYAxisMax(max);
        minuteRenderer.setYAxisMin(min);
        // Only three price labels are drawn: center, top and bottom.
        minuteRenderer.addYTextLabel(commission, priceFormat.format(commission));
        minuteRenderer.addYTextLabel(max, priceFormat.format(max));
        minuteRenderer.addYTextLabel(min, priceFormat.format(min));
        // Markers are moved only when the bounds actually change, since their position depends on
        // them.
        if (labeledMax != max || labeledMin != min) {
            labeledMax = max;
            labeledMin = min;
            refreshMarkerPositions();
        }
    }

    /**
     * Callers go through resetVolumeRange, which clears earlier labels first so that an old top
     * label does not remain.
     */
    private void setVolumeRange(int max) {
        volumeRenderer.setYAxisMax(max);
        volumeRenderer.addYTextLabel(max, String.valueOf(max));
        volumeRenderer.addYTextLabel(0, String.valueOf(0));
    }

    private void resetVolumeRange(int max) {
        volumeRenderer.clearYTextLabels();
        setVolumeRange(max);
    }

    private String formatTime(int x) {
        return TimeUtils.formatHourMinute(toXIndex(x));
    }

    // 将横坐标换算为对应的分钟数
    private int toXIndex(int x) {
        // Finds the first session starting after x and maps x into the one before it as sequence +
        // (x - startX). With sessions (start X 0, sequence 540) and (start X 150, sequence 780),
        // x=20 gives 560 and x=160 gives 790.
        if (x >= 0) {
            TradeSegment lastTs = null;
            for (TradeSegment ts : sessions) {
                if (x < ts.getStartX()) {
                    // An x before the first session's start returns that session's sequence.
                    return lastTs == null ? ts.getSequence() : lastTs.getSequence() + x - lastTs.getStartX();
                }
                lastTs = ts;
            }
            return lastTs.getSequence() + x - lastTs.getStartX();
        } else {
            // A negative x returns a fixed constant without reading sessions.
            return -240;
        }
    }

    /**
     * The push's lots are mapped to a position like the history sequences are, its price gives the
     * value and triggerFlag gives the volume. Positions 0 and below are ignored entirely.
     */
    private void applyMinutePoint(Order point) {
        // 返回点的位置
        int position = TimeUtils.toPosition(TimeUtils.wrapMinuteAtLeast(point.getLots(), sessions.get(0).getSequence()), sessions);
        double value = point.getPrice();
        int volume = point.getTriggerFlag();
        // Taken before this push is added, so the volume axis grows only when a bar exceeds the
        // earlier tallest bar, and it never shrinks here.
        int highestVolume = (int) volumeSeries.getMaxY();
        int gray = resources.getColor(R.color.gray);
        if (position > 0) {
            double avg;
            double commission;
            // With no latestPoint, positions 0..position-1 are filled with the profit value and
            // gray bars. For example, profit 10, position 3 and price 14 give an average of
            // (10+3*14)/4 = 13.
            if (latestPoint == null) {
                // 补齐此前没有数据的点
                for (int i = 0; i < position; i++) {
                    avgSeries.add(i, point.getProfit());
                    minuteSeries.add(i, point.getProfit());
                    volumeSeries.add(i, volume, gray);
                }
                commission = point.getProfit();
                avg = (commission + position * value) / (position + 1);
            } else {
                // Extends the average from the previous position. For example, average 11 at index
                // 1 and price 14 give (11*2+14)/3 = 12.
                int previous = avgSeries.getIndexForKey(position - 1);
                if (previous < 0) {
                    // With no point at the previous position, the saved limitPrice and the total
                    // item count are used. If limitPrice is 0, the current price becomes the
                    // average.
                    if (latestPoint.getLimitPrice() == 0) {
                        latestPoint.setLimitPrice(latestPoint.getPrice());
                        avg = latestPoint.getPrice();
                    } else {
                        avg = (latestPoint.getLimitPrice() * (avgSeries.getItemCount() - pointOffset) + point.getPrice())
                            / (avgSeries.getItemCount() + 1 - pointOffset);
                    }
                } else {
                    commission = avgSeries.getY(previous) * (previous + 1 - pointOffset) + value;
                    avg = commission / (previous + 2 - pointOffset);
                }
            }
            // A new position adds a point and a gray bar and records previousPrice. An existing
            // position with nonzero volume adds the price and average again and adds the volume to
            // that bar.
            int index = minuteSeries.getIndexForKey(position);
            if (index < 0) {
                avgSeries.add(position, avg);
                minuteSeries.add(position, value);
                this.previousPrice = value;
                volumeSeries.add(position, volume, gray);
                keepVisible(position);
            } else if (point.getTriggerFlag() != 0) {
                avgSeries.add(position, avg);
                minuteSeries.add(position, value);
                int latestVolume = (int) volumeSeries.getY(index);
                int color;
                // previousPrice is set only when a position opens, so the color compares the
                // latest price with that position's first price.
                if (value < this.previousPrice) {
                    color = resources.getColor(R.color.theme_green);
                } else if (value > this.previousPrice) {
                    color = resources.getColor(R.color.theme_red);
                } else {
                    color = resources.getColor(R.color.gray);
                }
                volumeSeries.add(position, latestVolume + volume, color);
                keepVisible(position);
                volume = latestVolume + volume;
            }
            // The computed average is written back on the point; applyRealtimePoint then keeps it
            // in latestPoint for the next push.
            point.setLimitPrice(avg);
            updatePriceRange(point.getStopPrice(), point.getFilledPrice(), point.getCommission());
            updateMarkerValues();
            if (volume > highestVolume) {
                resetVolumeRange(volume);
            }
            minuteChartView.invalidate();
            volumeChartView.invalidate();
        }
    }

    /**
     * Axes, legends, pan, zoom and automatic labels are switched off, so only labels added by
     * addXTextLabel or addYTextLabel appear. Zero margins let each plot fill its view.
     */
    private void initRenderers() {
        minuteRenderer = new XYMultipleSeriesRenderer();
        volumeRenderer = new XYMultipleSeriesRenderer();
        minuteRenderer.setShowAxes(false);
        minuteRenderer.setApplyCustomizedYAxisLabel(true);
        minuteRenderer.setPanEnabled(false);
        minuteRenderer.setZoomEnabled(false, false);
        minuteRenderer.setShowLegend(false);
        minuteRenderer.setShowGrid(true);
        minuteRenderer.setApplyBackgroundColor(true);
        minuteRenderer.setLabelsTextSize(10.0f * scale);
        minuteRenderer.setMarginsColor(resources.getColor(R.color.theme_white));
        minuteRenderer.setXLabels(0);
        minuteRenderer.setYLabels(0);
        minuteRenderer.setShowCustomTextGrid(true);
        minuteRenderer.setMargins(new int[]{0, 0, 0, 0});
        minuteRenderer.setAxesColor(resources.getColor(R.color.window_border));
        minuteRenderer.setGridColor(resources.getColor(R.color.window_border));
        minuteRenderer.setLabelsColor(resources.getColor(R.color.text_general));
        minuteRenderer.setXLabelsPadding(0.0f);
        minuteRenderer.setAntialiasing(true);
        minuteRenderer.setLegendHeight(-1);

        volumeRenderer.setShowAxes(false);
        volumeRenderer.setPanEnabled(false);
        volumeRenderer.setZoomEnabled(false, false);
        volumeRenderer.setShowLegend(false);
        volumeRenderer.setShowGrid(true);
        volumeRenderer.setLabelsTextSize(10.0f * scale);
        volumeRenderer.setMarginsColor(resources.getColor(R.color.theme_title));
        volumeRenderer.setXLabels(0);
        volumeRenderer.setYLabels(0);
        volumeRenderer.setShowCustomTextGrid(true);
        volumeRenderer.setMargins(new int[]{0, 0, 0, 0});
        volumeRenderer.setAxesColor(resources.getColor(R.color.window_border));
        volumeRenderer.setGridColor(resources.getColor(R.color.window_border));
        volumeRenderer.setLabelsColor(resources.getColor(R.color.text_general));
        volumeRenderer.setXLabelsColor(resources.getColor(R.color.text_general));
        volumeRenderer.setAntialiasing(true);
        volumeRenderer.setBarWidth(scale * 0.0f);

        // 分时线
        XYSeriesRenderer minuteLineRenderer = new XYSeriesRenderer();
        minuteLineRenderer.setLineWidth(scale);
        minuteLineRenderer.setColor(resources.getColor(R.color.price));
        // Renderer order must match the series order in initDatasets: the price line first, then
        // the average.
        minuteRenderer.addSeriesRenderer(minuteLineRenderer);
        // 均价线
        XYSeriesRenderer avgLineRenderer = new XYSeriesRenderer();
        avgLineRenderer.setLineWidth(scale);
        avgLineRenderer.setColor(resources.getColor(R.color.averager_series));
        minuteRenderer.addSeriesRenderer(avgLineRenderer);
        // 成交量柱
        XYSeriesRenderer volumeBarRenderer = new XYSeriesRenderer();
        volumeBarRenderer.setColor(resources.getColor(R.color.averager_series));
        volumeBarRenderer.setLineWidth(scale);
        volumeRenderer.addSeriesRenderer(volumeBarRenderer);
    }

    private void initDatasets() {
        minuteDataset = new XYMultipleSeriesDataset();
        volumeDataset = new XYMultipleSeriesDataset();
        minuteSeries = new XYSeries("minuteChartLine");
        avgSeries = new XYSeries("minuteChartAvgLine");
        volumeSeries = new ColorBarSeries("volumeChartCylindars");
        // Price then average in minuteDataset, matching the renderer order above.
        minuteDataset.addSeries(minuteSeries);
        minuteDataset.addSeries(avgSeries);
        volumeDataset.addSeries(volumeSeries);
    }

    /**
     * The volume crosshair follows X only, so it marks the same time as the price crosshair.
     */
    private void setCrossPosition(float x, float y) {
        minuteCrossLine.setYValue(y);
        minuteCrossLine.setXValue(x);
        volumeCrossLine.setXValue(x);
        minuteCrossLine.setColor(getResources().getColor(R.color.market_chart_touch_line));
        volumeCrossLine.setColor(getResources().getColor(R.color.market_chart_touch_line));
    }

    private void hideCross() {
        minuteCrossLine.setVisibility(View.INVISIBLE);
        volumeCrossLine.setVisibility(View.INVISIBLE);
        crossIndicatorText.setVisibility(View.INVISIBLE);
    }

    private void showCrossLine(int[] co, int realX) {
        setCrossPosition(co[0], co[1]);
        // 指示器居中于十字线，但不超出图表左右边界
        ((FrameLayout.LayoutParams) crossIndicatorText.getLayoutParams()).leftMargin = Math.min(
            minuteChartView.getRight() - minuteRenderer.getMargins()[3] - crossIndicatorText.getWidth(),
            Math.max(minuteChartView.getLeft() + minuteRenderer.getMargins()[1], co[0] - crossIndicatorText.getWidth() / 2));
        double price = 0.0;
        double avg = 0.0;
        int volume = 0;
        // Before any latestPoint exists, the indicator and crosshairs stay hidden.
        if (latestPoint != null) {
            double commission = latestPoint.getCommission();
            // When a lookup at realX throws, the values stay 0 and the texts show zeros.
            try {
                price = minuteSeries.getYByX(realX);
                avg = avgSeries.getYByX(realX);
                volume = volumeSeries.getYByX(realX).intValue();
            } catch (Exception e) {
                // 该位置没有数据时保持默认值
            }
            // Change relative to commission; for example, price 102 against 100 shows 2%.
            double percent = (price - commission) * 100.0 / commission;
            crossIndicatorText.setText(TradeTextFormat.colorizeLabelValue(price - commission, formatTime(realX) + "  ",
                TradeTextFormat.getPriceFormat().format(percent) + "%"));
            priceText.setText(priceFormat.format(price));
            avgPriceText.setText(priceFormat.format(avg));
            volumeText.setText(String.valueOf(volume));
            minuteCrossLine.invalidate();
            volumeCrossLine.invalidate();
            minuteCrossLine.setVisibility(View.VISIBLE);
            volumeCrossLine.setVisibility(View.VISIBLE);
            crossIndicatorText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Unlike clearSeries, this sets ready to false and also clears the X labels; latestPoint is
     * left for setProduct to clear.
     */
    private void resetChart() {
        ready = false;
        pendingPoints.clear();
        hideCross();
        priceText.setText("");
        avgPriceText.setText("");
        volumeText.setText("");
        minuteSeries.clear();
        avgSeries.clear();
        volumeSeries.clear();
        volumeRenderer.clearYTextLabels();
        volumeRenderer.clearXTextLabels();
        minuteRenderer.clearXTextLabels();
        minuteRenderer.clearYTextLabels();
        minuteChartView.invalidate();
        volumeChartView.invalidate();
    }

    /**
     * Used when a day closes: keeps ready and the X labels, but clears latestPoint and the pending
     * points.
     */
    private void clearSeries() {
        latestPoint = null;
        pendingPoints.clear();
        hideCross();
        priceText.setText("");
        avgPriceText.setText("");
        volumeText.setText("");
        minuteSeries.clear();
        avgSeries.clear();
        volumeSeries.clear();
        volumeRenderer.clearYTextLabels();
        minuteRenderer.clearYTextLabels();
        minuteChartView.invalidate();
        volumeChartView.invalidate();
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    public interface SelectionListener {
    }

    /**
     * Has to be implemented by the host activity, as enforced in onAttach.
     */
    public interface ChartCallback {
        void onChartReady();

        void onViewDestroyed();

        void onLongPressStart();
    }

    /**
     * Rounds to integers, clamps to 0..total and keeps at least one unit. It applies the result to
     * both charts and labels the window's edges with times.
     */
    public void setVisibleRange(double minX, double maxX, boolean cross) {
        int min = (int) (minX + 0.5);
        int max = (int) (maxX + 0.5);
        if (min < 0) {
            min = 0;
        }
        int total = getPointCount();
        if (max > total) {
            max = total;
        }
        // 区间至少保留一个单位
        if (max - min < 1) {
            // For example, 0..0 becomes 0..1, total..total becomes total-1..total, and any other
            // single point gains one unit on the right.
            if (min == 0) {
                max = min + 1;
            } else if (max == total) {
                min = max - 1;
            } else {
                max = max + 1;
            }
        }
        minuteRenderer.setXAxisMax(max);
        minuteRenderer.setXAxisMin(min);

        volumeRenderer.setXAxisMax(max);
        volumeRenderer.setXAxisMin(min);

        volumeRenderer.clearXTextLabels();
        minuteRenderer.clearXTextLabels();

        volumeRenderer.addXTextLabel(min, formatTime(min));
        volumeRenderer.addXTextLabel(max, formatTime(max));

        // True for the full range 0..total and for any window whose center is within half a unit
        // of the day's center. Session edge labels are then added back.
        if (Math.abs(max + min - (total + 0)) <= 1) {
            TradeSegment firstSession = sessions.get(0);
            minuteRenderer.addXTextLabel(firstSession.getStartX(), "");
            volumeRenderer.addXTextLabel(firstSession.getStartX(), TimeUtils.formatHourMinute(firstSession.getSequence()));
            int endX = firstSession.getStartX() + firstSession.getEndSequence() - firstSession.getSequence();
            minuteRenderer.addXTextLabel(endX, "");
            volumeRenderer.addXTextLabel(endX, TimeUtils.formatHourMinute(firstSession.getEndSequence()));
            for (int i = 1; i < sessions.size(); i++) {
                TradeSegment session = sessions.get(i);
                endX = session.getStartX() + session.getEndSequence() - session.getSequence();
                minuteRenderer.addXTextLabel(endX, "");
                volumeRenderer.addXTextLabel(endX, TimeUtils.formatHourMinute(session.getEndSequence()));
            }
        }
        minuteChartView.invalidate();
        volumeChartView.invalidate();
    }

    /**
     * Removes every marker view from the price container and empties the map.
     */
    public void clearMarkers() {
        for (PriceMarker marker : markers.values()) {
            minuteContainer.removeView(marker.view);
        }
        markers.clear();
    }

    public boolean removeMarker(String key) {
        PriceMarker marker = markers.remove(key);
        boolean removed;
        if (marker == null) {
            removed = false;
        } else {
            minuteContainer.removeView(marker.view);
            removed = true;
        }
        return removed;
    }

    /**
     * A marker under the same key is replaced. Returns false when the key is null, or while
     * pendingReset is set (before setHistory completes or after onDestroy).
     */
    public boolean addMarker(String key, double price, CharSequence text, LineStyle style) {
        boolean added = false;
        if (key != null) {
            removeMarker(key);
            // 数据加载完成后才添加标线
            if (!pendingReset) {
                PriceMarker marker = new PriceMarker(getActivity(), text, price, style);
                minuteContainer.addView(marker.view);
                // position sets the height on the layout params, so it has to run after addView
                // has given the view its params.
                marker.position();
                markers.put(key, marker);
                added = true;
            }
        }
        return added;
    }

    /**
     * Called when the Y bounds change, since a marker's Y depends on them.
     */
    private void refreshMarkerPositions() {
        for (PriceMarker marker : markers.values()) {
            marker.position();
        }
    }

    /**
     * Re-chooses each marker's visible label after new data arrives.
     */
    private void updateMarkerValues() {
        for (PriceMarker marker : markers.values()) {
            marker.updateSide();
        }
    }

    /**
     * Each style gives the drawable used as the marker line's background.
     */
    public enum LineStyle {
        redLine(R.drawable.shape_red_line), redDottedLine(R.drawable.shape_red_dotted_line),
        greenLine(R.drawable.shape_green_line), greenDottedLine(R.drawable.shape_green_dotted_line),
        blackDottedLine(R.drawable.shape_black_dotted_line), yellowLine(R.drawable.shape_yellow_line);

        int drawableId;

        LineStyle(int drawableId) {
            this.drawableId = drawableId;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        callback.onViewDestroyed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Blocks addMarker once the fragment is destroyed.
        pendingReset = true;
    }

    /**
     * An overlay line with four copies of one text; updateSide shows at most one of them.
     */
    private class PriceMarker {
        private TextView label1;
        private TextView label2;
        private TextView label3;
        private TextView label4;
        View view;
        private double price;
        /**
         * -1 matches no side, so the first updateSide with a latestPoint always sets the
         * visibility.
         */
        private int shownSide = -1;

        public PriceMarker(Context ctx, CharSequence text, double price, LineStyle style) {
            this.price = price;
            view = View.inflate(ctx, R.layout.line_hz, null);
            view.findViewById(R.id.hz_line).setBackgroundResource(style.drawableId);
            label1 = (TextView) view.findViewById(R.id.text1);
            label2 = (TextView) view.findViewById(R.id.text2);
            label3 = (TextView) view.findViewById(R.id.text3);
            label4 = (TextView) view.findViewById(R.id.text4);
            label1.setText(text);
            label2.setText(text);
            label3.setText(text);
            label4.setText(text);
            updateSide();
        }

        private void position() {
            int y;
            // -2 is WRAP_CONTENT; measuring with 0 specs is unspecified and gives the natural
            // height.
            view.getLayoutParams().height = -2;
            view.measure(0, 0);
            // Centers the view on the price. For example, priceToY 200 with height 30 gives 185.
            y = (int) (priceToY(price) - view.getMeasuredHeight() / 2 + 0.5f);
            view.setY(y);
        }

        // 根据价格与基准价的关系及分时线长度选择显示的标签
        void updateSide() {
            // A price below commission picks label 1 or 2, otherwise 3 or 4. Labels 1 and 3 are
            // used once the price line passes half of the X-axis maximum.
            if (latestPoint != null) {
                int side;
                double commission = latestPoint.getCommission();
                double rightInterval = minuteSeries.getMaxX();
                if (commission > price) {
                    if (rightInterval > minuteRenderer.getXAxisMax() / 2) {
                        side = 1;
                    } else {
                        side = 2;
                    }
                } else {
                    if (rightInterval > minuteRenderer.getXAxisMax() / 2) {
                        side = 3;
                    } else {
                        side = 4;
                    }
                }
                if (shownSide != side) {
                    shownSide = side;
                    label1.setVisibility(View.INVISIBLE);
                    label2.setVisibility(View.INVISIBLE);
                    label3.setVisibility(View.INVISIBLE);
                    label4.setVisibility(View.INVISIBLE);
                    switch (shownSide) {
                        case 1:
                            label1.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            label2.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            label3.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            label4.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }
        }
    }

    private int priceToY(double price) {
        double maxY = minuteRenderer.getYAxisMax();
        double minY = minuteRenderer.getYAxisMin();
        int h = minuteContainer.getHeight();
        // A linear map over the container height, flipped because screen Y grows downward. With
        // range 90..110, height 400 and price 105, y is 300 and 100 is returned.
        int y = (int) ((price - minY) / (maxY - minY) * h + 0.5);
        return h - y;
    }
}
