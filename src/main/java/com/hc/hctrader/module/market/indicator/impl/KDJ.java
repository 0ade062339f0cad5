/*
 * Computes the KDJ stochastic lines: K and D from each bar's high, low and close, plus J derived
 * from them. initData rebuilds all three series from the whole history and keeps the K, D, J and
 * raw values of the last two bars in mTemp. refreshData computes just the newest bar from the
 * stored state of the bar before it and records the result, so settings must already have been
 * parsed by initData. settings[0] is the high/low window, and settings[1] and settings[2] are the
 * sma periods for K and D.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.hc.hctrader.util.IndicatorSettings;
import com.lk.a.a.market.KLine;
import com.lk.jgjtrader.R;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * K线附加指标KDJ
 **/

public class KDJ extends BaseIndicator {

    /**
     * Filled only in initData; refreshData uses it as the last rebuild left it.
     */
    private int[] settings;

    private class TempData {
        double k;
        double d;
        double j;
        double rsv;

        public TempData(double k, double d, double j) {
            this.k = k;
            this.d = d;
            this.j = j;
        }
    }

    /**
     * Keyed by the series x key of each bar, holding what the next bar needs to continue the K and
     * D smoothing.
     */
    private SparseArray<TempData> mTemp = new SparseArray<TempData>();

    public KDJ(KLineSeries kLineSeries, XYMultipleSeriesRenderer xyMultipleSeriesRenderer,
               XYMultipleSeriesDataset xyMultipleSeriesDataset, Resources resources) {
        super(kLineSeries, xyMultipleSeriesRenderer, xyMultipleSeriesDataset, resources, "KDJ");
    }

    @Override
    public GraphicalView getView(Context context) {
        // Three line renderers, one for each series added in addSeries, in the same K, D, J order.
        return ChartFactory.getCombinedXYChartView(context, mDataset, mRenderer, new String[]{"Line", "Line", "Line"});
    }

    @Override
    public void initData(int seriesIndex) {
        settings = IndicatorSettings.parseSettings(mSetting);
        XYSeries K = mDataset.getSeriesAt(0);
        XYSeries D = mDataset.getSeriesAt(1);
        XYSeries J = mDataset.getSeriesAt(2);

        K.clear();
        D.clear();
        J.clear();

        int count = mKLineSeries.getItemCount();

        double close[] = new double[count];
        double low[] = new double[count];
        double high[] = new double[count];
        for (int i = 0; i < count; i++) {
            KLine data = mKLineSeries.getKLineByX(seriesIndex + i);
            close[i] = data.getEndPrice();
            low[i] = data.getLowestPrice();
            high[i] = data.getHighestPrice();
        }

        XYSeries.Cache kCache = K.prepareCache();
        XYSeries.Cache dCache = D.prepareCache();
        XYSeries.Cache jCache = J.prepareCache();

        double c = 0, minN = Integer.MAX_VALUE, maxN = Integer.MIN_VALUE, k = 0, d = 0, j = 0;
        // The first full window ends at i = settings[0] - 1. With settings 9,3,3 that bar (i = 8)
        // only seeds K and D with its raw value, and plotting starts at i = 9.
        for (int i = settings[0] - 1; i < count; i++) {
            minN = Integer.MAX_VALUE;
            maxN = Integer.MIN_VALUE;
            for (int m = 0; m < settings[0]; m++) {
                minN = Math.min(minN, low[i - m]);
                maxN = Math.max(maxN, high[i - m]);
            }
            // A window whose high equals its low leaves c at the previous bar's value, or at 0 if
            // there is no earlier value.
            if (maxN != minN) {
                c = (close[i] - minN) / (maxN - minN) * 100;
            }
            if (i >= settings[0]) {
                k = sma(k, c, settings[1], 1);
                d = sma(d, k, settings[2], 1);
                // J stretches K away from D, so it can leave the 0 to 100 range; for example, K 60
                // and D 50 give J 80.
                j = 3 * k - 2 * d;

                kCache.put(seriesIndex + i, k);
                dCache.put(seriesIndex + i, d);
                jCache.put(seriesIndex + i, j);

                // The last two bars are kept because refreshData reads the bar before the newest:
                // that is the old newest after one bar is appended, or the second to last when the
                // count has not changed.
                if (i >= count - 2) {
                    TempData t = new TempData(k, d, j);
                    t.rsv = c;
                    mTemp.put(i + seriesIndex, t);
                }
            } else {
                k = c;
                d = c;
            }

        }

        kCache.commit();
        dCache.commit();
        jCache.commit();

    }

    @Override
    public void refreshData(int seriesIndex) {
        XYSeries K = mDataset.getSeriesAt(0);
        XYSeries D = mDataset.getSeriesAt(1);
        XYSeries J = mDataset.getSeriesAt(2);

        int count = mKLineSeries.getItemCount();
        // Rebuilds when there are fewer than settings[0] + settings[1] + settings[2] - 3 bars,
        // which is 12 for settings 9,3,3.
        if (count < settings[0] - 1 + settings[1] - 1 + settings[2] - 1) {
            initData(seriesIndex);
        } else {
            double minN = Integer.MAX_VALUE;
            double maxN = Integer.MIN_VALUE;
            KLine one = null;
            // Goes from the oldest to the newest bar of the window, leaving one on the newest bar,
            // whose close feeds the raw value.
            for (int i = settings[0] - 1; i >= 0; --i) {
                one = mKLineSeries.getKLineByX(count + seriesIndex - 1 - i);

                minN = Math.min(minN, one.getLowestPrice());
                maxN = Math.max(maxN, one.getHighestPrice());
            }
            TempData td = mTemp.get(count + seriesIndex - 1 - 1);
            double lk = td.k;
            double ld = td.d;
            double lj = td.j;
            // A flat window keeps the previous RSV, as initData does.
            double c = maxN != minN ? (one.getEndPrice() - minN) / (maxN - minN) * 100 : td.rsv;

            double k = sma(lk, c, settings[1], 1);
            double d = sma(ld, k, settings[2], 1);
            double j = 3 * k - 2 * d;

            K.add(seriesIndex - 1 + count, k);
            D.add(seriesIndex - 1 + count, d);
            J.add(seriesIndex - 1 + count, j);

            TempData nt = new TempData(k, d, j);
            nt.rsv = c;
            // SparseArray.put replaces any earlier entry under the same key, so refreshing the
            // same bar again starts from its predecessor rather than from itself.
            mTemp.put(seriesIndex - 1 + count, nt);

        }
    }

    @Override
    protected void addSeries(XYMultipleSeriesDataset dataset) {
        XYSeries kSeries = new XYSeries("K");
        XYSeries dSeries = new XYSeries("D");
        XYSeries jSeries = new XYSeries("J");
        dataset.addSeries(kSeries);
        dataset.addSeries(dSeries);
        dataset.addSeries(jSeries);
    }

    @Override
    protected void addSeriesRenderer(XYMultipleSeriesRenderer xyMultipleSeriesRenderer, Resources resources, float deviceDensity) {
        XYSeriesRenderer kRenderer = new XYSeriesRenderer();
        XYSeriesRenderer dRenderer = new XYSeriesRenderer();
        XYSeriesRenderer jRenderer = new XYSeriesRenderer();
        kRenderer.setColor(resources.getColor(R.color.ma1_kLine_series));
        dRenderer.setColor(resources.getColor(R.color.ma2_volume_series));
        jRenderer.setColor(resources.getColor(R.color.ma3_kLine_series));
        kRenderer.setDisplayBoundingPoints(false);
        dRenderer.setDisplayBoundingPoints(false);
        jRenderer.setDisplayBoundingPoints(false);
        kRenderer.setLineWidth((float) (deviceDensity / 1.5));
        dRenderer.setLineWidth((float) (deviceDensity / 1.5));
        jRenderer.setLineWidth((float) (deviceDensity / 1.5));
        xyMultipleSeriesRenderer.addSeriesRenderer(kRenderer);
        xyMultipleSeriesRenderer.addSeriesRenderer(dRenderer);
        xyMultipleSeriesRenderer.addSeriesRenderer(jRenderer);
    }
}
