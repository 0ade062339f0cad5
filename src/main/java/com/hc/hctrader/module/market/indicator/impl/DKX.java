/*
 * Computes DKX (the B line) and D, a simple average of B over the period in params[0]. DKX is a
 * weighted average of the per-bar price M = (3*close + low + open + high)/6. Each B value needs 20
 * earlier bars, so B starts at index 20 and D starts after it. initData fills both series from the
 * whole cached history. refreshData recomputes B from the last 21 bars and takes D from the B
 * values already plotted.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Arrays;

/**
 * 多空线(DKX)
 *
 */
public class DKX extends BaseIndicator {

	public DKX(KLineSeries kLineSeries, XYMultipleSeriesRenderer renderer, XYMultipleSeriesDataset dataset, Resources res) {
		super(kLineSeries, renderer, dataset, res, "DKX");
	}

	/**
	 * 初始化数据, 计算DKX(B)及其平均线(D)
	 *
	 * @param params 包含平均线的周期
	 */
	@Override
	protected void initData(XYSeries.Cache[] cache, int begin, int len, int[] params) {
		double[] close = getKlineProperties(mKLineSeries, PriceField.close, begin);
		double[] high = getKlineProperties(mKLineSeries, PriceField.high, begin);
		double[] open = getKlineProperties(mKLineSeries, PriceField.open, begin);
		double[] low = getKlineProperties(mKLineSeries, PriceField.low, begin);
		// M = (3* CLOSE +LOW +OPEN + HIGH) / 6
		double[] m = new double[len];
		for (int i = 0; i <m.length; i++) {
			m[i] = (3* close[i] + low[i] + open[i] + high[i]) / 6;
		}

		// DKX= (20* M + 19* REF(M, 1) + ... + 2* REF(M, 18) + REF(M, 20)) / 210
		double[] dkx = new double[len];
		// Weights 20 down to 2 go to M[i] through M[i-18], and weight 1 goes to M[i-20], totalling
		// 210, so a flat M of 5 gives DKX 5.
		for (int i = 20; i < m.length; i++) {
			double temp = 0;
			for (int j = 0; j < 19; j++) {
				temp += (20 - j) * m[i - j];
			}
			dkx[i] = (temp + m[i - 20]) / 210;
			cache[0].put(begin + i, dkx[i]);
		}
		// MADKX= MA(DKX,M);
		if (len > 20) {
			// The average is taken over dkx from index 20 on, skipping the unfilled slots before it.
			double[] madkx = ma(Arrays.copyOfRange(dkx, 20, len), params[0]);
			// The len > 20 guard keeps copyOfRange's start inside the array. madkx index k maps to
			// bar 20+k, and its first full average is at k = params[0]-1.
			for (int i = params[0] - 1; i < madkx.length; i++) {
				cache[1].put(begin + 20 + i, madkx[i]);
			}
		}
	}

	/**
	 * 刷新一个数据点, 并更新图表
	 *
	 * @param params 包含平均线的周期
	 */
	@Override
	protected void refreshData(XYSeries[] series, int begin, int len, int index, int[] params) {
		// The incremental path needs params[0]+23 bars; for example, a period of 10 needs 33 bars,
		// and fewer bars rebuild everything.
		if (len < params[0] + 21 + 2) {
			initData(begin);
		} else {
			// Slot 20 is the newest bar and slot 0 the one 20 bars back, so the loop below applies
			// the same weights as initData.
			int length = 21;
			double[] close = getKlineProperties(mKLineSeries, PriceField.close, begin, length);
			double[] high = getKlineProperties(mKLineSeries, PriceField.high, begin, length);
			double[] open = getKlineProperties(mKLineSeries, PriceField.open, begin, length);
			double[] low = getKlineProperties(mKLineSeries, PriceField.low, begin, length);
			double[] m = new double[low.length];
			for (int i = 0; i < low.length; i++) {
				m[i] = (3 * close[i] + low[i] + open[i] + high[i]) / 6;
			}
			double temp = 0;
			for (int i = 0; i < 19; i++) {
				temp += (20 - i) * m[20 - i];
			}

			double dkx = (temp + m[0]) / 210;
			series[0].add(index, dkx);
			// D averages the last params[0] B values, including the one just added, so the add
			// above must come first.
			double[] madkx = getY(series[0], index, params[0]);
			double mx = ma(madkx, 0, madkx.length - 1);
			series[1].add(index, mx);
		}
	}

	/**
	 * 自动添加B(DKX)和D(平均线)的序列和渲染器
	 */
	@Override
	protected String[] autoAddGeneralSeriesAndRenderer() {
		return new String[]{"B", "D"};
	}
}
