/*
 * Draws the candlestick series together with up to six simple moving averages of the close. The
 * K-line series sits at dataset index 0 and the averages at 1 to 6, each with its own renderer
 * collected in mAverageRenderers. The periods come from appConfig.getKlineMa() as a
 * comma-separated list. initData fills average points that are not yet present, refreshMADataset
 * clears the series whose period changed before refilling, and refreshData appends or backfills
 * points for new bars. init must run before addSeries and addSeriesRenderer, since both read
 * maColorArrays.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.hc.hctrader.module.market.indicator.IndicatorTables;
import com.hc.hctrader.util.IndicatorSettings;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * K线指标
 */
public class KlineIndicator extends BaseIndicator {
    /**
     * Comma-separated MA periods as last read from appConfig; element n drives the series at
     * dataset index n + 1.
     */
    protected String mSetting;
    /**
     * 均线颜色
     */
    private int[] maColorArrays;

    /**
     * 均线颜色控制
     */
    private boolean isShowMA = true;
    /**
     * One renderer per average series, in the same order as maColorArrays, so hideAverage can
     * restore each colour by index.
     */
    private List<XYSeriesRenderer> mAverageRenderers;

    public KlineIndicator(XYMultipleSeriesRenderer renderer, XYMultipleSeriesDataset dataset, Resources resources) {
        // Starts with an empty KLineSeries of its own, which getKLineSeries exposes.
        super(new KLineSeries(""), renderer, dataset, resources, null);
    }

    @Override
    public XYMultipleSeriesDataset getDataset() {
        return mDataset;
    }


    public KLineSeries getKLineSeries() {
        return mKLineSeries;
    }

    @Override
    public GraphicalView getView(Context context) {
        // One KLine type for dataset index 0 followed by six Line types, matching the seven series
        // added in addSeries.
        return ChartFactory.getCombinedXYChartView(context, mDataset, mRenderer,
                new String[]{"KLine", "Line", "Line", "Line", "Line", "Line", "Line"});
    }

    @Override
    public void initData(int seriesIndex) {
        mSetting = appConfig.getKlineMa();
        if (mSetting.length() > 0) {
            String[] mas = mSetting.split(",");
            for (int i = 0; i < mas.length; i++) {
                XYSeries xySeries = mDataset.getSeriesAt(i + 1);
                XYSeries.Cache cache = xySeries.prepareCache();
                int ma = Integer.parseInt(mas[i]);
                // Returning here also skips every later period in the list, not just this one.
                if (mKLineSeries.getItemCount() < ma)
                    return;
                int startCount = ma - 1;
                // Starts at the first bar with a full window and stops at the end of the data or
                // at the first key that already has a point, so series kept by clearDataset are
                // not recomputed.
                for (int j = seriesIndex + ma - 1; startCount < mKLineSeries.getItemCount() && xySeries.getIndexForKey(j) < 0; j++, startCount++) {
                    double sum = 0;
                    for (int k = 0; k < ma; k++) {
                        double one = mKLineSeries.getKLineByX(j - k).getEndPrice();
                        sum += one;
                    }
                    // For period 5, the first point, at key seriesIndex + 4, is the plain average
                    // of the closes at keys seriesIndex to seriesIndex + 4.
                    cache.put(j, sum / ma);
                }
                cache.commit();
            }
        }
    }

    /**
     * Clearing must come first, because initData only writes keys that are empty, so a series
     * whose period changed would otherwise keep its old values.
     */
    public void refreshMADataset(int seriesIndex) {
        clearDataset();
        initData(seriesIndex);
    }

    /**
     * 清空Dataset转化之前的数据
     */
    private void clearDataset() {
        int[] lastMas = new int[0];
        if (!TextUtils.isEmpty(mSetting)) {
            lastMas = IndicatorSettings.parseSettings(mSetting);
        }
        String newSetting = appConfig.getKlineMa();
        int[] currentMas = new int[0];
        if (!TextUtils.isEmpty(newSetting)) {
            currentMas = IndicatorSettings.parseSettings(newSetting);
        }
        // Compares periods by position. For example, going from 5,10,20 to 5,30 keeps series 1,
        // clears series 2 because 10 became 30, and clears series 3 because its period was
        // removed.
        for (int i = 1; i < mDataset.getSeriesCount(); i++) {
            XYSeries xySeries = mDataset.getSeriesAt(i);
            if ((lastMas.length >= i) && (currentMas.length >= i)) {
                if (lastMas[i - 1] != currentMas[i - 1]) {
                    xySeries.clear();
                }
            } else if ((lastMas.length >= i) && !(currentMas.length >= i)) {
                xySeries.clear();
            }

        }
        mSetting = appConfig.getKlineMa();
    }


    @Override
    public void refreshData(int seriesIndex) {
        updateMA(seriesIndex);
    }

    private void updateMA(int seriesIndex) {
        int count = mKLineSeries.getItemCount();
        if (mSetting.length() > 0) {
            String[] mas = mSetting.split(",");
            for (int i = 0; i < mas.length; i++) {
                int ma = Integer.parseInt(mas[i]);
                // Needs more bars than the period; as in initData, this also stops all remaining
                // periods.
                if (count <= ma)
                    return;
                int seriesCount = seriesIndex + count - 1;
                XYSeries series = mDataset.getSeriesAt(i + 1);
                // Always writes the newest bar, then walks back one key at a time, filling keys
                // that have no point yet. It stops at the first existing point or when the key
                // reaches ma - 1.
                do {
                    double sum = 0;
                    for (int j = 0; j < ma; j++) {
                        double d = mKLineSeries.getKLineByX(seriesCount - j)
                                .getEndPrice();
                        sum += d;
                    }
                    series.add(seriesCount, sum / ma);
                    --seriesCount;
                } while (series.getIndexForKey(seriesCount) < 0
                        && seriesCount > ma - 1);

            }
        }
    }

    /**
     * 是否显示均线
     *
     * @param flag true：显示 false：不显示
     */
    public void hideAverage(boolean flag) {
        isShowMA = flag;
        // Hiding paints the lines transparent rather than removing the series, so the data and
        // indices stay unchanged.
        if (isShowMA) {
            for (int i = 0; i < mAverageRenderers.size(); i++) {
                XYSeriesRenderer renderer = mAverageRenderers.get(i);
                renderer.setColor(maColorArrays[i]);
            }
        } else {
            for (int i = 0; i < mAverageRenderers.size(); i++) {
                XYSeriesRenderer renderer = mAverageRenderers.get(i);
                renderer.setColor(mResources.getColor(R.color.transparent));
            }
        }
    }

    /**
     * 初始化一些变量
     */
    @Override
    protected void init() {
        mAverageRenderers = new ArrayList<>();
        maColorArrays = new int[]{
                mResources.getColor(R.color.ma1_kLine_series),
                mResources.getColor(R.color.ma2_kLine_series),
                mResources.getColor(R.color.ma3_kLine_series),
                mResources.getColor(R.color.ma4_kLine_series),
                mResources.getColor(R.color.ma5_kLine_series),
                mResources.getColor(R.color.ma6_kLine_series)};
        // The stored visibility flag is applied in addSeriesRenderer, once the renderers exist.
        isShowMA = appConfig.getKlineMaShow();
    }

    @Override
    protected void addSeries(XYMultipleSeriesDataset dataset) {
        //K线数据
        dataset.addSeries(mKLineSeries);

        //均线数据
        for (int i = 0; i < maColorArrays.length; i++) {
            dataset.addSeries(new XYSeries(""));
        }
    }

    @Override
    protected void addSeriesRenderer(XYMultipleSeriesRenderer xyMultipleSeriesRenderer,
                                     Resources resources, float deviceDensity) {
        //K线
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setLineWidth(mDeviceDensity);
        renderer.setColor(resources
                .getColor(R.color.color_kLine_normal));
        renderer.setPositiveKLineColor(resources
                .getColor(R.color.kline_positive));
        renderer.setNegativeKLineColor(resources
                .getColor(R.color.negative_positive));
        renderer.setDisplayBoundingPoints(false);
        xyMultipleSeriesRenderer.addSeriesRenderer(renderer);
        xyMultipleSeriesRenderer.setYLabelsColor(0, resources.getColor(R.color.text_trade_info));

        xyMultipleSeriesRenderer.setLabelsTextSize(25);// 设置刻度盘字体大小

        //添加均线的颜色控制
        for (int i = 0; i < maColorArrays.length; i++) {
            renderer = new XYSeriesRenderer();
            renderer.setColor(maColorArrays[i % 6]);
            renderer.setLineWidth(mDeviceDensity / 1.5f);
            renderer.setDisplayBoundingPoints(false);
            xyMultipleSeriesRenderer.addSeriesRenderer(renderer);

            mAverageRenderers.add(renderer);
        }
        // Applied here because mAverageRenderers is only complete after the loop above.
        hideAverage(isShowMA);
        // Candle width is the zoom level's entry in IndicatorTables.barWidths, scaled by screen
        // density.
        xyMultipleSeriesRenderer.setBarWidth(IndicatorTables.barWidths[appConfig.getKlineZoomLevel()]
                * mDeviceDensity);
    }
}
