/*
 * Plots ARC, the ratio of each close to the close N bars earlier, smoothed by sma with weight 1
 * and shifted one bar later. initData builds the whole series. refreshData derives the next point
 * from the previous plotted value.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Rate Of Change 变化率指标
 * 动量学说的运用，以判断股价的上升或下跌动力，而预测股价的背离现象。
 * 
 */
public class RC extends BaseIndicator {
	public RC(KLineSeries kLineSeries, XYMultipleSeriesRenderer mainRender,
			XYMultipleSeriesDataset indicatorDataSet, Resources resources) {
		super(kLineSeries, mainRender, indicatorDataSet, resources, "RC");
	}

	@Override
	protected void initData(XYSeries.Cache[] indicatorCaches, int startIndex,
			int dataCount, int[] indicatorSettings) {
		double[] close = getKlineProperties(mKLineSeries,
				PriceField.close, startIndex);
		double[] obj = new double[dataCount];
		// Bars before N, and bars whose reference close is 0, keep a ratio of 0; e.g. with N = 10,
		// closes of 100 and then 105 ten bars later give 1.05.
		for (int i = indicatorSettings[0]; i < obj.length; i++) {
			if (close[i - indicatorSettings[0]] != 0) {
				obj[i] = close[i] / close[i - indicatorSettings[0]];
			}
		}
		double[] sma = sma(obj, indicatorSettings[0], 1);
		for (int i = 1; i < sma.length; i++) {
			// The one-bar shift puts the smoothed ratio of bar i - 1 at bar i.
			indicatorCaches[0].put(i + startIndex, sma[i - 1]);
		}
	}

	@Override
	protected void refreshData(XYSeries[] indicatorSeries, int startIndex,
			int dataCount, int refreshIndex, int[] indicatorSettings) {
		if (dataCount < indicatorSettings[0] + 2) {
			initData(startIndex);
		} else {
			// To match that shift, the new ratio pairs the close 1 bar back with the close N + 1
			// bars back, and smoothing continues from the point at refreshIndex - 1.
			double last = getPreKlineProperty(mKLineSeries,
					PriceField.close, 1, startIndex);
			double beforeLast = getPreKlineProperty(mKLineSeries,
					PriceField.close, indicatorSettings[0] + 1, startIndex);
			double ra = beforeLast == 0 ? 0 : (last / beforeLast);
			double y = sma(indicatorSeries[0].getYByX(refreshIndex - 1), ra,
					indicatorSettings[0], 1);
			indicatorSeries[0].add(refreshIndex, y);
		}
	}

	@Override
	protected String[] autoAddGeneralSeriesAndRenderer() {
		return new String[] { "ARC" };
	}
}
