/*
 * Plots ROC, the percentage change of each close against a reference close N bars back, and ROCMA,
 * its M-bar average, with N and M taken from the parsed settings. Both entry points are
 * overridden. initData parses mSetting into the settings field, clears both series and refills
 * them through caches that are committed at the end. refreshData appends one point to each series,
 * and because it reads the settings field, initData has to run before it.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.hc.hctrader.util.IndicatorSettings;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * 变动率指标
 * 就是要计算股价在一定的时间范围内变化的百分比，以测量股价波动的动量，从而研判股价的趋势及其是否有转势的意愿。
 * 
 */
public class ROC extends BaseIndicator {
	private int[] settings;

	public ROC(KLineSeries kLineSeries, XYMultipleSeriesRenderer mainRender,
			XYMultipleSeriesDataset indicatorDataSet, Resources resources) {
		super(kLineSeries, mainRender, indicatorDataSet, resources, "ROC");
	}

	@Override
	public void initData(int startIndex) {
		settings = IndicatorSettings.parseSettings(mSetting);
		int dataCount = mKLineSeries.getItemCount();
		// With too few bars both series are left as they were, though settings are already parsed.
		if (dataCount < settings[0]) {
			return;
		}
		XYSeries series_roc = mDataset.getSeriesAt(0);
		XYSeries series_rocma = mDataset.getSeriesAt(1);
		series_roc.clear();
		series_rocma.clear();
		XYSeries.Cache cache_roc = series_roc.prepareCache();
		XYSeries.Cache cache_rocma = series_rocma.prepareCache();
		double[] close = getKlineProperties(mKLineSeries, PriceField.close,
				startIndex);
		double[] roc = new double[dataCount];
		for (int i = settings[0]; i < dataCount; i++) {
			double refClose = ref(close, settings[0], i);
			// E.g. a close of 110 against a reference of 100 gives 10.
			roc[i] = ((close[i] - refClose) / refClose) * 100;
			cache_roc.put(startIndex + i, roc[i]);
		}
		// The first average needs M ROC values starting at bar N, so it begins at N + M - 1.
		for (int i = settings[0] + settings[1] - 1; i < dataCount; i++) {
			double rocma = ma(roc, i - settings[1] + 1, i);
			cache_rocma.put(startIndex + i, rocma);
		}
		cache_roc.commit();
		cache_rocma.commit();
	}

	@Override
	public void refreshData(int startIndex) {
		XYSeries series_roc = mDataset.getSeriesAt(0);
		XYSeries series_rocma = mDataset.getSeriesAt(1);
		int dataCount = mKLineSeries.getItemCount();
		if (dataCount < settings[0] + settings[1] + 1) {
			initData(startIndex);
		} else {
			double close = getLastKlineProperty(mKLineSeries,
					PriceField.close, startIndex);
			double refClose = getPreKlineProperty(mKLineSeries,
					PriceField.close, settings[0], startIndex);
			double value = (close - refClose) / refClose * 100;
			series_roc.add(startIndex + dataCount - 1, value);
			// Reads the latest M ROC points, ending at the new bar, for the average.
			double[] roc = getY(series_roc, startIndex + dataCount - 1,
					settings[1]);
			series_rocma.add(startIndex + dataCount - 1,
					ma(roc, 0, roc.length - 1));
		}
	}

	@Override
	protected String[] autoAddGeneralSeriesAndRenderer() {
		return new String[] { "ROC", "ROCMA" };
	}
}
