/*
 * Computes an RSI on bar volume. For each bar it takes the rise in volume from the bar before
 * (zero if volume fell) and the absolute change. Each is smoothed with sma over n bars, and VRSI
 * is their ratio times 100. initData builds the whole series, sets the settings field and saves
 * the smoothed pair of the last two bars in mTemp. refreshData advances one step from the pair of
 * the bar before the newest one, so it depends on initData having run.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;
import android.util.SparseArray;

import com.hc.hctrader.util.IndicatorSettings;
import com.hc.hctrader.module.market.indicator.BaseIndicator;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class VRSI extends BaseIndicator {
    private SparseArray<DataTemp> mTemp;
    private int[] settings;

    public VRSI(KLineSeries kLineSeries, XYMultipleSeriesRenderer multipleSeriesRenderer, XYMultipleSeriesDataset multipleSeriesDataset, Resources resources) {
        super(kLineSeries, multipleSeriesRenderer, multipleSeriesDataset, resources, "VRSI");
        mTemp = new SparseArray<DataTemp>();
    }

    @Override
    public void initData(int startIndex) {
        settings = IndicatorSettings.parseSettings(mSetting);
        int itemCount = mKLineSeries.getItemCount();
        if (itemCount >= settings[0]) {
            XYSeries vrsiSeries = mDataset.getSeriesAt(0);
            vrsiSeries.clear();

            // Despite its name, close holds volumes.
            double[] close = getKlineProperties(mKLineSeries, PriceField.volume, startIndex);
            double[] vrma = new double[itemCount];
            double[] vrabs = new double[itemCount];
            double diffClose = 0d;
            // Index 0 has no previous bar and stays 0 in both arrays. Example: volumes 80 then 100
            // give 20 in both arrays, and 100 then 80 give 0 and 20.
            for (int i = 1; i < itemCount; i++) {
                diffClose = close[i] - close[i - 1];
                vrma[i] = max(diffClose, 0);
                vrabs[i] = abs(diffClose);
            }

            vrma = sma(vrma, settings[0], 1);
            vrabs = sma(vrabs, settings[0], 1);
            double vrsi = 0d;
            XYSeries.Cache cache = vrsiSeries.prepareCache();
            for (int i = 0; i < itemCount; i++) {
                // When the absolute average is zero, the previous vrsi carries forward (0 before
                // any value is set).
                if (vrabs[i] != 0) {
                    vrsi = vrma[i] / vrabs[i] * 100;
                }
                cache.put((i + startIndex), vrsi);
                if (i >= itemCount - 2) {
                    mTemp.put((i + startIndex), new DataTemp(vrma[i], vrabs[i]));
                }
            }
            cache.commit();
        }
    }

    @Override
    public void refreshData(int startIndex) {
        XYSeries vrsiSeries = mDataset.getSeriesAt(0);
        int itemCount = mKLineSeries.getItemCount();
        if ((itemCount < settings[0] + 1)) {
            initData(startIndex);
        } else {
            double[] close = getKlineProperties(mKLineSeries, PriceField.volume, startIndex, 2);
            double vrma = max(0, close[1] - close[0]);
            double vrabs = abs(close[1] - close[0]);
            int index = itemCount + startIndex - 1;
            // Smoothed pair of the previous bar, saved by initData or by the last refresh, so
            // refreshing the same bar again does not smooth it twice.
            DataTemp data = mTemp.get(index - 1);
            vrma = sma(data.vrma, vrma, settings[0], 1);
            vrabs = sma(data.vrabsma, vrabs, settings[0], 1);

            double lastVrsi = vrsiSeries.getYByX(index - 1);

            // A zero absolute average reuses the previous point's value.
            double vrsi = (vrabs != 0) ? (vrma / vrabs * 100)
                    : lastVrsi;

            vrsiSeries.add(index, vrsi);
            mTemp.put(index, new DataTemp(vrma, vrabs));
        }
    }

    private class DataTemp {
        double vrma, vrabsma;

        public DataTemp(double vrma, double vrabsma) {
            this.vrma = vrma;
            this.vrabsma = vrabsma;
        }
    }

    @Override
    protected String[] autoAddGeneralSeriesAndRenderer() {
        return new String[]{"VRSI"};
    }
}
