/*
 * Computes the CDP pivot indicator and draws it over a candlestick series as five lines. CDP is
 * (high+low+close)/3, and the AH, AL, NH and NL bands come from CDP and the previous bar's range.
 * addSeries adds the candlestick series first and then the five lines, so slots 1 to 5 hold CDP,
 * AH, AL, NH and NL, and the calculations here never write slot 0. initData fills every point from
 * the cached prices. refreshData appends only the newest point, using the last two bars, and falls
 * back to initData when fewer than two are present.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.lk.jgjtrader.R;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class CDP extends BaseIndicator {

	public CDP(KLineSeries kLineSeries, XYMultipleSeriesRenderer renderer, XYMultipleSeriesDataset dataset, Resources
			res) {
		super(kLineSeries, renderer, dataset, res, null);
	}

	/**
	 * 初始化数据, 计算CDP, AH, AL, NH, NL
	 */
	@Override
	protected void initData(XYSeries.Cache[] cache, int begin, int len, int[] params) {
		double[] close = getKlineProperties(mKLineSeries, BaseIndicator.PriceField.close, begin);
		double[] high = getKlineProperties(mKLineSeries, BaseIndicator.PriceField.high, begin);
		double[] low = getKlineProperties(mKLineSeries, BaseIndicator.PriceField.low, begin);

		// r holds the previous bar's range, so r[0] stays 0 because the first bar has no previous
		// bar.
		double[] r = new double[len];
		double[] cDP = new double[len];
		if (len > 0) {
			cDP[0] = (high[0] + low[0] + close[0]) / 3.0;
		}
		for (int i = 1; i < r.length; i++) {
			r[i] = high[i - 1] - low[i - 1];
			cDP[i] = (high[i] + low[i] + close[i]) / 3.0;
		}
		/*
		 * R: PREVIOUS HIGH - PREVIOUS LOW
		 * CDP: ( HIGH + LOW + CLOSE ) / 3
		 * AH: CDP + R
		 * AL: CDP - R
		 * NH: 2 * CDP - LOW
		 * NL: 2 * CDP - HIGH
		 */
		cache[1].putAll(cDP, begin);
		// The bands start at index 1 because r[0] has no real value. Example: previous high 10 and
		// low 8 give r=2; high 10, low 8 and close 9 give CDP 9, AH 11, AL 7, NH 10 and NL 8.
		for (int i = 1; i < cDP.length; i++) {
			cache[2].put(i + begin, cDP[i] + r[i]);
			cache[3].put(i + begin, cDP[i] - r[i]);
			cache[4].put(i + begin, 2.0 * cDP[i] - low[i]);
			cache[5].put(i + begin, 2.0 * cDP[i] - high[i]);
		}

	}

	/**
	 * 刷新一个数据点, 并更新图表
	 */
	@Override
	protected void refreshData(XYSeries[] series, int begin, int len, int index, int[] params) {
		int size = len;
		if (size < 2) {
			initData(begin);
		} else {
			// Element 0 is used as the previous bar and element 1 as the newest, matching i-1 and
			// i in initData; the close comes from the newest bar only.
			double[] high = getKlineProperties(mKLineSeries, PriceField.high, begin, 2);
			double[] low = getKlineProperties(mKLineSeries, PriceField.low, begin, 2);
			double close = getLastKlineProperty(mKLineSeries, PriceField.close, begin);
			double r = high[0] - low[0];
			double cDP = (close + (high[1] + low[1])) / 3.0;
			series[1].add(index, cDP);
			series[2].add(index, cDP + r);
			series[3].add(index, cDP - r);
			series[4].add(index, 2 * cDP - low[1]);
			series[5].add(index, 2 * cDP - high[1]);
		}
	}

	/**
	 * 添加K线序列以及CDP, AH, AL, NH, NL序列
	 */
	@Override
	protected void addSeries(XYMultipleSeriesDataset dataset) {
		XYSeries kLineSeries = new KLineSeries("");
		dataset.addSeries(kLineSeries);
		addSeries(new String[]{"CDP", "AH", "AL", "NH", "NL"});
	}

	@Override
	protected void addSeriesRenderer(XYMultipleSeriesRenderer multipleRenderer, Resources res, float lineWidth) {
		XYSeriesRenderer kLineRenderer = new XYSeriesRenderer();
		kLineRenderer.setLineWidth(lineWidth);
		kLineRenderer.setColor(res.getColor(R.color.color_kLine_normal));
		kLineRenderer.setPositiveKLineColor(res.getColor(R.color.theme_red));
		kLineRenderer.setNegativeKLineColor(res.getColor(R.color.theme_green));
		kLineRenderer.setDisplayBoundingPoints(false);
		multipleRenderer.addSeriesRenderer(kLineRenderer);
		// The count 5 matches the five line series added after the candlestick renderer, so
		// renderer order follows series order.
		addRenderer(5);
	}

	@Override
	protected String[] getChartTypes() {
		// There are six chart types, one per dataset series in order: the named chart class draws
		// the candlesticks and the five bands are drawn as lines.
		return new String[]{"org.achartengine.chart.SARKLineChart", "Line", "Line", "Line", "Line", "Line"};
	}
}
