/*
 * Draws the volume pane: a colored bar for each bar's volume plus up to five moving averages of
 * volume, whose periods come from a comma-separated string in appConfig. addSeries and
 * addSeriesRenderer size themselves from maColorArrays, so init must run before them. They make
 * series 0 the bars and series 1 to 5 the averages, matching the chart types in getView. initData
 * writes every bar and fills the averages. refreshData adds the newest bar and fills average
 * points back to the last one that exists. refreshMADataset clears only the averages whose period
 * changed, then rebuilds.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.text.TextUtils;

import com.hc.hctrader.util.IndicatorSettings;
import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.hc.hctrader.module.market.indicator.IndicatorTables;
import com.lk.a.a.market.KLine;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.ColorBarSeries;
import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * 交易量指标
 *
 */
public class VolumeIndicator extends BaseIndicator {
    /**
     * One color per average series, in series order; its length also sets how many average series
     * addSeries creates.
     */
    private int[] maColorArrays;
    /**
     * Renderers of the average lines, in the same order as maColorArrays, so hideAverage can
     * restore each one's color.
     */
    private List<XYSeriesRenderer> mAverageRenderers;

    private boolean isShowMA = true;

    public VolumeIndicator(XYMultipleSeriesRenderer renderer,
                           XYMultipleSeriesDataset dataset, KLineSeries series, Resources resources) {
        super(series, renderer, dataset, resources, null);
    }

    @Override
    public GraphicalView getView(Context context) {
        return ChartFactory.getCombinedXYChartView(context, mDataset,
                mRenderer, new String[]{"ColorBar", "Line", "Line", "Line", "Line", "Line"});
    }

    /**
     * Dataset series 0, created in addSeries.
     */
    private ColorBarSeries mColorBarSeries;

    @Override
    public void initData(int startIndex) {
        // Re-read on each rebuild, so the averages follow the currently configured periods.
        mSetting = appConfig.getKlineVolumeMa();
        initColorBarSeries(startIndex);
        initMA(startIndex);
    }

    private void initColorBarSeries(int startIndex) {
        int itemCount = mKLineSeries.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            KLine kLine = mKLineSeries.getKLineByX(startIndex + i);
            int color = getColorBarColor(kLine);
            mColorBarSeries.add(startIndex + i, kLine.getVolume(), color, getColorBarStyle(kLine));
        }
    }

    private void initMA(int startIndex) {
        // An empty setting draws no averages.
        if (mSetting.length() > 0) {
            String[] maParams = mSetting.split(",");
            for (int i = 0; i < maParams.length; i++) {
                XYSeries series = mDataset.getSeriesAt(i + 1);
                XYSeries.Cache cache = series.prepareCache();
                int days = Integer.parseInt(maParams[i]);
                // Too few bars for this period ends the whole loop, so later periods are skipped
                // even if they are shorter.
                if (mKLineSeries.getItemCount() < days) {
                    break;
                }
                // 只计算序列中尚未存在的点
                for (int j = days - 1, index = startIndex + days - 1; j < mKLineSeries
                        .getItemCount()
                        && series.getIndexForKey(index) < 0; j++, index++) {
                    double ma = 0;
                    for (int k = 0; k < days; k++) {
                        KLine kline = mKLineSeries.getKLineByX(index - k);
                        ma = ma + kline.getVolume();
                    }
                    ma = Double.valueOf(ma / days);
                    cache.put(index, ma);
                }
                cache.commit();
            }
        }
    }

    public void refreshMADataset(int startIndex) {
        clearDataset();
        initData(startIndex);
    }

    /**
     * Example: from "5,10,20" to "5,30", series 1 is kept and series 2 is cleared because 10
     * differs from 30. Series 3 is cleared because no third period remains. initData then skips
     * series 1, rebuilds series 2 and leaves series 3 empty.
     */
    private void clearDataset() {
        int[] maSetting = new int[0];
        if (!TextUtils.isEmpty(mSetting)) {
            maSetting = IndicatorSettings.parseSettings(mSetting);
        }
        String sMA = appConfig.getKlineVolumeMa();
        int[] newMASetting = new int[0];
        if (!TextUtils.isEmpty(sMA))
            newMASetting = IndicatorSettings.parseSettings(sMA);
        for (int i = 1; i < mDataset.getSeriesCount(); i++) {
            XYSeries series = mDataset.getSeriesAt(i);
            if (maSetting.length >= i && newMASetting.length >= i) {
                if (maSetting[i - 1] != newMASetting[i - 1]) {
                    series.clear();
                }
            } else if (maSetting.length >= i && newMASetting.length < i) {
                series.clear();
            }
        }
        mSetting = appConfig.getKlineVolumeMa();
    }

    @Override
    public void refreshData(int startIndex) {
        updateColorBar(startIndex);
        updateMA(startIndex);
    }

    private void updateColorBar(int startIndex) {
        // x of the newest bar.
        int index = mKLineSeries.getItemCount() + startIndex - 1;
        KLine kLine = mKLineSeries.getKLineByX(index);
        int color = getColorBarColor(kLine);
        mColorBarSeries.add(index, kLine.getVolume(), color, getColorBarStyle(kLine));
    }

    private void updateMA(int startIndex) {
        int itemCount = mKLineSeries.getItemCount();
        if (mSetting.length() > 0) {
            String[] maParams = mSetting.split(",");
            for (int i = 0; i < maParams.length; i++) {
                int days = Integer.parseInt(maParams[i]);
                // Stops at the first period with too few bars, skipping all later ones.
                if (itemCount <= days) {
                    break;
                }
                int index = itemCount + startIndex - 1;
                XYSeries series = mDataset.getSeriesAt(i + 1);
                // The newest point is recomputed on every call, then the loop walks back over
                // missing x values. It stops at an existing point or at the first full window.
                // Example: with points up to x - 2 and the newest bar at x, it computes x, then x
                // - 1, then stops.
                do {
                    double ma = 0;
                    for (int k = 0; k < days; k++) {
                        KLine kline = mKLineSeries.getKLineByX(index - k);
                        ma = ma + kline.getVolume();
                    }
                    ma = Double.valueOf(ma / days);
                    series.add(index, ma);
                    index--;
                } while (series.getIndexForKey(index) < 0 && index >= startIndex + days - 1);
            }
        }
    }

    private int getColorBarColor(KLine kLine) {
        int color;
        // Rising, falling and unchanged bars each get their own color resource.
        if (kLine.getStartPrice() < kLine.getEndPrice()) {
            color = mResources.getColor(R.color.kline_positive);
        } else if (kLine.getStartPrice() > kLine.getEndPrice()) {
            color = mResources.getColor(R.color.negative_positive);
        } else {
            color = mResources.getColor(R.color.color_kLine_normal);
        }
        return color;
    }

    private Paint.Style getColorBarStyle(KLine kLine) {
        // Rising bars are drawn hollow, while all other bars are filled.
        return kLine.getStartPrice() < kLine.getEndPrice() ? Paint.Style.STROKE
                : Paint.Style.FILL;
    }

    /**
     * Despite the method's name, true shows the averages in their colors and false makes them
     * transparent; the flag is kept in isShowMA.
     */
    public void hideAverage(boolean isShowMA) {
        this.isShowMA = isShowMA;
        if (isShowMA) {
            for (int i = 0; i < mAverageRenderers.size(); i++) {
                XYSeriesRenderer seriesRenderer = mAverageRenderers.get(i);
                seriesRenderer.setColor(maColorArrays[i]);
            }
        } else {
            for (int i = 0; i < mAverageRenderers.size(); i++) {
                XYSeriesRenderer seriesRenderer = mAverageRenderers.get(i);
                seriesRenderer.setColor(mResources
                        .getColor(R.color.transparent));
            }
        }
    }

    @Override
    protected void init() {
        maColorArrays = new int[]{
                mResources.getColor(R.color.ma1_volume_series),
                mResources.getColor(R.color.ma2_volume_series),
                mResources.getColor(R.color.ma3_volume_series),
                mResources.getColor(R.color.ma4_volume_series),
                mResources.getColor(R.color.ma5_volume_series)};
        mAverageRenderers = new ArrayList<>();
        // Initial visibility of the averages comes from the config.
        isShowMA = appConfig.getKlineMaShow();
    }

    @Override
    protected void addSeries(XYMultipleSeriesDataset dataset) {
        mColorBarSeries = new ColorBarSeries("");
        dataset.addSeries(mColorBarSeries);

        for (int i = 0; i < maColorArrays.length; i++) {
            XYSeries maSeries = new XYSeries("");
            dataset.addSeries(maSeries);
        }
    }

    @Override
    protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer,
                                     Resources resources, float barWidth) {
        XYSeriesRenderer barRenderer = new XYSeriesRenderer();
        barRenderer.setDisplayBoundingPoints(false);
        renderer.addSeriesRenderer(barRenderer);
        for (int i = 0; i < maColorArrays.length; i++) {
            XYSeriesRenderer colorBarRenderer = new XYSeriesRenderer();
            // The color follows the config flag; hideAverage below then reapplies it from
            // isShowMA, which init read from the same config.
            if (appConfig.getKlineMaShow())
                colorBarRenderer.setColor(maColorArrays[i]);
            else
                colorBarRenderer.setColor(resources
                        .getColor(R.color.transparent));
            colorBarRenderer.setLineWidth(barWidth / 1.5f);
            colorBarRenderer.setDisplayBoundingPoints(false);
            renderer.addSeriesRenderer(colorBarRenderer);
            mAverageRenderers.add(colorBarRenderer);
        }
        hideAverage(isShowMA);
        // Bar width is scaled by the IndicatorTables factor for the configured zoom level.
        renderer.setBarWidth(IndicatorTables.barWidths[appConfig.getKlineZoomLevel()] * barWidth);
    }
}
