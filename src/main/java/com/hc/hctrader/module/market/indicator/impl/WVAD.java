/*
 * Computes one value per bar, (close - open) / (high - low) * volume, into a single series.
 * initData fills the whole range through a cache, and refreshData appends the value for the latest
 * bar. The base class adds the series named by autoAddGeneralSeriesAndRenderer.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class WVAD extends BaseIndicator {
	
	public WVAD(KLineSeries kSeries, XYMultipleSeriesRenderer renderer,
			XYMultipleSeriesDataset dataset, Resources res) {
		super(kSeries, renderer, dataset, res, null);
	}
	
	@Override
	protected void initData(XYSeries.Cache[] cache, int minIndex, int maxIndex, int[] settings) {
		// Array index i corresponds to x = minIndex + i, as the put below shows; maxIndex is used
		// as the number of bars.
		double[] close = getKlineProperties(mKLineSeries,PriceField.close,minIndex);
		double[] open = getKlineProperties(mKLineSeries,PriceField.open,minIndex);
		double[] high = getKlineProperties(mKLineSeries,PriceField.high,minIndex);
		double[] low = getKlineProperties(mKLineSeries,PriceField.low,minIndex);
		double[] volume = getKlineProperties(mKLineSeries,PriceField.volume,minIndex);
		
		// (close - open) / (high - low) * volume, 0 when the bar has no range
		for(int i = 0 ; i < maxIndex; i ++){
			// Example: open 10, close 11, high 12, low 9, volume 300 gives (11-10)/(12-9)*300 =
			// 100.
			double d = high[i] == low[i] ? 0 : (close[i] - open[i]) / (high[i] - low[i]) * volume[i];
			cache[0].put(minIndex + i,d);
		}
	}
	
	@Override
	protected void refreshData(XYSeries[] series, int minX, int size, int x, int[] settings) {
		double close = getLastKlineProperty(mKLineSeries,PriceField.close,minX);
		double open = getLastKlineProperty(mKLineSeries,PriceField.open,minX);
		double high = getLastKlineProperty(mKLineSeries,PriceField.high,minX);
		double low = getLastKlineProperty(mKLineSeries,PriceField.low,minX);
		double volume = getLastKlineProperty(mKLineSeries,PriceField.volume,minX);
		
		// Same formula and zero rule as initData, applied to the last bar only.
		double d = high == low ? 0 : (close - open) / (high - low) * volume;
		series[0].add(x, d);
	}
	
	@Override
	protected String[] autoAddGeneralSeriesAndRenderer() {
		return new String[] {"WVAD"};
	}

}
