/*
 * Computes DBCD, a smoothed change of the BIAS of closing prices, and MM, a 5-bar average of DBCD,
 * as two line series. Settings parsed from mSetting give the BIAS period, the lag used to
 * difference BIAS, and the SMA period. initData rebuilds both series through caches committed at
 * the end. refreshData appends one point and seeds the SMA with the DBCD already plotted at the
 * previous x, so the series must already hold that point.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.hc.hctrader.util.IndicatorSettings;
import com.lk.jgjtrader.R;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * 异同离差乖离率 (DBCD)
 *
 */
public class DBCD extends BaseIndicator {

	public DBCD(KLineSeries kLineSeries, XYMultipleSeriesRenderer renderer, XYMultipleSeriesDataset dataset, Resources res) {
		super(kLineSeries, renderer, dataset, res, "DBCD");
	}

	@Override
	public void initData(int begin) {
		XYSeries dbcdSeries = mDataset.getSeriesAt(0);
		XYSeries mmSeries = mDataset.getSeriesAt(1);
		dbcdSeries.clear();
		mmSeries.clear();
		XYSeries.Cache dbcdCache = dbcdSeries.prepareCache();
		XYSeries.Cache mmCache = mmSeries.prepareCache();
		int[] settings = IndicatorSettings.parseSettings(mSetting);
		int biasParam = settings[0];
		int dbcdParam0 = settings[1];
		int dbcdParam1 = settings[2];
		int klineNum = mKLineSeries.getItemCount();
		// BIAS
		double[] closePrice = getKlineProperties(mKLineSeries, PriceField.close, begin);
		double[] bias = BIAS.computeBIAS(closePrice, biasParam);

		// M = BIAS - REF(BIAS, X4)
		double[] m = new double[klineNum];
		// m stays 0 before the lag, because ref needs dbcdParam0 earlier BIAS values.
		for (int i = dbcdParam0; i < klineNum; i++) {
			m[i] = bias[i] - ref(bias, dbcdParam0, i);
		}

		double[] dbcd = new double[klineNum];
		// DBCD: SMA(M,X1,1)
		for (int i = dbcdParam0; i < klineNum; i++) {
			// The SMA is seeded from dbcd[i-1], which is 0 at the first step. dbcdParam0 must be
			// at least 1, or index -1 is read.
			dbcd[i] = sma(dbcd[i - 1], m[i], dbcdParam1, 1);
			dbcdCache.put(begin + i, dbcd[i]);
		}
		//MM: MA(DBCD, 5)
		for (int i = dbcdParam0 + 4; i < klineNum; i++) {
			// Starts 4 bars after the first DBCD so the 5-value window i-4..i covers only filled
			// values; for example, with a lag of 16 the first MM is at index 20.
			mmCache.put(begin + i, ma(dbcd, i - 5 + 1, i));
		}
		dbcdCache.commit();
		mmCache.commit();
	}

	@Override
	public void refreshData(int begin) {
		XYSeries dbcdSeries = mDataset.getSeriesAt(0);
		XYSeries mmSeries = mDataset.getSeriesAt(1);
		int numberAfterAddPoint = mKLineSeries.getItemCount();
		int[] settings = IndicatorSettings.parseSettings(mSetting);
		// The lagged BIAS difference needs at least lag+1 bars; with fewer, everything is
		// recomputed.
		if (numberAfterAddPoint < settings[1] + 1) {
			initData(begin);
		} else {
			int index = begin + mKLineSeries.getItemCount() - 1;
			// The trailing window is the BIAS period plus the lag, which is enough to hold the
			// newest BIAS and the one lag bars before it.
			double[] close = getKlineProperties(mKLineSeries, PriceField.close, begin
					, settings[0] + settings[1]);
			double[] bias = BIAS.computeBIAS(close, settings[0]);
			double m = bias[bias.length - 1] - ref(bias, settings[1], bias.length - 1);
			// The previous DBCD is read back from the series at x index-1 instead of being
			// recomputed.
			double dbcd = sma(dbcdSeries.getYByX(index - 1), m, settings[2], 1);
			dbcdSeries.add(index, dbcd);

			// MM averages the last five DBCD values, including the one just added, so the add
			// above must come first.
			double[] mm = getY(dbcdSeries, index, 5);
			mmSeries.add(index, ma(mm, 0, mm.length - 1));
		}
	}

	/**
	 * 添加DBCD和MM序列
	 *
	 */
	@Override
	protected void addSeries(XYMultipleSeriesDataset dataset) {
		XYSeries dbcdSeries = new XYSeries("DBCD");
		XYSeries mmSeries = new XYSeries("MM");
		dataset.addSeries(dbcdSeries);
		dataset.addSeries(mmSeries);
	}

	/**
	 * add renderer
	 *
	 */
	@Override
	protected void addSeriesRenderer(XYMultipleSeriesRenderer multipleRenderer, Resources res, float lineWidth) {
		XYSeriesRenderer dbcdRenderer = new XYSeriesRenderer();
		dbcdRenderer.setColor(res.getColor(R.color.ma1_volume_series));
		dbcdRenderer.setDisplayBoundingPoints(false);
		dbcdRenderer.setLineWidth((float) (lineWidth / 1.5));
		multipleRenderer.addSeriesRenderer(dbcdRenderer);

		XYSeriesRenderer mmRenderer = new XYSeriesRenderer();
		mmRenderer.setColor(res.getColor(R.color.ma2_volume_series));
		mmRenderer.setDisplayBoundingPoints(false);
		mmRenderer.setLineWidth(lineWidth / 1.5f);
		multipleRenderer.addSeriesRenderer(mmRenderer);
	}

	@Override
	protected String[] getChartTypes() {
		return new String[]{"Line", "Line"};
	}
}
