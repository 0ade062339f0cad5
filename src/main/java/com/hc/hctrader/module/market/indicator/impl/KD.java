/*
 * Computes the stochastic K and D lines from each bar's high, low and close. initData rebuilds
 * both series from the whole K-line history and records the K, D and raw stochastic values of the
 * last two bars in mTemp. refreshData then computes only the newest bar from the previous bar's
 * stored state and stores the new state, so it must follow an initData call that parsed settings.
 * settings[0] is the high/low window, and settings[1] and settings[2] are the periods passed to
 * sma for K and D.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;
import android.util.SparseArray;

import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.hc.hctrader.util.IndicatorSettings;
import com.lk.a.a.market.KLine;
import com.lk.jgjtrader.R;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class KD extends BaseIndicator {

    /**
     * Parsed from mSetting on every initData; refreshData reads it without parsing it again.
     */
    private int[] settings;

    private class TempData {
        double k;
        double d;
        double rsv;

        public TempData(double k, double d) {
            this.k = k;
            this.d = d;
        }
    }

    /**
     * Holds the state of each bar, keyed by the same x key used in the series, so the next bar can
     * continue the smoothing.
     */
    private SparseArray<TempData> mTemp = new SparseArray<TempData>();

    public KD(KLineSeries kLineSeries, XYMultipleSeriesRenderer xyMultipleSeriesRenderer,
              XYMultipleSeriesDataset xyMultipleSeriesDataset, Resources resources) {
        super(kLineSeries, xyMultipleSeriesRenderer, xyMultipleSeriesDataset, resources, "KD");
    }

    @Override
    protected String[] getChartTypes() {
        return new String[]{"Line", "Line"};
    }

    @Override
    public void initData(int seriesIndex) {
        settings = IndicatorSettings.parseSettings(mSetting);
        XYSeries K = mDataset.getSeriesAt(0);
        XYSeries D = mDataset.getSeriesAt(1);

        K.clear();
        D.clear();

        int count = mKLineSeries.getItemCount();

        double[] close = new double[count];
        double[] low = new double[count];
        double[] high = new double[count];
        for (int i = 0; i < count; i++) {
            KLine data = mKLineSeries.getKLineByX(seriesIndex + i);
            close[i] = data.getEndPrice();
            low[i] = data.getLowestPrice();
            high[i] = data.getHighestPrice();
        }

        XYSeries.Cache kCache = K.prepareCache();
        XYSeries.Cache dCache = D.prepareCache();

        double c = 0, minN = Integer.MAX_VALUE, maxN = Integer.MIN_VALUE, k = 0, d = 0;
        // With settings 9,3,3 and 100 bars, i runs from 8 to 99: i = 8 only seeds K and D with the
        // raw value, and points are plotted for i = 9 to 99.
        for (int i = settings[0] - 1; i < count; i++) {
            minN = Integer.MAX_VALUE;
            maxN = Integer.MIN_VALUE;
            for (int j = 0; j < settings[0]; j++) {
                minN = Math.min(minN, low[i - j]);
                maxN = Math.max(maxN, high[i - j]);
            }
            // When the window's high equals its low, the raw value c keeps the previous bar's
            // value, which is 0 before any bar has been seen.
            if (maxN != minN) {
                c = (close[i] - minN) / (maxN - minN) * 100;
            }
            if (i >= settings[0]) {
                k = sma(k, c, settings[1], 1);
                d = sma(d, k, settings[2], 1);

                kCache.put(seriesIndex + i, k);
                dCache.put(seriesIndex + i, d);

                // Both bars are stored because refreshData reads the bar before the newest: after
                // one new bar that is the old newest, and with an unchanged bar count it is the
                // one before it.
                if (i >= count - 2) {
                    TempData t = new TempData(k, d);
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
    }

    @Override
    public void refreshData(int seriesIndex) {
        XYSeries K = mDataset.getSeriesAt(0);
        XYSeries D = mDataset.getSeriesAt(1);

        int count = mKLineSeries.getItemCount();
        // With settings 9,3,3 the rebuild threshold is 8 + 2 + 2 = 12 bars.
        if (count < settings[0] - 1 + settings[1] - 1 + settings[2] - 1) {
            initData(seriesIndex);
        } else {
            double minN = Integer.MAX_VALUE;
            double maxN = Integer.MIN_VALUE;
            KLine one = null;
            // Walks the window from oldest to newest, so after the loop one holds the newest bar,
            // whose close gives the raw value.
            for (int i = settings[0] - 1; i >= 0; --i) {
                one = mKLineSeries.getKLineByX(count + seriesIndex - 1 - i);
                minN = Math.min(minN, one.getLowestPrice());
                maxN = Math.max(maxN, one.getHighestPrice());
            }
            TempData td = mTemp.get(count + seriesIndex - 1 - 1);

            // A flat window keeps the previous RSV, as in initData.
            double c = maxN != minN ? (one.getEndPrice() - minN) / (maxN - minN) * 100 : td.rsv;

            double lk = td.k;
            double ld = td.d;

            double k = sma(lk, c, settings[1], 1);
            double d = sma(ld, k, settings[2], 1);


            K.add(seriesIndex - 1 + count, k);
            D.add(seriesIndex - 1 + count, d);

            TempData nt = new TempData(k, d);
            nt.rsv = c;
            // Stores the newest state so the next refresh can continue from it.
            mTemp.put(seriesIndex - 1 + count, nt);

        }
    }

    @Override
    protected void addSeries(XYMultipleSeriesDataset dataset) {
        XYSeries kSeries = new XYSeries("K");
        XYSeries dSeries = new XYSeries("D");
        dataset.addSeries(kSeries);
        dataset.addSeries(dSeries);
    }

    @Override
    protected void addSeriesRenderer(XYMultipleSeriesRenderer xyMultipleSeriesRenderer, Resources resources, float deviceDensity) {
        XYSeriesRenderer kRenderer = new XYSeriesRenderer();
        XYSeriesRenderer dRenderer = new XYSeriesRenderer();
        kRenderer.setColor(resources.getColor(R.color.ma1_kLine_series));
        dRenderer.setColor(resources.getColor(R.color.ma2_volume_series));
        kRenderer.setDisplayBoundingPoints(false);
        dRenderer.setDisplayBoundingPoints(false);
        kRenderer.setLineWidth((float) (deviceDensity / 1.5));
        dRenderer.setLineWidth((float) (deviceDensity / 1.5));
        xyMultipleSeriesRenderer.addSeriesRenderer(kRenderer);
        xyMultipleSeriesRenderer.addSeriesRenderer(dRenderer);
    }
}
