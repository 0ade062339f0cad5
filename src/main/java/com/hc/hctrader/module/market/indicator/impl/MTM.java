/*
 * Computes momentum, each bar's close minus the close paramValues[0] bars earlier as refreshData
 * computes it, together with its simple moving average over paramValues[1] momentum values, as two
 * line series. Both periods are parsed from mSetting on every call. initData rebuilds both series
 * for all bars through caches committed at the end. refreshData appends one point per series and
 * reads back the momentum series it has just extended in order to average it.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.Context;
import android.content.res.Resources;

import com.hc.hctrader.util.IndicatorSettings;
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

public class MTM extends BaseIndicator
{
	public MTM(KLineSeries dataset, XYMultipleSeriesRenderer renderer, XYMultipleSeriesDataset mDataset, Resources resources)
	{
		super(dataset, renderer, mDataset, resources, "MTM");
	}

	public GraphicalView getView(Context context)
	{
		return ChartFactory.getCombinedXYChartView(context, this.mDataset, this.mRenderer, new String[] { "Line", "Line" });
	}

	public void initData(int startPos)
	{
		int[] paramValues = IndicatorSettings.parseSettings(this.mSetting);

		XYSeries mtm = this.mDataset.getSeriesAt(0);
		XYSeries mtmma = this.mDataset.getSeriesAt(1);
		int length = this.mKLineSeries.getItemCount();

		mtm.clear();
		mtmma.clear();

		double[] close = new double[length];
		for (int i = 0; i < length; i++) {
			close[i] = this.mKLineSeries.getKLineByX(startPos + i).getEndPrice();
		}
		double[] value = new double[length];
		XYSeries.Cache mtmCache = mtm.prepareCache();
		// Momentum starts at index paramValues[0], the first bar that has a close that many bars
		// back; earlier slots of value stay 0 and are never plotted.
		for (int i = paramValues[0]; i < length; i++) {
			value[i] = (close[i] - ref(close, paramValues[0], i));
			mtmCache.put(i + startPos, value[i]);
		}
		XYSeries.Cache mtmmaCache = mtmma.prepareCache();
		// The average needs paramValues[1] momentum values, so with periods 12 and 6 the first
		// MTMMA point is at index 12 + 6 - 1 = 17 and averages value[12..17].
		for (int i = paramValues[0] + paramValues[1] - 1; i < length; i++) {
			mtmmaCache.put(i + startPos, ma(value, i - paramValues[1] + 1, i));
		}
		// Both caches are committed only after all points have been put.
		mtmCache.commit();
		mtmmaCache.commit();
	}

	public void refreshData(int startPos)
	{
		int[] paramValues = IndicatorSettings.parseSettings(this.mSetting);

		XYSeries mtm = this.mDataset.getSeriesAt(0);
		XYSeries mtmma = this.mDataset.getSeriesAt(1);

		int length = this.mKLineSeries.getItemCount();
		// With fewer than paramValues[0] + paramValues[1] + 1 bars, a full rebuild is done instead
		// of an append.
		if (length < paramValues[0] + paramValues[1] + 1) {
			initData(startPos);
		} else {
			// This is the x of the newest bar, since bars occupy x = startPos to startPos + length
			// - 1.
			int newAddIndex = length + startPos - 1;

			KLine kline = this.mKLineSeries.getKLineByX(newAddIndex);
			KLine lastKline = this.mKLineSeries.getKLineByX(newAddIndex - paramValues[0]);

			// This add comes before the loop below, because its first read (i = 0) is the momentum
			// at newAddIndex.
			mtm.add(newAddIndex, kline.getEndPrice() - lastKline.getEndPrice());

			// Filled back to front so that mtmY ends with the newest momentum, giving the last
			// paramValues[1] points in time order for ma.
			double[] mtmY = new double[paramValues[1]];
			for (int i = 0; i < paramValues[1]; i++) {
				mtmY[(mtmY.length - 1 - i)] = mtm.getYByX(newAddIndex - i);
			}
			mtmma.add(newAddIndex, ma(mtmY, 0, mtmY.length - 1));
		}
	}

	protected void addSeries(XYMultipleSeriesDataset dataset)
	{
		XYSeries mtmDataset = new XYSeries("MTM");
		XYSeries mtmmaDataset = new XYSeries("MTMMA");
		dataset.addSeries(mtmDataset);
		dataset.addSeries(mtmmaDataset);
	}

	/**
	 * Renderers are added in series order, and both lines are drawn at two thirds of lineWidth.
	 */
	protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer, Resources resources, float lineWidth)
	{
		XYSeriesRenderer mtmRenderer = new XYSeriesRenderer();
		XYSeriesRenderer mtmmaRenderer = new XYSeriesRenderer();

		mtmRenderer.setColor(resources.getColor(R.color.ma1_volume_series));
		mtmmaRenderer.setColor(resources.getColor(R.color.ma2_volume_series));
		mtmRenderer.setDisplayBoundingPoints(false);
		mtmmaRenderer.setDisplayBoundingPoints(false);
		mtmRenderer.setLineWidth((float)(lineWidth / 1.5D));
		mtmmaRenderer.setLineWidth((float)(lineWidth / 1.5D));

		renderer.addSeriesRenderer(mtmRenderer);
		renderer.addSeriesRenderer(mtmmaRenderer);
	}
}
