/*
 * Computes DIF and RCCD from the smoothed ratio of each close to the close N bars earlier, with N
 * the first setting. DIF is the difference between two moving averages of that ratio, with periods
 * from the second and third settings, and RCCD smooths DIF. mTemp carries the recent smoothed
 * ratios so refreshData can add one bar without recomputing the whole history. initData has to run
 * first to fill it.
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
 * 过去若干交易日的 SMA 值主要用于和昨日指标值一同计算当日指标，也用于求 MA
 * 
 */
public class RCCD extends BaseIndicator {
	private SparseArray<Double> mTemp = new SparseArray<Double>();

	public RCCD(KLineSeries kLineSeries, XYMultipleSeriesRenderer mainRender,
			XYMultipleSeriesDataset indicatorDataSet, Resources resources) {
		super(kLineSeries, mainRender, indicatorDataSet, resources, "RCCD");
	}

	@Override
	protected void initData(XYSeries.Cache[] indicatorCaches, int startIndex,
			int dataCount, int[] indicatorSettings) {
		double[] klineClose = getKlineProperties(mKLineSeries,
				PriceField.close, startIndex);
		double[] close = new double[dataCount];
		for (int i = indicatorSettings[0]; i < close.length; i++) {
			// Ratios stay 0 before bar N and wherever the reference close is 0.
			close[i] = klineClose[i - indicatorSettings[0]] == 0 ? close[i]
					: (klineClose[i] / klineClose[i - indicatorSettings[0]]);
		}
		close = sma(close, indicatorSettings[0], 1);
		int offset = max(indicatorSettings[2], indicatorSettings[1]);
		mTemp.clear();
		// Stores the smoothed ratios shifted one bar, with key i holding close[i - 1]: the last
		// offset + 1 keys, which refreshData reads back for the newest bar or a new one.
		for (int i = max(1, close.length - offset - 1); i < close.length; i++) {
			mTemp.put(i + startIndex, close[i - 1]);
		}

		double[] sma1 = ma(close, indicatorSettings[1]);
		double[] sma2 = ma(close, indicatorSettings[2]);
		double[] dif = new double[dataCount];
		for (int i = 2; i < dif.length; i++) {
			// DIF at bar i uses the averages ending two bars earlier, so the first two bars get no
			// point.
			dif[i] = sma1[i - 2] - sma2[i - 2];
			indicatorCaches[0].put(i + startIndex, dif[i]);
		}
		double[] sma = sma(dif, indicatorSettings[0], 1);
		indicatorCaches[1].putAll(sma, startIndex);
	}

	@Override
	protected void refreshData(XYSeries[] indicatorSeries, int startIndex,
			int dataCount, int refreshIndex, int[] indicatorSettings) {
		if (dataCount < indicatorSettings[0] + 2) {
			initData(startIndex);
		} else {
			double xn = getPreKlineProperty(mKLineSeries,
					PriceField.close, 1, startIndex);
			double xnPeriodsAgo = getPreKlineProperty(mKLineSeries,
					PriceField.close, indicatorSettings[0] + 1, startIndex);
			double ret = xnPeriodsAgo != 0 ? xn / xnPeriodsAgo : 0.0;
			// Continues the smoothing from the stored value; the result is stored under
			// refreshIndex, one bar behind, as in initData.
			double obj = mTemp.get(refreshIndex - 1);
			obj = sma(obj, ret, indicatorSettings[0], 1);
			mTemp.put(refreshIndex, obj);

			double[] close = new double[max(indicatorSettings[1],
					indicatorSettings[2])];
			// Fills the window oldest first from key refreshIndex - 1 backward; e.g. with periods
			// 6 and 12 it holds 12 values, and ma1 averages only the last 6.
			for (int i = 0; i < close.length; i++) {
				close[close.length - 1 - i] = mTemp.get(refreshIndex - i - 1);
			}
			double ma1 = ma(close, close.length - indicatorSettings[1],
					close.length - 1);
			double ma2 = ma(close, close.length - indicatorSettings[2],
					close.length - 1);
			double value = ma1 - ma2;
			indicatorSeries[0].add(refreshIndex, value);
			// RCCD smooths the new DIF from its own previous point.
			double prev = indicatorSeries[1].getYByX(refreshIndex - 1);
			value = sma(prev, value, indicatorSettings[0], 1);
			indicatorSeries[1].add(refreshIndex, value);
		}
	}

	@Override
	protected String[] autoAddGeneralSeriesAndRenderer() {
		return new String[] { "DIF", "RCCD" };
	}
}
