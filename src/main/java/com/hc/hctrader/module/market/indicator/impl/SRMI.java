/*
 * Computes a momentum ratio from the close and the close settings[0] bars earlier. The change is
 * divided by the earlier close when price fell and by the current close when it rose. With
 * positive prices, a fall gives a value in (-1, 0) and a rise a value in (0, 1); for example, 10
 * to 8 gives -0.2 and 8 to 10 gives 0.2.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * 动量比率指数
 */
public class SRMI extends BaseIndicator {

	public SRMI(KLineSeries kSeries, XYMultipleSeriesRenderer mRenderer, XYMultipleSeriesDataset mDataset, Resources res) {
		super(kSeries, mRenderer, mDataset, res, "SRMI");
	}

	@Override
	protected void initData(XYSeries.Cache[] caches, int startIndex, int nchart, int[] settings) {
		double[] close = getKlineProperties(mKLineSeries,PriceField.close, startIndex);
		// Starts at settings[0] so the earlier close exists; the first settings[0] bars get no
		// point.
		for (int i = settings[0]; i < close.length; i++) {
			double SRMI;
			double preClose = close[i - settings[0]];
			if (close[i] < preClose) {
				// A zero divisor gives 0, as does an unchanged close.
				if (preClose != 0) {
					SRMI = ((close[i] - preClose) / preClose);
				} else {
					SRMI = 0;
				}
			} else {
				if (close[i] == preClose) {
					SRMI = 0;
				} else {
					if (close[i] != 0) {
						SRMI = ((close[i] - preClose) / close[i]);
					} else {
						SRMI = 0;
					}
				}
			}
			caches[0].put(i + startIndex, SRMI);
		}
	}

	@Override
	protected void refreshData(XYSeries[] series, int startIndex, int count, int ind, int[] settings) {
		double SRMI = 0;
		// Reads the close at offsets 0 and settings[0]. SRMI stays 0 when the prices are equal or
		// the chosen divisor is zero.
		double close = getPreKlineProperty(mKLineSeries,PriceField.close, 0, startIndex);
		double preClose = getPreKlineProperty(mKLineSeries,PriceField.close, settings[0],startIndex);
		if (close < preClose) {
			if (preClose != 0) {
				SRMI = ((close - preClose) / preClose);
			}
		} else {
			if (close != preClose) {
				if (close != 0) {
					SRMI = ((close - preClose) / close);
				}
			}
		}
		series[0].add(ind, SRMI);
	}

	@Override
	protected String[] autoAddGeneralSeriesAndRenderer() {
		return new String[] { "SRMI" };
	}

}
