/*
 * Computes the Swing Index for each bar and writes it into the first series of the dataset. Each
 * value uses that bar's high, low, close and open together with the previous bar's close, open and
 * low. initData clears the series and rebuilds every point from the second bar on, committing its
 * cache at the end. refreshData recomputes only the newest bar from the last two bars and adds it
 * at that bar's x. Both methods carry the same formula, so any change to it must be made in both.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Swing Index 摆动指标
 * 考虑交易日开盘、收盘、最高和最低价之间的关系，以及近两个交易日的价格变化情况，确定当日的SI值。
 */
public class SI extends BaseIndicator {

	public SI(KLineSeries kSeries, XYMultipleSeriesRenderer mRenderer, XYMultipleSeriesDataset mDataset, Resources res) {
		super(kSeries, mRenderer, mDataset, res, null);
	}

	@Override
	public void initData(int startIndex) {
		XYSeries mtr = mDataset.getSeriesAt(0);
		mtr.clear();
		int count = mKLineSeries.getItemCount();
		double[] high = getKlineProperties(mKLineSeries,PriceField.high, startIndex);
		double[] low = getKlineProperties(mKLineSeries,PriceField.low, startIndex);
		double[] close = getKlineProperties(mKLineSeries,PriceField.close, startIndex);
		double[] open = getKlineProperties(mKLineSeries,PriceField.open, startIndex);
		XYSeries.Cache cache = mtr.prepareCache();
		// Starts at 1 because every term needs the bar before, so the first bar gets no SI point;
		// x values are offset by startIndex.
		for (int i = 1; i < count; i++) {
			double A = abs(high[i] - ref(close, 1, i));
			double B = abs(low[i] - ref(close, 1, i));
			double C = abs(high[i] - ref(low, 1, i));
			double D = abs(ref(close, 1, i) - ref(open, 1, i));
			double R = 0;
			// R is built on the largest of A, B and C. For example, A = 3, B = 1, C = 2 and D = 4
			// give R = 3 + 0.5 + 1 = 4.5. Ties fall through to the last branch.
			if ((A > B) && (A > C)) {
				R = A + B / 2 + D / 4;
			} else {
				if ((B > C) && (B > A)) {
					R = B + A / 2 + D / 4;
				} else {
					R = C + D / 4;
				}
			}
			double K = max(A, B);
			double E = (close[i] - ref(close, 1, i) + (close[i] - open[i]) / 2 + ref(close, 1, i) - ref(open, 1, i));
			// Evaluated left to right as (16 * E / R) * K. When R is zero, the double division
			// yields an infinite or NaN value rather than throwing, and the check below replaces
			// it with 0.
			double SI = 16 * E / R * K;
			if (R == 0) {
				SI = 0;
			}
			cache.put(startIndex + i, SI);
		}
		cache.commit();
	}

	@Override
	public void refreshData(int startIndex) {
		int count = mKLineSeries.getItemCount();
		// With fewer than two bars there is no previous bar to compare, so the full rebuild runs.
		if (count < 2) {
			initData(startIndex);
		} else {
			XYSeries si = mDataset.getSeriesAt(0);
			int period = 2;
			double[] high = getKlineProperties(mKLineSeries,PriceField.high, startIndex,period);
			double[] low = getKlineProperties(mKLineSeries,PriceField.low, startIndex,period);
			double[] close = getKlineProperties(mKLineSeries,PriceField.close, startIndex,period);
			double[] open = getKlineProperties(mKLineSeries,PriceField.open, startIndex,period);
			// x of the newest bar. Index 1 of the two-bar arrays is that bar and index 0 the bar
			// before it.
			int ind = count + startIndex - 1;
			int i = 1;
			double A = abs(high[i] - ref(close, 1, i));
			double B = abs(low[i] - ref(close, 1, i));
			double C = abs(high[i] - ref(low, 1, i));
			double D = abs(ref(close, 1, i) - ref(open, 1, i));
			double R = 0;
			if ((A > B) && (A > C)) {
				R = A + B / 2 + D / 4;
			} else {
				if ((B > C) && (B > A)) {
					R = B + A / 2 + D / 4;
				} else {
					R = C + D / 4;
				}
			}
			double K = max(A, B);
			double E = (close[i] - ref(close, 1, i) + (close[i] - open[i]) / 2 + ref(close, 1, i) - ref(open, 1, i));
			double SI = 16 * E / R * K;
			if (R == 0) {
				SI = 0;
			}
			si.add(ind, SI);
		}
	}

	@Override
	protected String[] autoAddGeneralSeriesAndRenderer() {
		return new String[] { "SI" };
	}

}
