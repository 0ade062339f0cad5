/*
 * Draws a price-band indicator over the K-line chart, with the bars in series 0 and six lines in
 * series 1 to 6. Each line comes from the bar's typical price (high + low + close) / 3 and the low
 * and high extremes that getMinV and getMaxV return for a window of paramValues[0] bars. initData
 * fills all points through the caches the base class passes in, and refreshData appends one point
 * for the newest bar. addSeries, addSeriesRenderer and getChartTypes keep the same seven-entry
 * order, so index i in each refers to the same series.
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

public class MIKE extends BaseIndicator {

	public MIKE(KLineSeries dataset, XYMultipleSeriesRenderer renderer, XYMultipleSeriesDataset mDataset, Resources resources) {
		super(dataset, renderer, mDataset, resources, "MIKE");
	}

	/**
	 * Receives caches for all seven series but writes only caches 1 to 6; the K-line series at
	 * index 0 is not touched here.
	 */
	@Override
	protected void initData(XYSeries.Cache[] caches, int start, int start2, int[] paramValues) {
		double[] close = getKlineProperties(this.mKLineSeries, PriceField.close, start);
		double[] high = getKlineProperties(this.mKLineSeries, PriceField.high, start);
		double[] low = getKlineProperties(this.mKLineSeries, PriceField.low, start);

		// v is sized by start2, so close, high and low are read at indices 0 to start2 - 1, and an
		// x position is recovered by adding start.
		double[] v = new double[start2];
		for (int i = 0; i < v.length; i++) {
			v[i] = (high[i] + low[i] + close[i]) / 3.0D;
		}
		XYSeries.Cache wr = caches[1];
		XYSeries.Cache mr = caches[2];
		XYSeries.Cache sr = caches[3];
		XYSeries.Cache ws = caches[4];
		XYSeries.Cache ms = caches[5];
		XYSeries.Cache ss = caches[6];
		// The first paramValues[0] - 1 bars get no points; with a window of 10, the first point
		// lands at x = start + 9.
		for (int i = paramValues[0] - 1; i < v.length; i++) {
			double minV = getMinV(low, paramValues[0], i);
			double maxV = getMaxV(high, paramValues[0], i);

			// Worked example with v = 10, minV = 8 and maxV = 12: WR 12, MR 14 and SR 16 lie
			// above, and WS 8, MS 6 and SS 4 lie below.
			wr.put(start + i, v[i] * 2.0D - minV);
			mr.put(start + i, v[i] + maxV - minV);
			sr.put(start + i, 2.0D * maxV - minV);
			ws.put(start + i, 2.0D * v[i] - maxV);
			ms.put(start + i, v[i] - maxV + minV);
			ss.put(start + i, minV * 2.0D - maxV);
		}
	}

	@Override
	protected void refreshData(XYSeries[] xySeries, int startPos, int length, int newAddIndex, int[] param) {
		// With too few bars for one window plus the new bar, everything is rebuilt through
		// initData(startPos) instead of appending.
		if (length < param[0] + 1) {
			initData(startPos);
			return;
		}
		XYSeries wr = xySeries[1];
		XYSeries mr = xySeries[2];
		XYSeries sr = xySeries[3];
		XYSeries ws = xySeries[4];
		XYSeries ms = xySeries[5];
		XYSeries ss = xySeries[6];

		// Only the newest close is needed, while high and low are fetched as arrays with param[0]
		// as count so their extremes can be taken.
		double baseClose = getLastKlineProperty(this.mKLineSeries, PriceField.close, startPos);

		double[] high = getKlineProperties(this.mKLineSeries, PriceField.high, startPos, param[0]);
		double[] low = getKlineProperties(this.mKLineSeries, PriceField.low, startPos, param[0]);

		// typical price of the newest bar
		double oneClose = (baseClose + (high[high.length - 1] + low[low.length - 1])) / 3.0D;

		// Window size equals the array length and the end index is its last slot, so the extreme
		// covers every fetched value.
		double lowV = getMinV(low, low.length, low.length - 1);

		double highV = getMaxV(high, high.length, high.length - 1);

		// These are the same six formulas as initData, written as oneClose + oneClose for 2v and
		// oneClose + lowV - highV for v - H + L, so a change in one method needs the same change
		// in the other.
		wr.add(newAddIndex, oneClose + oneClose - lowV);
		mr.add(newAddIndex, oneClose + highV - lowV);
		sr.add(newAddIndex, 2.0D * highV - lowV);
		ws.add(newAddIndex, oneClose + oneClose - highV);
		ms.add(newAddIndex, oneClose + lowV - highV);
		ss.add(newAddIndex, lowV * 2.0D - highV);
	}

	protected void addSeries(XYMultipleSeriesDataset dataset) {
		dataset.addSeries(new KLineSeries(""));
		// The K-line series goes in first at index 0, so the six named lines land at indices 1 to
		// 6, the cache indices initData writes to.
		addSeries(new String[]{"WR", "MR", "SR", "WS", "MS", "SS"});
	}

	protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer, Resources resources, float lineWidth)
	{
		XYSeriesRenderer kLineRenderer = new XYSeriesRenderer();
		kLineRenderer.setLineWidth(lineWidth);
		kLineRenderer.setColor(resources.getColor(R.color.color_kLine_normal));
		kLineRenderer.setPositiveKLineColor(resources.getColor(R.color.theme_red));
		kLineRenderer.setNegativeKLineColor(resources.getColor(R.color.theme_green));
		kLineRenderer.setDisplayBoundingPoints(false);
		renderer.addSeriesRenderer(kLineRenderer);

		// The K-line renderer is added first so that renderer i pairs with series i, and
		// addRenderer(6) then covers the six lines.
		addRenderer(6);
	}

	/**
	 * Seven chart types in series order: the K-line chart class for index 0, then a Line for each
	 * band.
	 */
	protected String[] getChartTypes()
	{
		return new String[] { "org.achartengine.chart.SARKLineChart", "Line", "Line", "Line", "Line", "Line", "Line" };
	}
}
