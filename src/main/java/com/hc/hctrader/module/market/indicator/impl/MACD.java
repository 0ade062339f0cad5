/*
 * Computes MACD from closing prices: short and long EMAs of the close, their difference DIFF, DEA
 * as an EMA of DIFF, and the bar value 2 * (DIFF - DEA). mSetting holds the three periods as
 * comma-separated integers in the order short, long, signal. initData rebuilds the three series
 * from the bar at x left and stores the EMA and DEA state of the last two bars in mTemp.
 * refreshData recomputes only the last bar from the state of the bar before it, so repeated
 * refreshes of a live bar do not compound.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;
import android.util.SparseArray;

import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.lk.a.a.market.KLine;
import com.lk.jgjtrader.R;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.model.XYSeries.Cache;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class MACD extends BaseIndicator {

    /**
     * Running EMA and DEA state keyed by absolute x. initData clears and refills it, and
     * refreshData extends it.
     */
    private SparseArray<TempData> mTemp = new SparseArray<TempData>();

    public MACD(KLineSeries kLineSeries, XYMultipleSeriesRenderer renderer,
            XYMultipleSeriesDataset dataset, Resources resources) {
        super(kLineSeries, renderer, dataset, resources, "MACD");
    }

    @Override
    protected String[] getChartTypes() {
        return new String[]{"MACD", "Line", "Line"};
    }

    @Override
    public void initData(int left) {
        // A setting string with fewer than three comma-separated integers throws here.
        String[] s = mSetting.split(",");
        int[] settings = new int[]{
                Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2])
        };
        mTemp.clear();
        XYSeries macd = mDataset.getSeriesAt(0);
        XYSeries diff = mDataset.getSeriesAt(1);
        XYSeries dea = mDataset.getSeriesAt(2);
        macd.clear();
        diff.clear();
        dea.clear();

        // DEA starts from 0 while both EMAs start from the first close, so DIFF and DEA begin at 0
        // at x left, matching the zeros written there.
        double lastDEA = 0;
        KLine k = mKLineSeries.getKLineByX(left);
        if (k != null) {
            diff.add(left, 0);
            dea.add(left, 0);
            macd.add(left, 0);

            double lastShortEMA = k.getEndPrice();
            double lastLongEMA = k.getEndPrice();

            Cache diffCache = diff.prepareCache();
            Cache DEACache = dea.prepareCache();
            Cache MACDCache = macd.prepareCache();
            // j counts bars after the first, so the loop covers x = left + 1 to left + count - 1,
            // and each step reads the bar at i + 1. Each EMA is prev * (N - 1) / (N + 1) + close *
            // 2 / (N + 1). With N = 12, a previous EMA of 10 and a close of 13, that is 110/13 +
            // 26/13 = 136/13 ≈ 10.46.
            for (int i = left, j = 1; j < mKLineSeries.getItemCount(); i++, j++) {
                KLine tempK = mKLineSeries.getKLineByX(i + 1);
                double shortEMA = lastShortEMA
                        * (settings[0] - 1) / (settings[0] + 1) + tempK.getEndPrice() * 2
                        / (settings[0] + 1);
                lastShortEMA = shortEMA;
                double longEMA = lastLongEMA
                        * (settings[1] - 1) / (settings[1] + 1) + tempK.getEndPrice() * 2
                        / (settings[1] + 1);
                lastLongEMA = longEMA;
                double DIFF = shortEMA - longEMA;
                double DEA = lastDEA * (settings[2] - 1) / (settings[2] + 1)
                        + DIFF * 2 / (settings[2] + 1);
                lastDEA = DEA;
                double MACD = 2 * (DIFF - DEA);

                diffCache.put(i + 1, DIFF);
                DEACache.put(i + 1, DEA);
                MACDCache.put(i + 1, MACD);

                // 保存最后两根的中间值，供增量刷新使用
                if (j >= mKLineSeries.getItemCount() - 2) {
                    // Only j = count - 2 and j = count - 1 pass the test, which are x = left +
                    // count - 2 and left + count - 1.
                    mTemp.put(i + 1, new TempData(lastDEA, lastLongEMA, lastShortEMA));
                }
            }
            diffCache.commit();
            DEACache.commit();
            MACDCache.commit();
        }
    }

    @Override
    public void refreshData(int left) {
        String[] s = mSetting.split(",");
        int[] settings = new int[]{
                Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2])
        };
        XYSeries macd = mDataset.getSeriesAt(0);
        XYSeries diff = mDataset.getSeriesAt(1);
        XYSeries dea = mDataset.getSeriesAt(2);

        // State is looked up for the bar before the last, not the last, so the last bar can be
        // recomputed from scratch on each update.
        TempData temp = mTemp.get(mKLineSeries.getItemCount() + left - 1 - 1);
        // With one or two bars initData saves no state for the bar before the last: rebuild all.
        if (temp == null) { initData(left); return; }
        double tmpShortEMA = temp.emaShort;
        double tmpLongEMA = temp.emaLong;
        double tmpDEA = temp.dea;

        // The same recurrences as initData, applied to the close of the last bar.
        KLine k = mKLineSeries.getKLineByX(mKLineSeries.getItemCount() + left - 1);
        double shortEMA = tmpShortEMA * (settings[0] - 1)
                / (settings[0] + 1) + k.getEndPrice() * 2 / (settings[0] + 1);
        double longEMA = tmpLongEMA * (settings[1] - 1)
                / (settings[1] + 1) + k.getEndPrice() * 2 / (settings[1] + 1);
        double DIFF = shortEMA - longEMA;
        double DEA = tmpDEA * (settings[2] - 1) / (settings[2] + 1)
                + DIFF * 2 / (settings[2] + 1);
        double MACD = 2 * (DIFF - DEA);

        diff.add(mKLineSeries.getItemCount() + left - 1, DIFF);
        dea.add(mKLineSeries.getItemCount() + left - 1, DEA);
        macd.add(mKLineSeries.getItemCount() + left - 1, MACD);

        // Storing state at the last x lets the next appended bar find its predecessor's values.
        mTemp.put(mKLineSeries.getItemCount() + left - 1,
                new TempData(DEA, longEMA, shortEMA));
    }

    @Override
    protected void addSeries(XYMultipleSeriesDataset dataset) {
        // 加入series MACD柱形图、DIFF线、DEA线
        XYSeries macd = new XYSeries("MACD");
        XYSeries diff = new XYSeries("DIFF");
        XYSeries dea = new XYSeries("DEA");

        dataset.addSeries(macd);
        dataset.addSeries(diff);
        dataset.addSeries(dea);
    }

    @Override
    protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer,
            Resources resources, float lineWidth) {
        renderer.setBarWidth(lineWidth);

        // 加入renderer MACD柱形图、DIFF线、DEA线
        XYSeriesRenderer diff = new XYSeriesRenderer();
        XYSeriesRenderer dea = new XYSeriesRenderer();
        XYSeriesRenderer macd = new XYSeriesRenderer();

        diff.setColor(resources.getColor(R.color.ma1_kLine_series));
        diff.setDisplayBoundingPoints(false);
        diff.setLineWidth(lineWidth * 0.6f);

        dea.setColor(resources.getColor(R.color.line_orange));
        dea.setDisplayBoundingPoints(false);
        dea.setLineWidth(lineWidth * 0.6f);

        macd.setDisplayBoundingPoints(false);
        macd.setPositiveKLineColor(resources.getColor(R.color.theme_red));
        macd.setNegativeKLineColor(resources.getColor(R.color.theme_green));
        macd.setLineWidth(lineWidth);

        // Renderers are added in the series order of addSeries and getChartTypes (MACD, DIFF,
        // DEA), so the first one is the bar series with red and green colouring.
        renderer.addSeriesRenderer(macd);
        renderer.addSeriesRenderer(diff);
        renderer.addSeriesRenderer(dea);

    }

    /**
     * EMA and DEA values after a bar: the inputs needed to continue the recurrences at the next
     * bar.
     */
    private class TempData {
        double dea;
        double emaLong;
        double emaShort;

        public TempData(double dea, double emaLong, double emaShort) {
            this.dea = dea;
            this.emaLong = emaLong;
            this.emaShort = emaShort;
        }
    }

}
