/*
 * Computes the CR indicator and three moving averages of it, each shifted back in time; params
 * holds the CR period N and then the three MA periods. initData works over the whole cached
 * history. It builds the typical price M, then the moves PH and PL against the previous M, then
 * their N-bar sums, then CR = 100*SPH/SPL, and finally the shifted averages. refreshData repeats
 * these steps on a trailing window and appends only the newest point, rebuilding everything when
 * the history is too short.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class CR extends BaseIndicator {

	public CR(KLineSeries kLineSeries, XYMultipleSeriesRenderer renderer, XYMultipleSeriesDataset dataset, Resources
			res) {
		super(kLineSeries, renderer, dataset, res, "CR");
	}

	/**
	 * 初始化数据, 计算CR及其三条平均线
	 *
	 * @param params 包含CR的周期N, 以及MA1, MA2, MA3的周期
	 */
	@Override
	protected void initData(XYSeries.Cache[] cache, int begin, int len, int[] params) {
		double[] high = getKlineProperties(mKLineSeries, BaseIndicator.PriceField.high, begin);
		double[] low = getKlineProperties(mKLineSeries, BaseIndicator.PriceField.low, begin);
		double[] close = getKlineProperties(mKLineSeries, BaseIndicator.PriceField.close, begin);
		
		//M = (HIGH + LOW + CLOSE)/3
		double[] m = new double[len];
		for(int i = 0; i<  m.length; i++) {
			m[i] = (high[i] + low[i] + close[i])/3.0;
		}
		double[] ph = new double[len];
		double[] pl = new double[len];
		
		// Starts at 1 because PH and PL compare with the previous bar's M, so element 0 stays 0.
		for(int i = 1; i < len; i++) {
			// PH = Max(0,HIGH-ref(M,1))
			ph[i] = max(high[i] - m[i - 1], 0);
			// PL = Max(0,ref(M,1)-LOW)
			pl[i] = max(m[i - 1] - low[i], 0);
		}
		double[] cr = new double[len];
		// The first full N-bar window ends at N-1. Earlier CR values stay 0 and are still written
		// to the cache, as are windows where SPL is 0.
		for (int i = params[0] - 1; i < len; i++) {
			// SPH = Sum(PH,N)
			double sph = sum(ph, i - params[0] + 1, i);
			// SPL = Sum(PL, N)
			double spl = sum(pl, i - params[0] + 1, i);
			// CR=100*SPH/SPL
			if(spl != 0) {
				cr[i] = sph / spl * 100;
			}
		}
		cache[0].putAll(cr, begin);
		// MA1 = ma(cr,m1)
		double[] ma1 = ma(cr, params[1]);
		// MA2 = ma(cr,m2)
		double[] ma2 = ma(cr, params[2]);
		// MA3 = ma(cr,m3)
		double[] ma3 = ma(cr, params[3]);
		
		// Each average is shifted back by int(period/2.5+1) bars, so period 10 gives 5 and period
		// 20 gives 9. The loops below start at that shift to keep the lookback inside the array.
		int ref1 = (int)(params[1] / 2.5f + 1);
		int ref2 = (int)(params[2] / 2.5f + 1);
		int ref3 = (int)(params[3] / 2.5f + 1);
		
		for(int i = ref1; i < len;i++) {
			cache[1].put(begin + i, ref(ma1, ref1, i));
		}
		
		for(int i = ref2; i < len;i++) {
			cache[2].put(begin + i, ref(ma2, ref2, i));
		}
		
		for(int i = ref3; i < len;i++) {
			cache[3].put(begin + i, ref(ma3, ref3, i));
		}

	}

	/**
	 * 刷新一个数据点, 并更新图表
	 *
	 * @param params 包含CR的周期N, 以及MA1, MA2, MA3的周期
	 */
	@Override
	protected void refreshData(XYSeries[] series, int begin, int len, int index, int[] params) {
		int maxPeriod = max(max(params[1], params[2]) ,params[3]);
		// The window holds N bars for the sums plus the longest MA period, its shift and a few
		// spare bars. For example, N=26 with periods 10, 20 and 40 gives 40+20+26=86, so 87 bars
		// are needed before the incremental path runs.
		int size = (int)(maxPeriod + (maxPeriod/2.5f + 4) + params[0]);
		if (len < size + 1) {
			initData(begin);
		} else {
			double[] high = getKlineProperties(mKLineSeries, BaseIndicator.PriceField.high, begin, size);
			double[] low = getKlineProperties(mKLineSeries, BaseIndicator.PriceField.low, begin, size);
			double[] close = getKlineProperties(mKLineSeries, BaseIndicator.PriceField.close, begin, size);
			double[] m = new double[size];
			for(int i = 0; i < m.length; i++) {
				m[i] = (high[i] + low[i] +close[i]) / 3.0;
			}
			double[] cr = new double[size];
			double[] ph = new double[size];
			double[] pl = new double[size];
			for(int i = 1; i <size; i++) {
				ph[i] = max(high[i] - m[i - 1], 0);
				pl[i] = max(m[i - 1] - low[i], 0);
			}
			for(int i = params[0] -1; i < size; i++) {
				double sph = sum(ph, i - params[0] + 1, i);
				double spl = sum(pl, i - params[0] + 1, i);
				if(spl != 0.0) {
					cr[i] = sph / spl * 100;
				}
			}
			// Only the window's last CR is appended; the earlier values exist to feed the
			// averages.
			series[0].add(index, cr[cr.length - 1]);
			double[] ma1 = ma(cr, params[1]);
			double[] ma2 = ma(cr, params[2]);
			double[] ma3 = ma(cr, params[3]);
			
			int ref1 = (int)(params[1] / 2.5f + 1);
			int ref2 = (int)(params[2] / 2.5f + 1);
			int ref3 = (int)(params[3] / 2.5f + 1);
			
			
			// Each line takes its average shifted back by its ref offset from the window's last
			// element, mirroring the loops in initData.
			series[1].add(index, ref(ma1, ref1, ma1.length - 1));
			series[2].add(index, ref(ma2, ref2, ma2.length - 1));
			series[3].add(index, ref(ma3, ref3, ma3.length - 1));
			
		}
	}

	/**
	 * 自动添加CR, MA1, MA2, MA3的序列和渲染器
	 */
	@Override
	protected String[] autoAddGeneralSeriesAndRenderer() {
		// This order fixes the series slots: 0 is CR and 1 to 3 are MA1 to MA3, matching the cache
		// and series indexes used above.
		return new String[]{"CR", "MA1", "MA2", "MA3"};
	}
}
