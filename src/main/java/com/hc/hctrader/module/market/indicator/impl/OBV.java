/*
 * Computes on-balance volume as one line series. The running total starts at the first bar's
 * volume. For each later bar, it adds that bar's volume when the close rises, subtracts it when
 * the close falls, and keeps the total when the close is unchanged. initData rebuilds the whole
 * series, and refreshData extends it by one point from the previous stored total.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.Context;
import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.lk.a.a.market.KLine;
import com.lk.jgjtrader.R;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class OBV extends BaseIndicator {
	/**
	 * Passes null where the other indicators pass a name; this class reads no settings.
	 */
	public OBV(KLineSeries dataset, XYMultipleSeriesRenderer renderer,
			XYMultipleSeriesDataset mDataset, Resources resources) {
		super(dataset, renderer, mDataset, resources, null);
	}

	public GraphicalView getView(Context context) {
		return ChartFactory.getCombinedXYChartView(context, this.mDataset, this.mRenderer, new String[] { "Line" });
	}

	public void initData(int startPos) {
		int length = this.mKLineSeries.getItemCount();

		XYSeries obv = this.mDataset.getSeriesAt(0);

		obv.clear();

		// The first bar only seeds the total and gets no point of its own, so the loop plots from
		// x = startPos + 1.
		KLine lastKline = this.mKLineSeries.getKLineByX(startPos);
		double value = lastKline.getVolume();
		XYSeries.Cache obvCache = obv.prepareCache();
		for (int i = 1; i < length; i++) {
			KLine kline = this.mKLineSeries.getKLineByX(startPos + i);
			// Example: a first volume of 100, then a bar closing higher with volume 50 gives 150,
			// then a bar closing lower with volume 30 gives 120.
			if (kline.getEndPrice() > lastKline.getEndPrice()) {
				value += kline.getVolume();
			} else if (kline.getEndPrice() < lastKline.getEndPrice()) {
				value -= kline.getVolume();
			}
			obvCache.put(startPos + i, value);
			lastKline = kline;
		}
		obvCache.commit();
	}

	public void refreshData(int startPos) {
		XYSeries obv = this.mDataset.getSeriesAt(0);

		int length = this.mKLineSeries.getItemCount();
		// Fewer than two bars leaves no previous close to compare against, so this falls back to a
		// rebuild.
		if (length < 2) {
			initData(startPos);
			return;
		}
		KLine last = this.mKLineSeries.getKLineByX(startPos + length - 1);
		KLine lastOne = this.mKLineSeries.getKLineByX(startPos + length - 1 - 1);
		// startPos - 1 + length - 1 is the x of the previous bar, whose stored total is the base
		// for the new point at startPos + length - 1.
		double value = obv.getYByX(startPos - 1 + length - 1);
		if (last.getEndPrice() > lastOne.getEndPrice()) {
			value += last.getVolume();
		} else if (last.getEndPrice() < lastOne.getEndPrice()) {
			value -= last.getVolume();
		}
		obv.add(startPos - 1 + length, value);
	}

	protected void addSeries(XYMultipleSeriesDataset dataset) {
		XYSeries obvDataset = new XYSeries("OBV");
		dataset.addSeries(obvDataset);
	}

	protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer,
			Resources resources, float lineWidth) {
		XYSeriesRenderer obvRenderer = new XYSeriesRenderer();
		obvRenderer.setColor(resources.getColor(R.color.ma2_kLine_series));
		obvRenderer.setDisplayBoundingPoints(false);
		obvRenderer.setLineWidth((float) (lineWidth / 1.5D));
		renderer.addSeriesRenderer(obvRenderer);
	}
}
