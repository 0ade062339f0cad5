/*
 * Computes two smoothed lines from where the close sits inside the highest-high/lowest-low range
 * of the last settings[0] bars. The raw percentage is smoothed with sma over settings[1] into the
 * first line, and that line is smoothed over settings[2] into the second. initData parses mSetting
 * into the settings field and rebuilds both series. refreshData relies on that field and on the
 * previous bar's plotted values to update only the last bar.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;

import com.hc.hctrader.util.IndicatorSettings;
import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.lk.jgjtrader.R;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.model.XYSeries.Cache;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class LWR extends BaseIndicator{
	/**
	 * Filled only by initData, but refreshData reads it, so initData must run before any refresh.
	 */
	private int[] settings;

	public LWR(KLineSeries kLineSeries, XYMultipleSeriesRenderer renderer,
			XYMultipleSeriesDataset dataset, Resources resources) {
		super(kLineSeries, renderer, dataset, resources, "LWR");
	}

	@Override
	protected String[] getChartTypes() {
		return new String[]{"Line", "Line"};
	}

	@Override
	public void initData(int left) {
		settings = IndicatorSettings.parseSettings(mSetting);

		XYSeries w1 = mDataset.getSeriesAt(0);
		XYSeries w2 = mDataset.getSeriesAt(1);

		w1.clear();
		w2.clear();
		int size = mKLineSeries.getItemCount();
		// With fewer than settings[0] bars, both series are left empty.
		if (size >= settings[0]) {
			Cache s1Cache = w1.prepareCache();
			Cache s2Cache = w2.prepareCache();

			final double[] high = getKlineProperties(mKLineSeries,
					PriceField.high, left);
			final double[] low = getKlineProperties(mKLineSeries,
					PriceField.low, left);
			final double[] close = getKlineProperties(mKLineSeries,
					PriceField.close, left);

			double[] data = new double[size];
			// n日内最高价与收盘价之差占n日内最高最低价差的百分比
			for (int i = settings[0] - 1; i < size; i++) {
				double h = this.getMaxV(high, settings[0], i);
				double l = this.getMinV(low, settings[0], i);
				// A flat range gives 0 instead of dividing by zero. Example: with settings[0] = 9,
				// a highest high of 20, a lowest low of 10 and a close of 12 give (20 - 12) / 10 *
				// 100 = 80.
				data[i] = h == l ? 0 : (h - close[i]) / (h - l) * 100;
			}
			// Both smoothings are seeded with the first full-window value, data[settings[0] - 1],
			// which is not itself plotted; output starts at bar settings[0].
			double s1 = 0, s2 = 0;
			if (data.length > settings[0] - 1) {
				s1 = data[settings[0] - 1];
				s2 = s1;
			}

			for (int i = settings[0]; i < size; i++) {
				s1 = sma(s1, data[i], settings[1], 1);
				s1Cache.put(i + left, s1);

				s2 = sma(s2, s1, settings[2], 1);
				s2Cache.put(i + left, s2);
			}

			s1Cache.commit();
			s2Cache.commit();
		}
	}

	@Override
	public void refreshData(int left) {
		XYSeries w1 = mDataset.getSeriesAt(0);
		XYSeries w2 = mDataset.getSeriesAt(1);
		int size = mKLineSeries.getItemCount();
		if (size < settings[0] + 2) {
			// 数据不足时使用整体刷新
			this.initData(left);
		} else {
			final double[] high = getKlineProperties(mKLineSeries,
					PriceField.high, left, settings[0]);
			final double[] low = getKlineProperties(mKLineSeries,
					PriceField.low, left, settings[0]);
			final double[] close = getKlineProperties(mKLineSeries,
					PriceField.close, left, 1);

			// n日内最高价与收盘价之差占n日内最高最低价差的百分比
			double h = this.getMaxV(high, settings[0], high.length - 1);
			double l = this.getMinV(low, settings[0], low.length - 1);
			double r = h == l ? 0 : (h - close[0]) / (h - l) * 100;

			// Smoothing continues from the plotted values at the bar before the last (x = size +
			// left - 2), so the last bar is recomputed from its predecessor each time.
			double s1 = getY(w1, size + left - 1 - 1, 1)[0];
			s1 = sma(s1, r, settings[1], 1);

			w1.add(size + left - 1, s1);
			double s2 = getY(w2, size + left - 1 - 1, 1)[0];
			s2 = sma(s2, s1, settings[2], 1);
			w2.add(size + left - 1, s2);
		}
	}

	@Override
	protected void addSeries(XYMultipleSeriesDataset dataset) {

		// 两条线 wr1 wr2
		XYSeries w1 = new XYSeries("LWR1");
		XYSeries w2 = new XYSeries("LWR2");

		dataset.addSeries(w1);
		dataset.addSeries(w2);
	}

	@Override
	protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer,
			Resources resources, float lineWidth) {
		// 两条线 wr1 wr2
		XYSeriesRenderer w1 = new XYSeriesRenderer();
		XYSeriesRenderer w2 = new XYSeriesRenderer();

		// Renderers are added in the same order as the series in addSeries, keeping each line
		// paired with its colour.
		w1.setColor(resources.getColor(R.color.ma1_kLine_series));
		w2.setColor(resources.getColor(R.color.ma2_volume_series));

		w1.setDisplayBoundingPoints(false);
		w2.setDisplayBoundingPoints(false);

		w1.setLineWidth((float) (lineWidth / 1.5));
		w2.setLineWidth((float) (lineWidth / 1.5));

		renderer.addSeriesRenderer(w1);
		renderer.addSeriesRenderer(w2);

	}
}
