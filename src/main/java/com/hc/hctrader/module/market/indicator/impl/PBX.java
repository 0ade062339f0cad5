/*
 * Draws the K-line bars again in series 0, with six smoothed close-price lines over them in series
 * 1 to 6. Line i averages three values: an EMA of period mEmas[i] and simple averages over
 * mMas1[i] and mMas2[i] closes. initData copies clones of all bars into the chart's own K-line
 * series and computes every line. refreshData appends a clone of the newest bar and one point per
 * line. addSeries, addSeriesRenderer and getView list the same seven series in the same order.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.Context;
import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.lk.a.a.market.KLine;
import com.lk.jgjtrader.R;

import java.util.Map;
import java.util.TreeMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class PBX extends BaseIndicator {
	/**
	 * Period tables are indexed by line, so entry i of each feeds line i. mMas1 is twice and mMas2
	 * four times mEmas, so the longest window, mMas2[5] = 96, sets when refreshData can append.
	 */
	private int[] mEmas = { 4, 6, 9, 13, 18, 24 };
	private int[] mMas1 = { 8, 12, 18, 26, 36, 48 };
	private int[] mMas2 = { 16, 24, 36, 52, 72, 96 };

	public PBX(KLineSeries dataset, XYMultipleSeriesRenderer renderer,
			XYMultipleSeriesDataset mDataset, Resources resources) {
		super(dataset, renderer, mDataset, resources, null);
	}

	public GraphicalView getView(Context context) {
		return ChartFactory.getCombinedXYChartView(
				context,
				this.mDataset,
				this.mRenderer,
				new String[] { "org.achartengine.chart.SARKLineChart", "Line",
						"Line", "Line", "Line", "Line", "Line" });
	}

	public void initData(int startPos) {
		int length = this.mKLineSeries.getItemCount();

		KLineSeries kSeries = (KLineSeries) this.mDataset.getSeriesAt(0);

		kSeries.clear();
		// The TreeMap keys the clones by x, so addAllKline receives them in ascending x order, and
		// cloning gives the chart series its own KLine objects.
		Map<Double, KLine> kLines = new TreeMap<Double, KLine>();
		try {
			for (int i = 0; i < length; i++) {
				KLine kline = this.mKLineSeries.getKLineByX(startPos + i);
				kLines.put(Double.valueOf(startPos + i), (KLine) kline.clone());
			}
		} catch (CloneNotSupportedException e) {
			// stop copying; the bars cloned so far are still shown
		}
		kSeries.addAllKline(kLines);

		double[] v = new double[length];

		for (int i = 0; i < v.length; i++) {
			v[i] = this.mKLineSeries.getKLineByX(startPos + i).getEndPrice();
		}

		for (int i = 0; i < this.mEmas.length; i++) {
			XYSeries series = this.mDataset.getSeriesAt(i + 1);
			series.clear();
			// A line is drawn only when its EMA seed index mMas2[i] - 2 exists; otherwise its
			// series stays empty.
			if (v.length > this.mMas2[i] - 2) {
				double value = v[(this.mMas2[i] - 2)];
				XYSeries.Cache cache = series.prepareCache();
				for (int j = this.mMas2[i] - 1; j < length; j++) {
					value = ema(value, v[j], this.mEmas[i]);
					double m1 = ma(v, j - this.mMas1[i] + 1, j);

					double m2 = ma(v, j - this.mMas2[i] + 1, j);
					// The plotted value is the plain mean of the two averages and the EMA; for
					// example, m1 = 10, EMA = 11 and m2 = 12 give 11.
					cache.put(startPos + j, (m1 + value + m2) / 3.0D);
				}
				cache.commit();
			}
		}
	}

	public void refreshData(int startPos) {
		int length = this.mKLineSeries.getItemCount();
		int newAddIndex = startPos + length - 1;
		// Appending needs at least 97 bars, one more than the longest window; shorter histories
		// are rebuilt.
		if (length < this.mMas2[5] + 1) {
			initData(startPos);
			return;
		}
		KLineSeries kSeries = (KLineSeries) this.mDataset.getSeriesAt(0);
		try {
			kSeries.add(newAddIndex, (KLine) this.mKLineSeries
					.getKLineByX(newAddIndex).clone());
		} catch (CloneNotSupportedException e) {
			// the new bar is skipped, the lines are still updated
		}
		// last holds the newest 96 closes, oldest first, which is enough for every line's two
		// averages, both read from its tail.
		double[] last = new double[this.mMas2[5]];
		for (int i = 0; i < this.mMas2[5]; i++) {
			last[(last.length - 1 - i)] = this.mKLineSeries.getKLineByX(
					newAddIndex - i).getEndPrice();
		}
		for (int i = 0; i < this.mEmas.length; i++) {
			XYSeries series = this.mDataset.getSeriesAt(i + 1);
			// Runs the EMA from the same seed as initData up to the new bar.
			double value = this.mKLineSeries.getKLineByX(
					startPos + this.mMas2[i] - 2).getEndPrice();
			// The EMA is rerun over the whole history because the series stores only the blended
			// mean and no field keeps the EMA, so each refresh costs six passes over all bars.
			for (int j = this.mMas2[i] - 1; j < length; j++) {
				value = ema(value, this.mKLineSeries.getKLineByX(startPos + j)
						.getEndPrice(), this.mEmas[i]);
			}
			// Each window ends at the newest close and spans mMas1[i] or mMas2[i] entries, the
			// same windows initData uses at j = length - 1.
			double m1 = ma(last, last.length - this.mMas1[i], last.length - 1);
			double m2 = ma(last, last.length - this.mMas2[i], last.length - 1);

			value = (value + m1 + m2) / 3.0D;
			series.add(newAddIndex, value);
		}
	}

	protected void addSeries(XYMultipleSeriesDataset dataset) {
		XYSeries s11 = new XYSeries("短1");
		XYSeries s12 = new XYSeries("短2");
		XYSeries s21 = new XYSeries("中1");
		XYSeries s22 = new XYSeries("中2");
		XYSeries s31 = new XYSeries("长1");
		XYSeries s32 = new XYSeries("长2");
		// The K-line series comes first to match the SARKLineChart type at index 0 in getView.
		dataset.addSeries(new KLineSeries(""));
		dataset.addSeries(s11);
		dataset.addSeries(s12);
		dataset.addSeries(s21);
		dataset.addSeries(s22);
		dataset.addSeries(s31);
		dataset.addSeries(s32);
	}

	/**
	 * Renderers are added in series order. First comes the K-line renderer, with theme_red as the
	 * positive colour and theme_green as the negative one, then six line renderers at two thirds
	 * of lineWidth.
	 */
	protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer,
			Resources resources, float lineWidth) {
		XYSeriesRenderer kLineRenderer = new XYSeriesRenderer();
		XYSeriesRenderer ma1Renderer = new XYSeriesRenderer();
		XYSeriesRenderer ma2Renderer = new XYSeriesRenderer();
		XYSeriesRenderer ma3Renderer = new XYSeriesRenderer();
		XYSeriesRenderer ma4Renderer = new XYSeriesRenderer();
		XYSeriesRenderer ma5Renderer = new XYSeriesRenderer();
		XYSeriesRenderer ma6Renderer = new XYSeriesRenderer();

		kLineRenderer.setLineWidth(lineWidth);
		kLineRenderer.setColor(resources.getColor(R.color.color_kLine_normal));
		kLineRenderer.setPositiveKLineColor(resources
				.getColor(R.color.theme_red));
		kLineRenderer.setNegativeKLineColor(resources
				.getColor(R.color.theme_green));
		kLineRenderer.setDisplayBoundingPoints(false);

		ma1Renderer.setColor(resources.getColor(R.color.ma1_volume_series));
		ma2Renderer.setColor(resources.getColor(R.color.ma2_volume_series));
		ma3Renderer.setColor(resources.getColor(R.color.ma3_volume_series));
		ma4Renderer.setColor(resources.getColor(R.color.ma4_volume_series));
		ma5Renderer.setColor(resources.getColor(R.color.ma5_volume_series));
		ma6Renderer.setColor(resources.getColor(R.color.ma6_kLine_series));

		ma1Renderer.setDisplayBoundingPoints(false);
		ma2Renderer.setDisplayBoundingPoints(false);
		ma3Renderer.setDisplayBoundingPoints(false);
		ma4Renderer.setDisplayBoundingPoints(false);
		ma5Renderer.setDisplayBoundingPoints(false);
		ma6Renderer.setDisplayBoundingPoints(false);

		ma1Renderer.setLineWidth((float) (lineWidth / 1.5D));
		ma2Renderer.setLineWidth((float) (lineWidth / 1.5D));
		ma3Renderer.setLineWidth((float) (lineWidth / 1.5D));
		ma4Renderer.setLineWidth((float) (lineWidth / 1.5D));
		ma5Renderer.setLineWidth((float) (lineWidth / 1.5D));
		ma6Renderer.setLineWidth((float) (lineWidth / 1.5D));

		renderer.addSeriesRenderer(kLineRenderer);
		renderer.addSeriesRenderer(ma1Renderer);
		renderer.addSeriesRenderer(ma2Renderer);
		renderer.addSeriesRenderer(ma3Renderer);
		renderer.addSeriesRenderer(ma4Renderer);
		renderer.addSeriesRenderer(ma5Renderer);
		renderer.addSeriesRenderer(ma6Renderer);
	}
}
