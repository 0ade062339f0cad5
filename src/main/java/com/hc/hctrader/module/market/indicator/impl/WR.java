/*
 * Computes the Williams %R line for the candlestick chart into the first series of the dataset,
 * using a look-back period read from the "WR" indicator settings. initData rebuilds the whole
 * series through a cache, and refreshData appends only the value for the newest bar once enough
 * bars exist. refreshData reads the settings array that initData assigns, so initData has to run
 * first. getView draws the series as a single line chart.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.Context;
import android.content.res.Resources;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.hc.hctrader.util.IndicatorSettings;
import com.lk.a.a.market.KLine;
import com.lk.jgjtrader.R;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class WR extends BaseIndicator {
	
	/**
	 * Parsed "WR" settings; element 0 is the look-back period in bars.
	 */
	private int[] settings;
	
	public WR(KLineSeries kSeries, XYMultipleSeriesRenderer renderer,
			XYMultipleSeriesDataset dataset, Resources res) {
		super(kSeries, renderer, dataset, res, "WR");
	}

	@Override
	public GraphicalView getView(Context context) {
		return ChartFactory.getCombinedXYChartView(context, mDataset, mRenderer, new String[] { "Line" });
	}
	
	@Override
	public void initData(int minX) {
		settings = IndicatorSettings.parseSettings(AppSettings.getInstance().getIndicator("WR"));
		
		int size = mKLineSeries.getItemCount();
		XYSeries series = mDataset.getSeriesAt(0);
		series.clear();
		
		// Copies the highs and lows once, so that the inner window loop below reads arrays instead
		// of fetching each bar again for every window.
		double[] highPrices = new double[size];
		double[] lowPrices = new double[size];
		for (int i = 0; i < size; i++) {
			KLine point = mKLineSeries.getKLineByX(minX+i);
			highPrices[i] = point.getHighestPrice();
			lowPrices[i] = point.getLowestPrice();
		}
		
		double high;
		double low;
		double wr = 0;
		XYSeries.Cache cache = series.prepareCache();
		// Williams %R: distance of the close below the highest high of the period
		for (int i = (settings[0] - 1); i < highPrices.length; i++) {
			KLine currPoint = mKLineSeries.getKLineByX(minX+i);
			// These seeds are replaced by the first bar of the window, because every price is
			// above and below them.
			high = Integer.MIN_VALUE;
			low = Integer.MAX_VALUE;
			for (int j = 0; j < settings[0]; j++) {
				high = Math.max(high, highPrices[i - j]);
				low = Math.min(low, lowPrices[i - j]);
			}
			// With a flat window (high equals low) the previous bar's value is repeated, or 0 for
			// the first point. Example: high 12, low 8, close 9 gives (12-9)*100/4 = 75.
			if (high != low) {
				wr = (high - currPoint.getEndPrice()) * 100 / (high - low);
			}
			cache.put(i+minX, wr);
		}
		cache.commit();
	}
	
	@Override
	public void refreshData(int minX) {
		XYSeries series = mDataset.getSeriesAt(0);
		int size = mKLineSeries.getItemCount();
		// With fewer than period+2 bars, the whole series is rebuilt rather than appended.
		if (size < settings[0] + 2) {
			initData(minX);
		} else {
			double high = Integer.MIN_VALUE;
			double low = Integer.MAX_VALUE;
			
			for (int i = 0; i < settings[0]; i++) {
				KLine point = mKLineSeries.getKLineByX(minX+size-1-i);
				high = Math.max(high, point.getHighestPrice());
				low = Math.min(low, point.getLowestPrice());
			}
			
			KLine currPoint = mKLineSeries.getKLineByX(minX+size-1);
			// Falls back to the last stored value when the window is flat, as initData does.
			double preWr = series.getYByX(minX+size-2);
			double wr = high != low ? (high - currPoint.getEndPrice()) * 100 / (high - low) : preWr;
			
			series.add(minX+size -1, wr);
		}
	}
	
	@Override
	protected void addSeries(XYMultipleSeriesDataset dataset) {
		dataset.addSeries(new XYSeries("WR"));
	}

	@Override
	protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer, Resources res, float scaledDensity) {
		XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
		seriesRenderer.setColor(res.getColor(R.color.ma1_volume_series));
		seriesRenderer.setDisplayBoundingPoints(false);		
		seriesRenderer.setLineWidth((float) (scaledDensity / 1.5));		
		renderer.addSeriesRenderer(seriesRenderer);
	}
}
