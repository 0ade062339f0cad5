/*
 * Computes the change of the close over settings[0] bars and smooths it with sma (period
 * settings[0], weight 1). The change goes to the first series and the smoothed value to the
 * second. refreshData updates only the last bar, continuing from the previous smoothed value.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.model.XYSeries.Cache;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class MI extends BaseIndicator {

	public MI(KLineSeries kLineSeries, XYMultipleSeriesRenderer renderer,
			XYMultipleSeriesDataset dataset, Resources resources) {
		super(kLineSeries, renderer, dataset, resources, "MI");
	}

	@Override
	protected void initData(Cache[] cache, int left, int size, int[] settings) {
		double[] close = this.getKlineProperties(mKLineSeries,
				PriceField.close, left);
		
		double[] mI = new double[size];
		// Bars before settings[0] have no earlier close to compare with and stay 0. Those zeros
		// also feed the smoothing.
		for (int i = settings[0]; i < mI.length; i++) {
			mI[i] = close[i] - ref(close, settings[0], i);
		}
		// A = SMA(MI, N, 1)
		double[] mA = sma(mI, settings[0], 1);
		
		cache[0].putAll(mI, left);
		cache[1].putAll(mA, left);
	}

	@Override
	protected void refreshData(XYSeries[] series, int left, int length,
			int index, int[] settings) {
		// With fewer than settings[0] + 1 bars there is no close settings[0] bars back, so
		// everything is rebuilt.
		if(length < settings[0]+1){
			//refresh all
			this.initData(left);
		}else{
			double I = 
					this.getLastKlineProperty(mKLineSeries, PriceField.close, left)- 
					this.getPreKlineProperty(mKLineSeries, PriceField.close, settings[0], left);
			// Smoothing continues from the second series' value at index - 1, so the last bar is
			// recomputed from its predecessor.
			double A = 
					sma(series[1].getYByX(index - 1), I, settings[0],1);
			
			series[0].add(index, I);
			series[1].add(index, A);
		}
		
	}

	@Override
	protected String[] autoAddGeneralSeriesAndRenderer() {
		return new String[]{"A","MI"};
	}

}
