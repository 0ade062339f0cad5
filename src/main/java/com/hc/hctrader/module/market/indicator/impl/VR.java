/*
 * Computes the volume ratio VR over a sliding window of n bars. It is the volume of rising bars
 * divided by the volume of falling bars, times 100. A bar whose close equals its open adds half
 * its volume to each side. initData fills the series once at least n bars exist, while refreshData
 * recomputes only the window that ends at the newest bar. No point is written where the falling
 * side sums to zero, so the line can have gaps.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.Context;
import android.content.res.Resources;

import com.hc.hctrader.util.IndicatorSettings;
import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.lk.a.a.market.KLine;
import com.lk.jgjtrader.R;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class VR extends BaseIndicator {
    public VR(KLineSeries kLineSeries, XYMultipleSeriesRenderer multipleSeriesRenderer,
              XYMultipleSeriesDataset multipleSeriesDataset, Resources resources) {
        super(kLineSeries, multipleSeriesRenderer, multipleSeriesDataset, resources, "VR");
    }

    @Override
    public GraphicalView getView(Context context) {
        // A single line chart for the one VR series created in addSeries.
        return ChartFactory.getCombinedXYChartView(context, mDataset,
                mRenderer, new String[] { "Line" });
    }

    @Override
    public void initData(int startIndex) {
        // setting[0] is the window length n.
        int[] setting = IndicatorSettings.parseSettings(mSetting);
        XYSeries vrSeries = mDataset.getSeriesAt(0);

        int itemCount = mKLineSeries.getItemCount();
        // With fewer than n bars nothing is computed and the existing series is left in place.
        if (itemCount >= setting[0]) {
            vrSeries.clear();
            XYSeries.Cache cache = vrSeries.prepareCache();
            double avup = 0d;// 一段时期内上涨日的成交量之和
            double avdown = 0d;// 一段时期内下跌日的成交量之和
            KLine kline;
            // i is the offset of the window's last bar, so the first point lands at startIndex + n
            // - 1.
            for (int i = setting[0] - 1; i < itemCount; i++) {
                avup = 0d;
                avdown = 0d;
                for (int j = 0; j < setting[0]; j++) {
                    kline = mKLineSeries.getKLineByX(startIndex + i - j);
                    // Example with n = 3: a rising bar of 300, a falling bar of 200 and a flat bar
                    // of 100 give avup 350 and avdown 250, so VR is 140.
                    if (kline.getEndPrice() > kline.getStartPrice()) {
                        avup += kline.getVolume();
                    } else if (kline.getStartPrice() > kline.getEndPrice()) {
                        avdown += kline.getVolume();
                    } else {
                        avup += kline.getVolume() / 2;
                        avdown += kline.getVolume() / 2;
                    }
                }
                // VR=（p+e/2）÷（q+e/2）×100

                if (avdown != 0d) {
                    cache.put(startIndex + i, avup / avdown * 100);
                }
            }
            cache.commit();
        }
    }

    @Override
    public void refreshData(int startIndex) {
        int[] setting = IndicatorSettings.parseSettings(mSetting);
        XYSeries vrSeries = mDataset.getSeriesAt(0);

        int itemCount = mKLineSeries.getItemCount();
        // Below n bars this falls through to initData, which also writes nothing.
        if (itemCount < setting[0]) {
            initData(startIndex);
        } else {
            double avup = 0d;// 一段时期内上涨日的成交量之和
            double avdown = 0d;// 一段时期内下跌日的成交量之和
            KLine kline;
            // x of the newest bar; the window covers it and the n - 1 bars before it.
            int i = itemCount + startIndex - 1;
            for (int j = 0; j < setting[0]; j++) {
                kline = mKLineSeries.getKLineByX(i - j);
                if (kline.getEndPrice() > kline.getStartPrice()) {
                    avup += kline.getVolume();
                } else if (kline.getStartPrice() > kline.getEndPrice()) {
                    avdown += kline.getVolume();
                } else {
                    avup += kline.getVolume() / 2;
                    avdown += kline.getVolume() / 2;
                }
            }
            // VR=（p+e/2）÷（q+e/2）×100
            if (avdown != 0d) {
                double vr = avup / avdown * 100;
                vrSeries.add(i, vr);
            }
        }
    }

    @Override
    protected void addSeries(XYMultipleSeriesDataset dataset) {
        XYSeries vrSeries = new XYSeries("VR");
        dataset.addSeries(vrSeries);
    }

    @Override
    protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer,
                                     Resources resources, float barWidth) {
        XYSeriesRenderer vrRenderer = new XYSeriesRenderer();
        vrRenderer.setColor(resources.getColor(R.color.ma1_kLine_series));
        // Line width is two thirds of the bar width.
        vrRenderer.setLineWidth((float) (barWidth / 1.5));
        vrRenderer.setDisplayBoundingPoints(false);
        renderer.addSeriesRenderer(vrRenderer);
    }
}
