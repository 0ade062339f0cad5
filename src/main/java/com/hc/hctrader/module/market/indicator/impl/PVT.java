/*
 * Builds a running price-volume trend line and plots it as one series named PVT. Each bar adds its
 * close-to-close percentage change times its volume to a total. initData recomputes every bar and
 * leaves the last two totals in mTemp. refreshData then extends the line one bar at a time from
 * the stored total of the bar before.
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
 * 价量指标
 * 也称价量趋势指标。其主要用于衡量价量的关系，据以判断未来股价的走势。
 * 
 */
public class PVT extends BaseIndicator {
	/**
	 * Running totals keyed by absolute bar index; refreshData reads the entry at refreshIndex - 1,
	 * so that key has to be present.
	 */
	private SparseArray<Double> mTemp = new SparseArray<Double>();

	public PVT(KLineSeries kLineSeries, XYMultipleSeriesRenderer mainRender,
			XYMultipleSeriesDataset indicatorDataSet, Resources resources) {
		super(kLineSeries, mainRender, indicatorDataSet, resources, null);
	}

	@Override
	protected void initData(XYSeries.Cache[] indicatorCaches, int startIndex,
			int dataCount, int[] indicatorSettings) {
		double[] close = getKlineProperties(mKLineSeries,
				PriceField.close, startIndex);
		double[] volume = getKlineProperties(mKLineSeries,
				PriceField.volume, startIndex);
		mTemp.clear();
		double tmp = 0.0;
		// Starts at 1 because bar 0 has no previous close, so bar 0 gets no point; e.g. a close
		// going from 10 to 11 on volume 200 adds 0.1 × 200 = 20.
		for (int i = 1; i < dataCount; i++) {
			double value = 0.0;
			// A previous close of 0 adds nothing to the total instead of dividing by zero.
			if (close[i - 1] != 0) {
				value = (close[i] - close[i - 1]) / close[i - 1] * volume[i];
			}
			tmp += value;
			indicatorCaches[0].put(startIndex + i, tmp);
			// Keeps only the last two totals, enough to redo the newest bar or to append the next
			// one.
			if (i >= dataCount - 2) {
				mTemp.put(i + startIndex, tmp);
			}
		}
	}

	@Override
	protected void refreshData(XYSeries[] indicatorSeries, int startIndex,
			int dataCount, int refreshIndex, int[] indicatorSettings) {
		if (dataCount < 3) {
			initData(startIndex);
		} else {
			double[] close = getKlineProperties(mKLineSeries,
					PriceField.close, startIndex, 2);
			double[] v = getKlineProperties(mKLineSeries,
					PriceField.volume, startIndex, 1);
			double ratio = close[0] != 0 ? (close[1] - close[0]) / close[0] : 0.0;
			double value = v[0] * ratio + mTemp.get(refreshIndex - 1);
			indicatorSeries[0].add(refreshIndex, value);
			mTemp.put(refreshIndex, value);
		}
	}

	@Override
	protected String[] autoAddGeneralSeriesAndRenderer() {
		return new String[] { "PVT" };
	}
}
