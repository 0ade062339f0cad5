/*
 * Base for chart indicators that share one dataset and one multi-series renderer with the chart.
 * The constructor clears both, then runs the subclass hooks in order: init, addSeriesRenderer,
 * addSeries(dataset) and autoAddGeneralSeriesAndRenderer. Each name returned by the last hook gets
 * one XYSeries and one coloured line renderer. initData(start) and refreshData(start) copy bars
 * from the source K-line series into any KLineSeries in the dataset, parse the stored parameter
 * string, and hand the work to the protected overloads that subclasses override. The static
 * helpers build indicator arrays such as EMA, SMA, MA, DMA and standard deviation from K-line
 * fields.
 */
package com.hc.hctrader.module.market.indicator;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.util.IndicatorSettings;
import com.lk.a.a.market.KLine;
import com.lk.jgjtrader.R;

import java.util.Map;
import java.util.TreeMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public abstract class BaseIndicator implements ChartIndicator {
    /**
     * Shared by all indicators; mDeviceDensity below is read from it once, when the class loads.
     */
    protected static AppSettings appConfig = AppSettings.getInstance();
    //缩放比例因子
    protected static float mDeviceDensity = appConfig.getScale();
    /**
     * Line colours for the general series; addRenderer cycles through these six in order.
     */
    private static int[] mColorResId = {
            R.color.ma1_volume_series, R.color.ma2_volume_series,
            R.color.ma3_volume_series, R.color.ma4_volume_series,
            R.color.ma5_volume_series, R.color.ma6_kLine_series,
    };
    protected XYMultipleSeriesDataset mDataset;
    protected KLineSeries mKLineSeries;
    protected XYMultipleSeriesRenderer mRenderer;
    /**
     * Parameter string for this indicator; stays null when the constructor gets a null chartOwn,
     * and the data methods then pass null settings to the subclass.
     */
    protected String mSetting;
    /**
     * Names returned by autoAddGeneralSeriesAndRenderer, or null when the subclass adds none.
     */
    private String[] mTypes;
    protected Resources mResources;

    /**
     * The hooks below run inside this constructor, before any subclass field initializers, so
     * overrides must not depend on subclass instance fields set by initializers.
     */
    protected BaseIndicator(KLineSeries series, XYMultipleSeriesRenderer renderer,
                            XYMultipleSeriesDataset dataset, Resources resources, String chartOwn) {
        this.mKLineSeries = series;
        this.mRenderer = renderer;
        this.mDataset = dataset;
        this.mResources = resources;
        if (chartOwn != null) {
            this.mSetting = appConfig.getIndicator(chartOwn);
        }
        // Renderers and series must stay index-aligned, so both are emptied before any are added.
        this.mRenderer.removeAllRenderers();
        mDataset.clear();
        init();
        initRendererDefult(); // 初始化 Renderer 默认值
        addSeriesRenderer(mRenderer, resources, mDeviceDensity);
        addSeries(this.mDataset); //初始化指标数据集和指标线渲染器
        // General lines are added after the subclass's own series and renderers, so their indices
        // follow them.
        String[] temp = autoAddGeneralSeriesAndRenderer();
        mTypes = execute(temp);
    }

    /**
     * The chart type array is matched to the dataset's series by index.
     */
    @Override
    public GraphicalView getView(Context context) {
        // A null from getChartTypes draws one "Line" per series in the dataset.
        String[] types = getChartTypes();
        if (types == null) {
            types = new String[mDataset.getSeriesCount()];
            for (int i = 0; i < types.length; i++) {
                types[i] = "Line";
            }
        }
        return ChartFactory.getCombinedXYChartView(context, mDataset, mRenderer, types);
    }

    @Override
    public void initData(int start) {
        clearSeriesData();
        // One cache per dataset series, by index; subclasses write into these, and they are
        // committed only after the hook returns.
        XYSeries.Cache[] cache = new XYSeries.Cache[mDataset.getSeriesCount()];
        for (int i = 0; i < cache.length; i++) {
            XYSeries series = mDataset.getSeriesAt(i);
            cache[i] = series.prepareCache();
            // Dataset K-line series receive copies of the source bars; other series are filled
            // only through their caches.
            if (series instanceof KLineSeries) {
                cloneKline((KLineSeries) series, start);
            }
        }

        // Parsed again on each call, so a parameter change saved through AppSettings only takes
        // effect if mSetting itself holds the new string.
        int[] settings = null;
        if (!TextUtils.isEmpty(mSetting)) {
            settings = IndicatorSettings.parseSettings(mSetting);
        }

        //历史数据指标数据计算，用于初始化指标数据
        initData(cache, start, mKLineSeries.getItemCount(), settings);
        // Caches are committed only after the subclass has finished, so each series gets all its
        // new points at once.
        for (XYSeries.Cache anInit : cache) {
            if (anInit != null)
                anInit.commit();
        }
    }

    /**
     * Copies each source bar into the dataset's series 0 at x = i + start, whatever series is
     * passed. For example, start 50 with 3 bars gives keys 50.0, 51.0 and 52.0.
     */
    private void cloneKline(KLineSeries kline, int start) {
        KLineSeries kLineSeries = (KLineSeries) mDataset.getSeriesAt(0);
        // TreeMap keeps the x keys sorted before they are added in one batch.
        Map<Double, KLine> map = new TreeMap<>();
        int i = 0;
        // A CloneNotSupportedException ends the loop, but the bars already cloned are still added
        // below.
        try {
            for (; i < mKLineSeries.getItemCount(); i++) {
                KLine kLine = mKLineSeries.getKLineByX(i + start);
                // A clone is stored, so the dataset series does not hold the source series' own
                // KLine objects.
                map.put((double) (i + start), (KLine) kLine.clone());
            }
        } catch (CloneNotSupportedException e) {
            //ignore
        }
        kLineSeries.addAllKline(map);
        map.clear();
    }

    /**
     * 计算历史指标数据并写入各系列的数据缓存，由子类实现
     *
     * @param start    起始下标
     * @param length   数据长度
     * @param settings 指标参数
     * @param cacheMap 系列的数据缓存
     */
    protected void initData(XYSeries.Cache[] cacheMap, int start, int length, int[] settings) {

    }

    /**
     * Handles a live update of only the newest bar; the subclass recomputes from that point.
     */
    @Override
    public void refreshData(int start) {
        XYSeries[] newList = new XYSeries[mDataset.getSeriesCount()];
        // x of the newest bar: for example, 120 bars with start 0 gives 119.
        int lastXY = mKLineSeries.getItemCount() + start - 1;
        for (int j = 0; j < newList.length; j++) {
            newList[j] = mDataset.getSeriesAt(j);
            // Every K-line series in the dataset gets a clone of the newest bar at lastXY; the add
            // call is relied on to replace or append that point.
            if (newList[j] instanceof KLineSeries) {
                try {
                    KLine kLine = mKLineSeries.getKLineByX(lastXY);
                    ((KLineSeries) newList[j]).add(lastXY, (KLine) kLine.clone());
                } catch (CloneNotSupportedException e) {
                    //ignore;
                }
            }
        }
        int[] settings = null;
        if (!TextUtils.isEmpty(mSetting)) {
            settings = IndicatorSettings.parseSettings(mSetting);
        }

        // Subclasses receive the series themselves rather than caches, so they update the points
        // directly.
        refreshData(newList, start, mKLineSeries.getItemCount(), lastXY, settings);
    }

    /**
     * No-op by default; lastX is the x of the newest bar, as computed by the public refreshData.
     */
    protected void refreshData(XYSeries[] series, int start, int length, int lastX, int[] settings) {
        //由子类刷新指标数据
    }

    /**
     * 获取每个系列对或数据集的图表类型
     *
     * @return 应该用于多系列的ChartFactory图表类型，例如“Line”或“Bar”
     * 返回null时数据集内的每个系列都按“Line”显示
     */
    protected String[] getChartTypes() {
        // A null here makes getView draw every series as a line.
        return null;
    }

    /**
     * First hook in the constructor; it runs before the renderer defaults are applied.
     */
    protected void init() {

    }

    /**
     * 将指标数据集点并入
     */
    protected void addSeries(XYMultipleSeriesDataset dataset) {
        //ignore;
    }


    /**
     * 初始化Renderer(比如设置坐标轴颜色， 背景色, 格点颜色， X轴，Y 轴标签数目等)
     */
    private void initRendererDefult() {
        // Zero automatic labels; the renderer draws its custom text grid instead.
        mRenderer.setXLabels(0);
        mRenderer.setYLabels(0);
        mRenderer.setLabelsTextSize(30);
        mRenderer.setMarginsColor(mResources.getColor(R.color.chart_background));
        mRenderer.setAxesColor(mResources.getColor(R.color.window_border));
        mRenderer.setLabelsColor(mResources.getColor(R.color.text));
        mRenderer.setGridColor(mResources.getColor(R.color.window_border));
        mRenderer.setShowLegend(false);        //无图标
        mRenderer.setPanEnabled(false);        //不可平移
        mRenderer.setZoomEnabled(false, false);//不可缩放
        mRenderer.setShowCustomTextGrid(true);
        mRenderer.setYAxisMin(0);
        // Fixed x window of 0 to 100; pan and zoom are disabled, so it only changes if the
        // renderer is set again.
        mRenderer.setXAxisMax(100);
        mRenderer.setXAxisMin(0);
        // Bar width is the table value for the saved zoom level times density. For example, level
        // 2 gives 4, and at density 2.0 that is 8. The level must be 0 to 6.
        mRenderer.setBarWidth(IndicatorTables.barWidths[AppSettings.getInstance().getKlineZoomLevel()] * mDeviceDensity);
    }

    /**
     * Runs before addSeries(dataset); subclass renderers must be added in the same order as their
     * series.
     */
    protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer, Resources resources, float deviceDensity) {
        //ignore;
    }


    /**
     * 添加通用指标线数据集和线渲染器
     *
     * @return 线的名字列表
     */
    protected String[] autoAddGeneralSeriesAndRenderer() {
        return null;
    }

    /**
     * Adds one series and one renderer for each line name, keeping them index-aligned, and returns
     * the names unchanged (null stays null).
     */
    private String[] execute(String[] lines) {
        if (lines != null) {
            addSeries(lines);
            addRenderer(lines.length);
        }
        return lines;
    }

    protected void addSeries(String[] lines) {
        for (String line : lines) {
            mDataset.addSeries(new XYSeries(line));
        }
    }

    protected void addRenderer(int n) {
        for (int i = 0; i < n; i++) {
            XYSeriesRenderer renderer = new XYSeriesRenderer();
            // Colours wrap after six lines: the seventh line (i = 6) uses 6 % 6 = 0, the first
            // colour.
            renderer.setColor(mResources.getColor(mColorResId[i % mColorResId.length]));
            renderer.setDisplayBoundingPoints(false);
            // For example, density 3.0 gives a width of 1.8.
            renderer.setLineWidth(0.6f * mDeviceDensity);
            mRenderer.addSeriesRenderer(renderer);
        }

    }

    public XYMultipleSeriesDataset getDataset() {
        return mDataset;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return mRenderer;
    }

    /// <summary>
    /// 清除指标系列数据
    /// </summary>
    @Override
    public void clearSeriesData() {
        // Empties every series in the dataset, K-line copies included, but keeps the series and
        // renderers themselves.
        XYMultipleSeriesDataset multipleSeries = getDataset();
        for (int i = 0; i < multipleSeries.getSeriesCount(); i++) {
            XYSeries series = multipleSeries.getSeriesAt(i);
            series.clear();
        }
    }

    // ----------------------------------------------------------------------------
    // 辅助工具
    // ----------------------------------------------------------------------------
    protected static double max(double a, double b) {
        return Math.max(a, b);
    }

    protected static int max(int a, int b) {
        return Math.max(a, b);
    }

    protected static double min(double a, double b) {
        return Math.min(a, b);
    }

    protected static double abs(double a) {
        return Math.abs(a);
    }

    protected static double sqrt(double a) {
        return Math.sqrt(a);
    }

    /**
     * Inclusive range that stops at the array end: sum({1,2,3}, 1, 5) adds indices 1 and 2 to give
     * 5.
     */
    protected static double sum(double[] values, int start, int end) {
        double result = 0;
        for (; start <= end && start < values.length; start++) {
            result += values[start];
        }
        return result;
    }

    /**
     * One EMA step with smoothing 2/(loc+1). For example, loc 12, previous 10 and value 13 give
     * (26 + 110) / 13 ≈ 10.46.
     */
    protected static double ema(double firstValue, double xValue, int loc) {
        return (2 * xValue + (loc - 1) * firstValue) / (loc + 1);
    }

    /**
     * Seeds the EMA with the first input value, then applies the one-step form. An empty array
     * returns empty.
     */
    protected static double[] ema(double[] x, int loc) {
        double[] ema = new double[x.length];
        if (x.length > 0) {
            ema[0] = x[0];
        }
        for (int ii = 1; ii < ema.length; ii++) {
            ema[ii] = ema(ema[ii - 1], x[ii], loc);
        }
        return ema;
    }

    /**
     * One SMA step weighting the new value M/N. For example, N 3, M 1, previous 50 and value 80
     * give (80 + 100) / 3 = 60.
     */
    protected static double sma(double firstValue, double xValue, int N, int M) {
        return (xValue * M + (N - M) * firstValue) / N;
    }

    protected static double[] sma(double[] x, int N, int M) {
        double[] sma = new double[x.length];
        if (x.length > 0) {
            sma[0] = x[0];
        }
        for (int ii = 1; ii < sma.length; ii++) {
            sma[ii] = sma(sma[ii - 1], x[ii], N, M);
        }
        return sma;
    }

    /**
     * Average of the inclusive range start..end, divided by the full range length.
     */
    protected static double ma(double[] x, int start, int end) {
        return sum(x, start, end) / (end - start + 1);
    }

    /**
     * The first M-1 entries stay 0. With M 5, index 4 is the mean of x[0..4].
     */
    protected static double[] ma(double[] x, int M) {
        double[] ma = new double[x.length];
        for (int i = M - 1; i < ma.length; i++) {
            ma[i] = ma(x, i - M + 1, i);
        }
        return ma;
    }

    /**
     * Weighted blend. For example, alpha 0.2, yesterday 10 and today 15 give 8 + 3 = 11.
     */
    protected static double dma(double Yesterday, double Today, float alpha) {
        return Yesterday * (1 - alpha) + Today * alpha;
    }

    protected static double[] dma(double[] x, float alpha) {
        double[] dma = new double[x.length];
        if (x.length > 0) {
            dma[0] = x[0];
        }
        for (int i = 1; i < dma.length; i++) {
            dma[i] = dma(dma[i - 1], x[i], alpha);
        }
        return dma;
    }

    /**
     * Value offset places before pos; pos - offset must be a valid index.
     */
    protected static double ref(double[] x, int offset, int pos) {
        return x[pos - offset];
    }

    /**
     * 获得指数中节点属性的相关数据
     *
     * @param series         指数
     * @param propertyGetter 数据属性
     * @param offset         起始偏移
     * @param length         数据长度
     * @return 数据，出错时为null
     */
    protected static double[] getKlineProperties(KLineSeries series, PriceField propertyGetter, int offset, int length) {
        // Reads the last length bars, shifted by offset, as x = count - length + i + offset. For
        // example, 100 bars, length 30 and offset 0 read x 70 to 99. Any exception returns null
        // instead of a partial array.
        double[] x = null;
        try {
            int klineCount = series.getItemCount();
            x = new double[length];
            for (int i = 0; i < length; i++) {
                x[i] = getProperty(series.getKLineByX(klineCount - length + i + offset), propertyGetter);
            }
        } catch (Exception e) {
            x = null;
        }
        return x;
    }

    /**
     * 获得指数中节点属性的相关数据
     *
     * @param series         指数
     * @param propertyGetter 数据属性
     * @param offset         起始偏移
     * @return 数据
     */
    protected static double[] getKlineProperties(KLineSeries series, PriceField propertyGetter, int offset) {
        // Uses the whole series length, so offset 0 reads x 0 to count-1.
        return getKlineProperties(series, propertyGetter, offset, series.getItemCount());
    }

    /**
     * pre is set to this offset and offset to 0. For example, with 100 bars, offset 0 reads x 99.
     */
    protected static double getLastKlineProperty(KLineSeries series, PriceField propertyGetter, int offset) {
        return getPreKlineProperty(series, propertyGetter, 0, offset);
    }

    protected static double getPreKlineProperty(KLineSeries series, PriceField propertyGetter, int offset, int pre) {
        // For example, 100 bars with pre 0 and offset 1 give x 98, the bar before the newest. A
        // failed lookup yields 0.
        int index = series.getItemCount() + pre - 1 - offset;
        double v = 0;
        try {
            v = getProperty(series.getKLineByX(index), propertyGetter);
        } catch (Exception e) {
            // ignore
        }
        return v;
    }

    /**
     * A new PriceField constant needs a case here, or it reads as 0.
     */
    private static double getProperty(KLine kLine, PriceField propertyGetter) {
        double v;
        switch (propertyGetter) {
            case close:
                v = kLine.getEndPrice();
                break;
            case open:
                v = kLine.getStartPrice();
                break;
            case high:
                v = kLine.getHighestPrice();
                break;
            case low:
                v = kLine.getLowestPrice();
                break;
            case volume:
                v = kLine.getVolume();
                break;
            default:
                v = 0;
        }
        return v;
    }

    /**
     * Fills the array from the end backwards, so the result runs in ascending x and ends at
     * offset. For example, offset 50 and length 3 give y at 48, 49 and 50.
     */
    protected static double[] getY(XYSeries seriesInfo, int offset, int length) {
        double[] x = new double[length];
        for (int i = 0; i < length; i++) {
            x[length - 1 - i] = seriesInfo.getYByX(offset - i);
        }
        return x;
    }

    /**
     * Highest value in the N-element window ending at ref inclusive, so ref - N + 1 must be ≥ 0.
     */
    protected static double getMaxV(double[] x, int N, int ref) {
        double max = Integer.MIN_VALUE;
        for (int i = ref - N + 1; i <= ref; i++) {
            max = max(x[i], max);
        }
        return max;
    }

    /**
     * Lowest value in the N-element window ending at ref inclusive, with the same index rule as
     * getMaxV.
     */
    protected static double getMinV(double[] x, int N, int ref) {
        double min = Integer.MAX_VALUE;
        for (int i = ref - N + 1; i <= ref; i++) {
            min = min(x[i], min);
        }
        return min;
    }

    protected static double std(double[] x, int start, int end) {
        double totalY = 0;
        double totalYY = 0;
        int I = end - start + 1;
        for (; start <= end; start++) {
            totalYY += x[start] * x[start];
            totalY += x[start];
        }
        // Sample variance (nΣy² − (Σy)²) / (n(n−1)). For {2, 4}: (2·20 − 36) / 2 = 2, giving a
        // result of √2 ≈ 1.414.
        double v = (totalYY * I - totalY * totalY) / (I * (I - 1));
        return sqrt(v);
    }

    /**
     * The first N-1 entries stay 0, as in ma.
     */
    protected static double[] std(double[] x, int N) {
        double[] std = new double[x.length];
        for (int i = N - 1; i < std.length; i++) {
            std[i] = std(x, i - N + 1, i);
        }
        return std;
    }

    /**
     * Selects which KLine value the helpers read; getProperty maps each constant to its getter.
     */
    public enum PriceField {
        //如果要添加指标参照数据，在此补充
        close("getEndPrice"),
        open("getStartPrice"),
        high("getHighestPrice"),
        low("getLowestPrice"),
        volume("getVolume");

        String accessorName;

        PriceField(String accessorName) {
            this.accessorName = accessorName;
        }
    }


}
