/*
 * Computes the volume rate of change: the percent change of a bar's volume against a reference
 * volume n bars back, where n is the first setting. initData stores the parsed settings in
 * mSettings and fills the series from offset n onward. refreshData reads mSettings, so initData
 * must run first, and then it appends only the newest bar's value.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;

import com.hc.hctrader.util.IndicatorSettings;
import com.hc.hctrader.module.market.indicator.BaseIndicator;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class VROC extends BaseIndicator {
    private int[] mSettings;

    public VROC(KLineSeries kLineSeries, XYMultipleSeriesRenderer multipleSeriesRenderer, XYMultipleSeriesDataset multipleSeriesDataset, Resources resources) {
        super(kLineSeries, multipleSeriesRenderer, multipleSeriesDataset, resources, "VROC");
    }

    @Override
    public void initData(int startIndex) {
        mSettings = IndicatorSettings.parseSettings(mSetting);
        int itemCount = mKLineSeries.getItemCount();
        // With fewer than n bars the series is left untouched.
        if (itemCount >= mSettings[0]) {
            XYSeries vrocSeries = mDataset.getSeriesAt(0);
            vrocSeries.clear();
            XYSeries.Cache cache = vrocSeries.prepareCache();
            double[] volumes = getKlineProperties(mKLineSeries, PriceField.volume, startIndex);
            double[] vrocs = new double[itemCount];
            double ref = 0;
            for (int i = mSettings[0]; i < itemCount; i++) {
                ref = ref(volumes, mSettings[0], i);
                // A zero reference leaves the value at 0, and the point is still written. Example:
                // a volume of 150 against a reference of 100 gives (150 - 100) / 100 * 100 = 50.
                if (ref != 0) {
                    vrocs[i] = (volumes[i] - ref) / ref * 100;
                }
                cache.put((startIndex + i), vrocs[i]);
            }
            cache.commit();
        }
    }

    @Override
    public void refreshData(int startIndex) {
        XYSeries vrocSeries = mDataset.getSeriesAt(0);
        int itemCount = mKLineSeries.getItemCount();
        // The threshold also reads the second setting, so the settings string needs at least two
        // values. Below n + second + 1 bars the whole series is rebuilt.
        if (itemCount < (mSettings[0] + mSettings[1] + 1)) {
            initData(startIndex);
        } else {
            double currentVolume = getLastKlineProperty(mKLineSeries, PriceField.volume, startIndex);
            double lastVolume = getPreKlineProperty(mKLineSeries, PriceField.volume, mSettings[0], startIndex);
            double vroc = (lastVolume != 0) ? (currentVolume - lastVolume)
                    / lastVolume * 100 : 0;
            vrocSeries.add(itemCount + startIndex - 1, vroc);
        }
    }

    @Override
    protected String[] autoAddGeneralSeriesAndRenderer() {
        // The single name pairs with getSeriesAt(0), the only series this class reads or writes.
        return new String[]{"VROC"};
    }
}
