/*
 * Derives a volume-adjusted price change for each bar and turns it into two ratios of up-moves to
 * total movement, over 5 and 10 bars, plotted as QHL5 and QHL10. Each ratio is the sum of positive
 * changes divided by the sum of positive and absolute negative changes, so it lies between 0 and
 * 1, and is 0 when nothing moved. initData fills both series for all bars. refreshData rebuilds
 * the changes from the last 11 bars and appends one point to each series.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * 涨跌指标通过比较某一段时期内收盘价的涨跌幅度之和来评估市场多空力量的对比。
 * 
 */
public class QHLSR extends BaseIndicator {
	public QHLSR(KLineSeries kLineSeries, XYMultipleSeriesRenderer mainRender,
			XYMultipleSeriesDataset indicatorDataSet, Resources resources) {
		super(kLineSeries, mainRender, indicatorDataSet, resources, null);
	}

	@Override
	protected void initData(XYSeries.Cache[] indicatorCaches, int startIndex,
			int dataCount, int[] indicatorSettings) {
		double[] close = getKlineProperties(mKLineSeries,
				PriceField.close, startIndex);
		double[] high = getKlineProperties(mKLineSeries, PriceField.high,
				startIndex);
		double[] vol = getKlineProperties(mKLineSeries, PriceField.volume,
				startIndex);
		double[] low = getKlineProperties(mKLineSeries, PriceField.low,
				startIndex);

		// va[i] is the close change minus the volume change scaled by the previous bar's high-low
		// range per unit of previous volume; va[0], and any bar that follows zero volume, stays 0.
		double[] va = new double[dataCount];
		for (int i = 1; i < va.length; i++) {
			if (vol[i - 1] != 0) {
				va[i] = (close[i] - close[i - 1]) - (vol[i] - vol[i - 1])
						* (high[i - 1] - low[i - 1]) / vol[i - 1];
			}
		}
		int N = 5;
		// Each window ends at i and covers N bars, so the first point is at N - 1; e.g. changes 2,
		// -1, 3, 0, -2 give 5 / (5 + 3) = 0.625.
		for (int i = N - 1; i < va.length; i++) {
			double plus = 0.0;
			double minus = 0.0;
			for (int j = 0; j < N; j++) { // 统计涨跌之和
				plus += max(va[i - j], 0);
				minus += min(va[i - j], 0);
			}
			minus = abs(minus);
			double val = plus + minus == 0 ? 0.0 : plus / (plus + minus);
			int bull = 0;
			int bear = 0;
			for (int j = 0; j < N; j++) { // 判断是否连续N根收阳线
				if (va[i - j] > 0)
					bull++;
				else
					break;
			}
			// Five rising changes in a row set 1 and five falling in a row set 0; each streak
			// counts back from the newest bar and stops at the first break.
			if (bull == N) {
				val = 1.0;
			} else {
				for (int j = 0; j < N; j++) { // 判断是否连续N根收阴线
					if (va[i - j] < 0)
						bear++;
					else
						break;
				}
				if (bear == N) {
					val = 0.0;
				}
			}

			indicatorCaches[0].put(i + startIndex, val);
		}
		// The 10-bar series uses the same ratio without the streak rule.
		N = 10;
		for (int i = N - 1; i < va.length; i++) {
			double plus = 0.0;
			double minus = 0.0;
			for (int j = 0; j < N; j++) { // 统计涨跌之和
				plus += max(va[i - j], 0);
				minus += min(0, va[i - j]);
			}
			minus = abs(minus);
			double val = plus + minus == 0 ? 0.0 : plus / (plus + minus);

			indicatorCaches[1].put(i + startIndex, val);
		}
	}

	@Override
	protected void refreshData(XYSeries[] indicatorSeries, int startIndex,
			int dataCount, int refreshIndex, int[] indicatorSettings) {
		// Eleven bars give ten usable changes, because the oldest bar in the window has no
		// predecessor and its va entry stays 0 and unread; with fewer than 12 bars the whole
		// series is rebuilt.
		if (dataCount < 12) {
			initData(startIndex);
		} else {
			double[] close = getKlineProperties(mKLineSeries,
					PriceField.close, startIndex, 11);
			double[] high = getKlineProperties(mKLineSeries, PriceField.high,
					startIndex, 11);
			double[] vol = getKlineProperties(mKLineSeries,
					PriceField.volume, startIndex, 11);
			double[] low = getKlineProperties(mKLineSeries, PriceField.low,
					startIndex, 11);

			double[] va = new double[11];
			for (int i = 1; i < va.length; i++) {
				if (vol[i - 1] != 0) {
					va[i] = (close[i] - close[i - 1]) - (vol[i] - vol[i - 1])
							* (high[i - 1] - low[i - 1]) / vol[i - 1];
				}
			}

			double val;
			int N = 5;
			double plus = 0.0;
			double minus = 0.0;
			for (int j = 0; j < N; j++) { // 统计涨跌之和
				// Reads back from the last entry, so the window ends at the newest bar just as it
				// ends at i in initData.
				plus += max(va[va.length - 1 - j], 0);
				minus += min(va[va.length - 1 - j], 0);
			}
			minus = abs(minus);
			val = plus + minus == 0 ? 0.0 : plus / (plus + minus);
			int bull = 0;
			int bear = 0;
			for (int j = 0; j < N; j++) { // 判断是否连续N根收阳线
				if (va[va.length - 1 - j] > 0)
					bull++;
				else
					break;
			}
			if (bull == N) {
				val = 1.0;
			} else {
				for (int j = 0; j < N; j++) { // 判断是否连续N根收阴线
					if (va[va.length - 1 - j] < 0)
						bear++;
					else
						break;
				}
				if (bear == N) {
					val = 0.0;
				}
			}

			indicatorSeries[0].add(refreshIndex, val);
			N = 10;
			plus = 0.0;
			minus = 0.0;
			for (int j = 0; j < N; j++) { // 统计涨跌之和
				plus += max(va[va.length - 1 - j], 0);
				minus += min(0, va[va.length - 1 - j]);
			}
			minus = abs(minus);
			val = plus + minus == 0 ? 0.0 : plus / (plus + minus);
			indicatorSeries[1].add(refreshIndex, val);
		}
	}

	@Override
	protected String[] autoAddGeneralSeriesAndRenderer() {
		return new String[] { "QHL5", "QHL10" };
	}
}
