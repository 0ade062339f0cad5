/*
 * Draws an envelope around the bars in series 1 and 2, after a candlestick series at index 0.
 * UPPER and LOWER are the N-bar moving average of the close, raised and lowered by 6 percent.
 * initData fills the two line caches from a full average array. refreshData adds one point to each
 * from the newest average, and rebuilds everything until more than N bars exist.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.lk.jgjtrader.R;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.model.XYSeries.Cache;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ENV extends BaseIndicator {

	public ENV(KLineSeries kLineSeries, XYMultipleSeriesRenderer renderer,
			XYMultipleSeriesDataset dataset, Resources resources) {
		super(kLineSeries, renderer, dataset, resources, "ENV");
	}

	@Override
	protected void initData(Cache[] cache, int offset, int itemCount,
			int[] settings) {
		// Entry i of ma maps to x = i + offset. For example, an average of 100 gives 106 above and
		// 94 below.
		double[] ma = ma(getKlineProperties(mKLineSeries, PriceField.close, offset), settings[0]);
		
		for(int i = 0; i < ma.length; i++) {
			cache[1].put(i + offset, ma[i] * 1.06);
			cache[2].put(i + offset, ma[i] * 0.94);
		}
	}

	@Override
	protected void refreshData(XYSeries[] series, int offset, int itemCount,
			int index, int[] settings) {
		
		// With N or fewer bars, a full rebuild replaces the single-point update.
		if(itemCount < settings[0] + 1) {
			initData(offset);
		}else {
			double[] cs = getKlineProperties(mKLineSeries, PriceField.close, offset, settings[0]);
			// The returned closes are summed and divided by their count to get the newest average.
			double c = sum(cs, 0, cs.length - 1) / cs.length;
			
			series[1].add(index, c * 1.06);
			series[2].add(index, c * 0.94);
		}
	}

	@Override
	protected void addSeries(XYMultipleSeriesDataset dataset) {
		dataset.addSeries(new KLineSeries(""));
		
		addSeries(new String[] {"UPPER", "LOWER"});
	}

	@Override
	protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer,
			Resources resources, float defaultLineWidth) {
		XYSeriesRenderer kLine = new XYSeriesRenderer();
		kLine.setLineWidth(defaultLineWidth);
		kLine.setColor(resources.getColor(R.color.color_kLine_normal));
		kLine.setPositiveKLineColor(resources.getColor(R.color.theme_red));
		kLine.setNegativeKLineColor(resources.getColor(R.color.theme_green));
		kLine.setDisplayBoundingPoints(false);
		renderer.addSeriesRenderer(kLine);
		
		addRenderer(2);
	}

	@Override
	protected String[] getChartTypes() {
		// One chart type per series in addSeries order: candlesticks first, then the two bands.
		return new String[] { "org.achartengine.chart.SARKLineChart", "Line", "Line" };
	}

}
