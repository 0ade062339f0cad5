/*
 * Computes a price oscillator from closing prices. For each bar, it takes the gap between the long
 * average over paramValues[1] closes and the short average over paramValues[0] closes, as a
 * percentage of the long average. initData rebuilds the single line series, and refreshData
 * appends the newest value. When the long average is zero, the previous value is repeated, or 0 if
 * no value has been computed yet.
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

public class PRICEOSC extends BaseIndicator
{
	public PRICEOSC(KLineSeries dataset, XYMultipleSeriesRenderer renderer, XYMultipleSeriesDataset mDataset, Resources resources)
	{
		super(dataset, renderer, mDataset, resources, "PRICEOSC");
	}

	public GraphicalView getView(Context context)
	{
		return ChartFactory.getCombinedXYChartView(context, this.mDataset, this.mRenderer, new String[] { "Line" });
	}

	public void initData(int startPos)
	{
		int[] paramValues = IndicatorSettings.parseSettings(this.mSetting);
		int short_p = paramValues[0];
		int long_p = paramValues[1];
		int length = this.mKLineSeries.getItemCount();
		XYSeries priceOscSeries = this.mDataset.getSeriesAt(0);
		priceOscSeries.clear();
		double osc = 0.0D;
		double[] v = new double[length];
		for (int i = 0; i < length; i++) {
			KLine kline = this.mKLineSeries.getKLineByX(startPos + i);
			v[i] = kline.getEndPrice();
		}
		// Plotting starts at the larger period minus one, the first index where both averaging
		// windows fit inside the data.
		int firstDrawIndex = long_p > short_p ? long_p - 1 : short_p - 1;
		XYSeries.Cache priceOscCache = priceOscSeries.prepareCache();
		for (int i = firstDrawIndex; i < length; i++) {
			double lossValue = ma(v, i - long_p + 1, i);
			double profitValue = ma(v, i - short_p + 1, i);
			// Example: a long average of 50 and a short average of 48 give (50 - 48) * 100 / 50 =
			// 4; a zero long average keeps osc from the previous bar.
			if (lossValue != 0.0D) {
				osc = (lossValue - profitValue) * 100.0D / lossValue;
			}
			priceOscCache.put(startPos + i, osc);
		}
		priceOscCache.commit();
	}

	public void refreshData(int startPos)
	{
		int[] paramValues = IndicatorSettings.parseSettings(this.mSetting);
		XYSeries priceOscSeries = this.mDataset.getSeriesAt(0);
		int length = this.mKLineSeries.getItemCount();
		int maxPeriod = paramValues[0] > paramValues[1] ? paramValues[0] : paramValues[1];
		// Appending needs the larger period plus two bars; otherwise the series is rebuilt.
		if (length < maxPeriod + 2) {
			initData(startPos);
		} else {
			int newIndex = length + startPos - 1;
			// Only the newest maxPeriod closes are gathered, oldest first, and each average reads
			// the tail of this array.
			double[] value = new double[maxPeriod];
			for (int i = 0; i < maxPeriod; i++) {
				KLine kline = this.mKLineSeries.getKLineByX(newIndex - i);
				value[(value.length - 1 - i)] = kline.getEndPrice();
			}
			double loss = ma(value, value.length - paramValues[1], value.length - 1);
			double profit = ma(value, value.length - paramValues[0], value.length - 1);
			// The previous point is read up front so it can be repeated when the long average is
			// zero, as initData does.
			double oldValue = priceOscSeries.getYByX(newIndex - 1);
			double newPriceOsc = 0.0D;
			if (loss != 0.0D) {
				// This is the same percentage as in initData, with the division done before
				// multiplying by 100.
				newPriceOsc = (loss - profit) / loss * 100.0D;
			} else {
				newPriceOsc = oldValue;
			}
			priceOscSeries.add(newIndex, newPriceOsc);
		}
	}

	protected void addSeries(XYMultipleSeriesDataset dataset)
	{
		XYSeries priceOscRenderer = new XYSeries("PRICEOSC");
		dataset.addSeries(priceOscRenderer);
	}

	protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer, Resources resources, float lineWidth)
	{
		XYSeriesRenderer ma1Renderer = new XYSeriesRenderer();
		ma1Renderer.setColor(resources.getColor(R.color.ma1_volume_series));
		ma1Renderer.setDisplayBoundingPoints(false);
		ma1Renderer.setLineWidth((float)(lineWidth / 1.5D));
		renderer.addSeriesRenderer(ma1Renderer);
	}
}
