/*
 * Draws a channel from moving averages of the high and low prices over a period taken from the
 * first setting. The dataset holds three series: a K-line series at index 0 and the two averages
 * at indexes 1 and 2. addSeries, addSeriesRenderer and getChartTypes have to keep that same order
 * so each series meets its renderer and chart type. initData fills only the two averages for all
 * bars, and refreshData appends one point to each from the latest window.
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

/**
 * 轨道线
 * 也叫支撑线和压力线。它是由两条与MA轨道有密切关系的均线组成。
 * 
 */
public class RAIL extends BaseIndicator {
	public RAIL(KLineSeries kLineSeries, XYMultipleSeriesRenderer mainRender,
			XYMultipleSeriesDataset indicatorDataSet, Resources resources) {
		super(kLineSeries, mainRender, indicatorDataSet, resources, "RAIL");
	}

	@Override
	protected void initData(XYSeries.Cache[] indicatorCaches, int startIndex,
			int dataCount, int[] indicatorSettings) {
		double[] high = getKlineProperties(mKLineSeries, PriceField.high,
				startIndex);
		double[] low = getKlineProperties(mKLineSeries, PriceField.low,
				startIndex);

		double[] maH = ma(high, indicatorSettings[0]);
		double[] maL = ma(low, indicatorSettings[0]);
		// Indexes 1 and 2, because index 0 is the K-line series.
		indicatorCaches[1].putAll(maH, startIndex);
		indicatorCaches[2].putAll(maL, startIndex);
	}

	@Override
	protected void refreshData(XYSeries[] indicatorSeries, int startIndex,
			int dataCount, int refreshIndex, int[] indicatorSettings) {
		// With N = 20, fewer than 21 bars means a full rebuild instead of a one-bar update.
		if (dataCount < indicatorSettings[0] + 1) {
			initData(startIndex);
		} else {
			double[] high = getKlineProperties(mKLineSeries, PriceField.high,
					startIndex, indicatorSettings[0]);
			double[] low = getKlineProperties(mKLineSeries, PriceField.low,
					startIndex, indicatorSettings[0]);
			// Averages the whole N-value window, positions 0 to N - 1.
			double maH = ma(high, 0, indicatorSettings[0] - 1);
			double maL = ma(low, 0, indicatorSettings[0] - 1);
			indicatorSeries[1].add(refreshIndex, maH);
			indicatorSeries[2].add(refreshIndex, maL);
		}
	}

	@Override
	protected void addSeries(XYMultipleSeriesDataset dataset) {
		// Added first so the K-line series takes index 0, ahead of MA_HIGH and MA_LOW.
		dataset.addSeries(new KLineSeries(""));
		super.addSeries(new String[] { "MA_HIGH", "MA_LOW" });
	}

	@Override
	protected void addSeriesRenderer(XYMultipleSeriesRenderer indicatorRender,
			Resources resources, float lineWidth) {
		// Renderer for series 0; rising and falling bars take the theme red and green.
		XYSeriesRenderer renderer = new XYSeriesRenderer();
		renderer.setLineWidth(lineWidth);
		renderer.setColor(resources.getColor(R.color.color_kLine_normal));
		renderer.setPositiveKLineColor(resources.getColor(R.color.theme_red));
		renderer.setNegativeKLineColor(resources.getColor(R.color.theme_green));
		renderer.setDisplayBoundingPoints(false);
		indicatorRender.addSeriesRenderer(renderer);
		addRenderer(2);
	}

	@Override
	protected String[] getChartTypes() {
		// The first chart type belongs to series 0, and the two line types belong to the averages.
		return new String[] { "org.achartengine.chart.SARKLineChart", "Line", "Line" };
	}
}
