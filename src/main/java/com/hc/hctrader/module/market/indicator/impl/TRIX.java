/*
 * Computes TRIX and TRMA. TRIX is the percent change of the close smoothed by three chained
 * exponential averages of length settings[0]; TRMA is a simple average of the last settings[1]
 * TRIX values. initData seeds all three averages with the first bar's close, rebuilds both series
 * and saves the averages of the last bars in mTemp. refreshData continues from the entry for the
 * bar before the newest and adds only the newest point. addSeries and addSeriesRenderer create
 * TRIX then TRMA, the order getSeriesAt(0) and getSeriesAt(1) rely on.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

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

/**
 * 三重指数平滑移动平均 (TRIX)，TRMA 为 TRIX 的移动平均
 */
public class TRIX extends BaseIndicator {
	/**
	 * Three smoothed values per bar x, kept for the last bars so a refresh can start from the
	 * previous bar.
	 */
	private SparseArray<TempData> mTemp;

	public TRIX(KLineSeries kSeries, XYMultipleSeriesRenderer mRenderer, XYMultipleSeriesDataset mDataset, Resources res) {
		super(kSeries, mRenderer, mDataset, res, "TRIX");
		mTemp = new SparseArray<TempData>();
	}

	@Override
	public GraphicalView getView(Context context) {
		// Draws both series as lines on one combined chart.
		GraphicalView view = ChartFactory.getCombinedXYChartView(context, mDataset, mRenderer, new String[] { "Line", "Line" });
		return view;
	}

	@Override
	public void initData(int startIndex) {
		int[] settings = IndicatorSettings.parseSettings(mSetting);
		XYSeries TRIX = mDataset.getSeriesAt(0);
		XYSeries MATRIX = mDataset.getSeriesAt(1);
		int count = mKLineSeries.getItemCount();
		TRIX.clear();
		MATRIX.clear();
		// The first bar only seeds the averages; TRIX points start at the second bar.
		double p = mKLineSeries.getKLineByX(startIndex).getEndPrice();
		XYSeries.Cache tri = TRIX.prepareCache();
		XYSeries.Cache matri = MATRIX.prepareCache();
		double ema_I = p;
		double ema_II = p;
		double ema_III = p;
		double preEma_III = p;
		for (int i = 1; i < count; i++) {
			KLine data = mKLineSeries.getKLineByX(startIndex + i);
			ema_I = ema(settings[0], data.getEndPrice(), ema_I);

			ema_II = ema(settings[0], ema_I, ema_II);
			ema_III = ema(settings[0], ema_II, ema_III);

			// Percent change of the third average against the previous bar's value.
			double val = (ema_III - preEma_III) / preEma_III * 100;
			tri.put(startIndex + i, val);

			// The window of settings[1] TRIX values, all from index 1 onward, is first complete at
			// i = settings[1]; before that no TRMA point is put.
			if (i >= settings[1]) {
				double mval = 0;
				for (int j = 0; j < settings[1]; j++) {
					// Reads back TRIX values put earlier in this loop from the cache, which is not
					// yet committed.
					mval += tri.get(startIndex + i - j);
				}
				mval /= settings[1];
				matri.put(i + startIndex, mval);
				// State is saved only inside the TRMA branch, and only for the last three bars.
				if (i >= count - 3) {
					TempData temp = new TempData(ema_I, ema_II, ema_III);
					mTemp.put(i + startIndex, temp);
				}
			}
			preEma_III = ema_III;
		}
		tri.commit();
		matri.commit();

	}

	/**
	 * Exponential average with weight 2 / (n + 1) on the new value. For example, n = 12, a
	 * previous value of 10 and a new value of 13 give (11 * 10 + 26) / 13 ≈ 10.46.
	 */
	private double ema(int n, double pn, double yester) {
		return ((n - 1) * yester + 2 * pn) / (n + 1);
	}

	@Override
	public void refreshData(int startIndex) {
		int[] settings = IndicatorSettings.parseSettings(mSetting);
		XYSeries TRIX = mDataset.getSeriesAt(0);
		XYSeries MATRIX = mDataset.getSeriesAt(1);
		int count = mKLineSeries.getItemCount();
		// Too few bars for a TRMA window on the bar before the newest, so the series is rebuilt.
		if (count <= settings[1] + 1) {
			initData(startIndex);
		} else {
			int ind = startIndex + count - 1;
			KLine data = mKLineSeries.getKLineByX(ind);
			int n = settings[0];

			// Averages of the bar before, so refreshing the same bar again does not compound the
			// smoothing.
			TempData temp = mTemp.get(ind - 1);
			double ema_I = ema(n, data.getEndPrice(), temp.eMAI);
			double ema_II = ema(n, ema_I, temp.eMAII);
			double ema_III = ema(n, ema_II, temp.eMAIII);

			double val = (ema_III - temp.eMAIII) / temp.eMAIII * 100;
			TRIX.add(ind, val);
			mTemp.put(ind, new TempData(ema_I, ema_II, ema_III));
			double mval = 0;
			// The window includes the TRIX value just added at ind.
			for (int j = 0; j < settings[1]; j++) {
				mval += TRIX.getYByX(ind - j);
			}
			mval /= settings[1];
			MATRIX.add(ind, mval);
		}

	}

	@Override
	protected void addSeries(XYMultipleSeriesDataset mDataset) {
		XYSeries TRIX = new XYSeries("TRIX");
		XYSeries MATRIX = new XYSeries("TRMA");
		mDataset.addSeries(TRIX);
		mDataset.addSeries(MATRIX);
	}

	@Override
	protected void addSeriesRenderer(XYMultipleSeriesRenderer mRenderer, Resources res, float lineWidth) {
		XYSeriesRenderer TRIX = new XYSeriesRenderer();
		XYSeriesRenderer MATRIX = new XYSeriesRenderer();
		TRIX.setColor(res.getColor(R.color.indicator_color_darkblue));
		MATRIX.setColor(res.getColor(R.color.averager_series));
		TRIX.setDisplayBoundingPoints(false);
		MATRIX.setDisplayBoundingPoints(false);
		// Both lines are drawn at two thirds of the given width, e.g. 3 becomes 2.
		TRIX.setLineWidth((float) (lineWidth / 1.5));
		MATRIX.setLineWidth((float) (lineWidth / 1.5));
		mRenderer.addSeriesRenderer(TRIX);
		mRenderer.addSeriesRenderer(MATRIX);
	}

	private class TempData {
		double eMAI, eMAII, eMAIII;

		public TempData(double eMAI, double eMAII, double eMAIII) {
			this.eMAI = eMAI;
			this.eMAII = eMAII;
			this.eMAIII = eMAIII;
		}
	}

}
