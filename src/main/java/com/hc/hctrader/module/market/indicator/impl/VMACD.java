/*
 * Computes an indicator in the style of MACD, but on bar volume rather than price. It keeps a
 * short and a long exponential average of volume and takes their difference (DIFF). It then takes
 * an exponential average of DIFF (DEA) and plots DIFF minus DEA as bars. initData rebuilds all
 * three series and saves the running averages of the last bars in mTemp. refreshData starts from
 * the saved state of the bar before the newest one and recomputes only the newest point, so
 * initData must run first.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;
import android.util.SparseArray;

import com.hc.hctrader.util.IndicatorSettings;
import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.lk.a.a.market.KLine;
import com.lk.jgjtrader.R;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class VMACD extends BaseIndicator {
    /**
     * Running averages keyed by chart x index; refreshData only ever reads the entry of the bar
     * before the newest one.
     */
    private SparseArray<TempData> mTemp;

    public VMACD(KLineSeries kLineSeries, XYMultipleSeriesRenderer multipleSeriesRenderer, XYMultipleSeriesDataset multipleSeriesDataset, Resources resources) {
        super(kLineSeries, multipleSeriesRenderer, multipleSeriesDataset, resources, "VMACD");
        mTemp = new SparseArray<TempData>();
    }

    @Override
    protected String[] getChartTypes() {
        // Chart types pair by position with the series order in addSeries: index 0 is drawn as
        // bars, DIFF and DEA as lines.
        return new String[]{"MACD", "Line", "Line"};
    }

    @Override
    public void initData(int startIndex) {
        // setting holds the short, long and signal periods, in that order.
        int[] setting = IndicatorSettings.parseSettings(mSetting);
        mTemp.clear();
        XYSeries vmacdSeries = mDataset.getSeriesAt(0);
        XYSeries difSeries = mDataset.getSeriesAt(1);
        XYSeries deaSeries = mDataset.getSeriesAt(2);
        vmacdSeries.clear();
        difSeries.clear();
        deaSeries.clear();

        KLine firstKLine = mKLineSeries.getKLineByX(startIndex);
        // The first bar has no history, so all three series start at 0 there and both volume
        // averages are seeded with its volume.
        difSeries.add(startIndex, 0.0d);
        deaSeries.add(startIndex, 0.0d);
        vmacdSeries.add(startIndex, 0.0d);
        double emaShort = firstKLine.getVolume();
        double emaLong = firstKLine.getVolume();

        double dea = 0;
        double dif = 0;
        // refreshData reads the state at the second-to-last index, which is this first bar when
        // there are two bars or fewer, so it must be saved here.
        if (0 >= mKLineSeries.getItemCount() - 2) {
            mTemp.put(startIndex, new TempData(dea, emaLong, emaShort));
        }
        XYSeries.Cache difCache = difSeries.prepareCache();
        XYSeries.Cache deaCache = deaSeries.prepareCache();
        XYSeries.Cache vmacdCache = vmacdSeries.prepareCache();
        for (int i = 1; i < mKLineSeries.getItemCount(); i++) {
            startIndex++;
            KLine kline = mKLineSeries.getKLineByX(startIndex);
            // EMA step with weight 2/(n+1): for n = 12, a previous average of 100 and a volume of
            // 230 give 100*11/13 + 230*2/13 = 120.
            emaShort = emaShort * (setting[0] - 1) / (setting[0] + 1)
                    + kline.getVolume() * 2 / (setting[0] + 1);

            emaLong = emaLong * (setting[1] - 1) / (setting[1] + 1)
                    + kline.getVolume() * 2 / (setting[1] + 1);

            dif = (emaShort - emaLong);
            // DEA is the same step applied to DIFF with the third period, starting from 0.
            dea = dea * (setting[2] - 1) / (setting[2] + 1) + dif * 2 / (setting[2] + 1);
            difCache.put(startIndex, dif);
            deaCache.put(startIndex, dea);
            vmacdCache.put(startIndex, dif - dea);

            if (i >= mKLineSeries.getItemCount() - 2) {
                mTemp.put(startIndex, new TempData(dea, emaLong, emaShort));
            }
        }
        difCache.commit();
        deaCache.commit();
        vmacdCache.commit();
    }

    @Override
    public void refreshData(int startIndex) {
        int[] setting = IndicatorSettings.parseSettings(mSetting);
        XYSeries vmacdSeries = mDataset.getSeriesAt(0);
        XYSeries difSeries = mDataset.getSeriesAt(1);
        XYSeries deaSeries = mDataset.getSeriesAt(2);

        // State of the previous bar. Starting from it rather than from the newest bar's own state
        // means that refreshing the same bar twice replaces its point instead of averaging it in
        // twice.
        TempData tempData = mTemp.get(mKLineSeries.getItemCount() + startIndex
                - 1 - 1);
        double emaShort = tempData.emaShort;
        double emaLong = tempData.emaLong;
        double dea = tempData.dea;

        KLine kLine = mKLineSeries.getKLineByX(mKLineSeries.getItemCount()
                + startIndex - 1);
        emaShort = emaShort * (setting[0] - 1) / (setting[0] + 1)
                + kLine.getVolume() * 2 / (setting[0] + 1);
        emaLong = emaLong * (setting[1] - 1) / (setting[1] + 1) + kLine.getVolume() * 2
                / (setting[1] + 1);
        double dif = emaShort - emaLong;
        dea = dea * (setting[2] - 1) / (setting[2] + 1) + dif * 2 / (setting[2] + 1);

        difSeries.add(mKLineSeries.getItemCount() + startIndex - 1,
                (dif));
        deaSeries.add(mKLineSeries.getItemCount() + startIndex - 1,
                (dea));
        vmacdSeries.add(mKLineSeries.getItemCount() + startIndex - 1,
                (dif - dea));
        // Once another bar is appended, the next call finds this entry as its predecessor.
        mTemp.put(mKLineSeries.getItemCount() + startIndex - 1, new TempData(dea, emaLong, emaShort));
    }

    /**
     * Snapshot of the three running averages after one bar.
     */
    private class TempData {
        double dea, emaLong, emaShort;

        public TempData(double dea, double emaLong, double emaShort) {
            this.dea = dea;
            this.emaLong = emaLong;
            this.emaShort = emaShort;
        }
    }

    @Override
    protected void addSeries(XYMultipleSeriesDataset dataset) {
        // This order fixes indices 0, 1 and 2 read by getSeriesAt in initData and refreshData.
        XYSeries macdSeries = new XYSeries("VMACD");
        XYSeries difSeries = new XYSeries("DIFF");
        XYSeries deaSeries = new XYSeries("DEA");
        dataset.addSeries(macdSeries);
        dataset.addSeries(difSeries);
        dataset.addSeries(deaSeries);
    }

    @Override
    protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer,
                                     Resources resources, float barWidth) {
        renderer.setBarWidth(barWidth);
        XYSeriesRenderer difRenderer = new XYSeriesRenderer();
        XYSeriesRenderer deaRenderer = new XYSeriesRenderer();
        XYSeriesRenderer macdRenderer = new XYSeriesRenderer();

        difRenderer.setColor(resources.getColor(R.color.ma1_kLine_series));
        difRenderer.setDisplayBoundingPoints(false);
        difRenderer.setLineWidth(barWidth * 0.6f);

        deaRenderer.setColor(resources.getColor(R.color.line_orange));
        deaRenderer.setDisplayBoundingPoints(false);
        deaRenderer.setLineWidth(barWidth * 0.6f);

        macdRenderer.setDisplayBoundingPoints(false);
        macdRenderer.setPositiveKLineColor(resources.getColor(R.color.theme_red));
        macdRenderer.setNegativeKLineColor(resources.getColor(R.color.theme_green));
        macdRenderer.setLineWidth(barWidth);
        // Renderers pair with series by index, so they are added in the same order as in
        // addSeries.
        renderer.addSeriesRenderer(macdRenderer);
        renderer.addSeriesRenderer(difRenderer);
        renderer.addSeriesRenderer(deaRenderer);
    }
}
