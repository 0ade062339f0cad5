/*
 * Builds a running volume total. Each up bar (close above open) adds its volume, each down bar
 * subtracts it, and a bar whose close equals its open leaves the total unchanged; for example,
 * volumes 100 up, 50 down and 30 flat give 100, 50, 50. initData fills the whole series through
 * the cache it is given and keeps the last totals in mTemp. refreshData continues from the total
 * of the bar before the newest.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;
import android.util.SparseArray;

import com.hc.hctrader.module.market.indicator.BaseIndicator;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * SOBV 量能潮：收盘高于开盘时累加成交量，低于开盘时累减成交量
 */
public class SOBV extends BaseIndicator {
	/**
	 * Running total keyed by bar x, cleared on each full rebuild.
	 */
	private SparseArray<Double> mTemp;

	public SOBV(KLineSeries kSeries, XYMultipleSeriesRenderer mRenderer, XYMultipleSeriesDataset mDataset, Resources res) {
		super(kSeries, mRenderer, mDataset, res,null);
		mTemp = new SparseArray<Double>();
	}

	@Override
	protected void initData(XYSeries.Cache[] caches, int startIndex, int nchart, int[] settings) {
		double[] close = getKlineProperties(mKLineSeries,PriceField.close, startIndex);
		double[] open = getKlineProperties(mKLineSeries,PriceField.open, startIndex);
		double[] volume = getKlineProperties(mKLineSeries,PriceField.volume, startIndex);
		// The total starts at zero at the first bar.
		double val = 0;
		mTemp.clear();
		for (int i = 0; i < nchart; i++) {
			if (close[i] > open[i]) {
				val += volume[i];
			} else if (close[i] < open[i]) {
				val -= volume[i];
			}
			caches[0].put(i + startIndex, val);
			// The last two bars' totals are kept: refreshData rebuilds the newest bar from the one
			// before it, also when a tick only updates the newest bar.
			if (i >= nchart - 2) {
				mTemp.put(i + startIndex, val);
			}
		}

	}

	@Override
	protected void refreshData(XYSeries[] series, int startIndex, int count, int ind, int[] settings) {
		// With fewer than three bars the whole series is rebuilt instead.
		if (count < 3) {
			initData(startIndex);
		} else {
			double close = getLastKlineProperty(mKLineSeries,PriceField.close, startIndex);
			double open = getLastKlineProperty(mKLineSeries,PriceField.open, startIndex);
			double volume = getLastKlineProperty(mKLineSeries,PriceField.volume, startIndex);
			// Total of the previous bar. The newest bar's value is recomputed from it, so repeated
			// refreshes of one bar do not add its volume twice.
			double val = mTemp.get(ind - 1);
			if (close > open) {
				val += volume;
			} else if (close < open) {
				val -= volume;
			}
			series[0].add(ind, val);
			mTemp.put(ind, val);
		}
	}

	@Override
	protected String[] autoAddGeneralSeriesAndRenderer() {
		return new String[] { "SOBV" };
	}
}
