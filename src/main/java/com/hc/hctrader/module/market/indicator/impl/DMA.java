/*
 * Draws the DMA indicator as two lines, DDD and AMA, computed from the closing prices of the
 * K-line bars. addSeries and addSeriesRenderer build the series and their renderers in matching
 * order, so series 0 is DDD and series 1 is AMA. initData rebuilds both series from every bar,
 * while refreshData appends values for the newest bar only. initData parses mSetting into settings
 * and refreshData reuses them, so initData has to run before refreshData.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.Context;
import android.content.res.Resources;

import com.hc.hctrader.util.IndicatorSettings;
import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.lk.jgjtrader.R;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/***************************************
 * 平行线差DMA（1指标2线）
 ***************************************/
public class DMA extends BaseIndicator {
	/**
	 * Three periods from mSetting: the short and long close-price windows and the AMA window; set
	 * only by initData.
	 */
	private int[] settings;

	public DMA(KLineSeries kLineSeries, XYMultipleSeriesRenderer mRenderer, XYMultipleSeriesDataset mDataset,
			Resources resource) {
		super(kLineSeries, mRenderer, mDataset, resource, "DMA");
	}

	@Override
	public GraphicalView getView(Context mContext) {
		return ChartFactory.getCombinedXYChartView(mContext, mDataset, mRenderer, new String[] { "Line", "Line" });
	}

	@Override
	public void initData(int minX) {
		XYSeries dddSeries = mDataset.getSeriesAt(0);
		XYSeries amaSeries = mDataset.getSeriesAt(1);

		dddSeries.clear();
		amaSeries.clear();

		int datacount = mKLineSeries.getItemCount();
		settings = IndicatorSettings.parseSettings(mSetting);

		// Slots before a window fits stay 0, and the later loops start past them.
		double[] avg1Value = new double[datacount];
		double[] avg2Value = new double[datacount];
		double[] dddValue = new double[datacount];
		for (int i = 0; i < datacount; i += 1) {
			if (i >= settings[0] - 1) {
				double tempData = 0;
				// Sums settings[0] closes ending at bar minX + i and divides by the count; with
				// settings[0] = 10 and i = 9 this averages bars 0 through 9.
				for (int s1 = 0; s1 < settings[0]; s1++) {
					tempData += mKLineSeries.getKLineByX(minX + i - s1).getEndPrice();
				}
				avg1Value[i] = tempData / settings[0];
			}
			if (i >= settings[1] - 1) {
				double tempData = 0;
				for (int s1 = 0; s1 < settings[1]; s1++) {
					tempData += mKLineSeries.getKLineByX(minX + i - s1).getEndPrice();
				}
				avg2Value[i] = tempData / settings[1];
			}
		}

		XYSeries.Cache dddCache = dddSeries.prepareCache();
		XYSeries.Cache amaCache = amaSeries.prepareCache();

		// ddd = (avg1 - avg2) / settings[0]
		// ama = MA(ddd, settings[2])
		int index = Math.max(settings[0] - 1, settings[1] - 1);
		// With periods 10, 50 and 10, DDD starts at i = 49, the first slot where both averages
		// exist, and AMA starts at i = 59.
		for (int i = index; i < datacount; i += 1) {
			dddValue[i] = (avg1Value[i] - avg2Value[i]) / settings[0];

			dddCache.put(i + minX, dddValue[i]);
		}

		// AMA starts settings[2] slots after the first DDD value and is taken from
		// IndicatorSettings.movingAverage over dddValue.
		index += settings[2];
		for (int i = index; i < datacount; i += 1) {
			double amaData = IndicatorSettings.movingAverage(settings[2], dddValue, i);

			amaCache.put(i + minX, amaData);
		}

		dddCache.commit();
		amaCache.commit();
	}

	@Override
	public void refreshData(int mIndicatorMinX) {
		XYSeries dddSeries = mDataset.getSeriesAt(0);
		XYSeries amaSeries = mDataset.getSeriesAt(1);

		int datacount = mKLineSeries.getItemCount();
		// Below the longer window plus two bars, both series are rebuilt instead of appended to.
		int index = Math.max(settings[0] - 1, settings[1] - 1) + 2;
		if (index > datacount) {
			initData(mIndicatorMinX);
			return;
		}

		// x of the newest bar, and both averages read closes backward from it; with 100 bars and
		// minX 0 it is 99.
		int newIndex = datacount + mIndicatorMinX - 1;
		double data1 = 0;
		for (int i = 0; i < settings[0]; i++) {
			data1 += mKLineSeries.getKLineByX(newIndex - i).getEndPrice();
		}
		double avg1Data = data1 / settings[0];
		double data2 = 0;
		for (int i = 0; i < settings[1]; i++) {
			data2 += mKLineSeries.getKLineByX(newIndex - i).getEndPrice();
		}
		double avg2Data = data2 / settings[1];
		double dddData = (avg1Data - avg2Data) / settings[0];

		dddSeries.add(newIndex, dddData);

		// Reads the last settings[2] DDD points back from dddSeries by x, so the value just added
		// counts along with values stored by initData or earlier calls.
		double amaData = 0;
		for (int i = 0; i < settings[2]; i++) {
			amaData += dddSeries.getYByX(newIndex - i);
		}
		amaData = amaData / settings[2];

		amaSeries.add(newIndex, amaData);
	}

	@Override
	public XYMultipleSeriesDataset getDataset() {
		return mDataset;
	}

	@Override
	protected void addSeries(XYMultipleSeriesDataset mDataset) {
		XYSeries dddSeries = new XYSeries("DDD");
		XYSeries amaSeries = new XYSeries("AMA");
		mDataset.addSeries(dddSeries);
		mDataset.addSeries(amaSeries);
	}

	@Override
	protected void addSeriesRenderer(XYMultipleSeriesRenderer mRenderer, Resources resource,
			float mCurrentPointHalfSize) {
		// Renderers are added in series order; the line width is the point half-size divided by
		// 1.5, so a half-size of 6 gives 4.
		XYSeriesRenderer dddRenderer = new XYSeriesRenderer();
		XYSeriesRenderer amaRenderer = new XYSeriesRenderer();

		dddRenderer.setColor(resource.getColor(R.color.ma1_volume_series));
		amaRenderer.setColor(resource.getColor(R.color.ma2_volume_series));

		dddRenderer.setDisplayBoundingPoints(false);
		amaRenderer.setDisplayBoundingPoints(false);

		dddRenderer.setLineWidth((float) (mCurrentPointHalfSize / 1.5));
		amaRenderer.setLineWidth((float) (mCurrentPointHalfSize / 1.5));
		mRenderer.addSeriesRenderer(dddRenderer);
		mRenderer.addSeriesRenderer(amaRenderer);

	}

}
