/*
 * Draws the DMI indicator as four lines, PDI, MDI, ADX and ADXR, from the high, low and closing
 * prices of consecutive K-line bars. addSeries and addSeriesRenderer create series and renderers
 * in the same order, so indexes 0 to 3 in initData and refreshData are DI1, DI2, ADX and ADXR.
 * initData computes every bar and fills the series through caches. refreshData either calls
 * initData or recomputes a short trailing window and appends one point to each series. Both read
 * the periods N and M from mSetting as two comma-separated integers.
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

/**
 * 趋向指标DMI（一组指标四条线） PDI, 最近N天的+DM平均值除以真实波幅平均值得到PDI; MDI,
 * 最近N天的-DM平均值除以真实波幅平均值得到MDI; ADX, 最近M天的ADI的算术平均值; ADXR, 今日的ADX与M
 * 日前的ADX的平均值
 */
public class DMI extends BaseIndicator {

	public DMI(KLineSeries kLineSeries, XYMultipleSeriesRenderer mRenderer, XYMultipleSeriesDataset mDataset,
			Resources resource) {
		super(kLineSeries, mRenderer, mDataset, resource, "DMI");
	}

	@Override
	public GraphicalView getView(Context mContext) {
		return ChartFactory.getCombinedXYChartView(mContext, mDataset, mRenderer,
				new String[] { "Line", "Line", "Line", "Line" });
	}

	@Override
	public void initData(int minX) {
		XYSeries pDISeries = mDataset.getSeriesAt(0);
		XYSeries mPDISeries = mDataset.getSeriesAt(1);
		XYSeries adxSeries = mDataset.getSeriesAt(2);
		XYSeries adxrSerises = mDataset.getSeriesAt(3);

		pDISeries.clear();
		mPDISeries.clear();
		adxSeries.clear();
		adxrSerises.clear();

		// Slot 0 has no previous bar and stays 0 in all three arrays; each later slot compares bar
		// minX + i with the bar before it.
		double[] plusDM = new double[mKLineSeries.getItemCount()];
		double[] minusDM = new double[mKLineSeries.getItemCount()];
		double[] trueRange = new double[mKLineSeries.getItemCount()];
		KLine mKLine0 = mKLineSeries.getKLineByX(minX);

		for (int i = 1; i < mKLineSeries.getItemCount(); i++) {
			KLine mKLine1 = mKLineSeries.getKLineByX(minX + i);

			plusDM[i] = mKLine1.getHighestPrice() - mKLine0.getHighestPrice();
			if (plusDM[i] < 0) {
				plusDM[i] = 0;
			}
			minusDM[i] = mKLine0.getLowestPrice() - mKLine1.getLowestPrice();
			if (minusDM[i] < 0) {
				minusDM[i] = 0;
			}
			// Only the larger directional move is kept, and a tie zeroes both; a previous high of
			// 10 and low of 8 against a current high of 11 and low of 8.5 give plusDM 1 and
			// minusDM 0.
			if (plusDM[i] < minusDM[i]) {
				plusDM[i] = 0;
			} else if (plusDM[i] > minusDM[i]) {
				minusDM[i] = 0;
			} else {
				plusDM[i] = 0;
				minusDM[i] = 0;
			}

			// True range is the largest of high minus low and the distances of the high and the
			// low from the previous close; with a previous close of 9 the example bar gives
			// max(2.5, 2, 0.5) = 2.5.
			trueRange[i] = Math.abs(mKLine1.getHighestPrice() - mKLine1.getLowestPrice());
			trueRange[i] = (Math.abs(mKLine1.getHighestPrice() - mKLine0.getEndPrice()) > trueRange[i]) ? Math
					.abs(mKLine1.getHighestPrice() - mKLine0.getEndPrice()) : trueRange[i];
			trueRange[i] = (Math.abs(mKLine1.getLowestPrice() - mKLine0.getEndPrice()) > trueRange[i]) ? Math
					.abs(mKLine1.getLowestPrice() - mKLine0.getEndPrice()) : trueRange[i];
			mKLine0 = mKLine1;
		}

		double[] PDM = new double[mKLineSeries.getItemCount()];
		double[] MDM = new double[mKLineSeries.getItemCount()];
		double[] TR = new double[mKLineSeries.getItemCount()];

		double tempData_1 = 0;
		double tempData_2 = 0;
		double tempData_3 = 0;
		String[] setting = mSetting.split(",");
		int N = Integer.parseInt(setting[0]);
		int M = Integer.parseInt(setting[1]);
		// Plain N-slot averages ending at slot i; the first window, at i = N - 1, includes the
		// zero in slot 0, and the sums are reset after each slot.
		for (int i = N - 1; i < trueRange.length; i++) {
			for (int s1 = 0; s1 < N; s1++) {
				tempData_1 += plusDM[i - s1];
				tempData_2 += minusDM[i - s1];
				tempData_3 += trueRange[i - s1];
			}
			PDM[i] = tempData_1 / N;
			MDM[i] = tempData_2 / N;
			TR[i] = tempData_3 / N;
			tempData_1 = 0;
			tempData_2 = 0;
			tempData_3 = 0;
		}

		// PDI = (PDM / TR) * 100
		// MDI = (MDM / TR) * 100
		// ADX = MA(abs(PDI-MDI) / (PDI + MDI) * 100, M)
		// ADXR = ( ADX + REF(ADX, M) ) / 2
		double[] PDI = new double[mKLineSeries.getItemCount()];
		double[] MDI = new double[mKLineSeries.getItemCount()];
		XYSeries.Cache pDISeriesCache = pDISeries.prepareCache();
		XYSeries.Cache mPDISeriesCache = mPDISeries.prepareCache();

		// PDI and MDI start at N - 1, the first slot with averages, so earlier x values get no
		// point.
		for (int i = N - 1; i < PDI.length; i++) {
			PDI[i] = (PDM[i] / TR[i]) * 100;
			MDI[i] = (MDM[i] / TR[i]) * 100;
			pDISeriesCache.put(minX + i, PDI[i]);
			mPDISeriesCache.put(minX + i, MDI[i]);
		}

		double[] ADX = new double[mKLineSeries.getItemCount()];
		double[] ADXR = new double[mKLineSeries.getItemCount()];
		double[] ADXT = new double[mKLineSeries.getItemCount()];

		// ADXT is the gap between PDI and MDI as a percentage of their sum, and ADX averages it.
		for (int i = N - 1; i < ADXT.length; i++) {
			ADXT[i] = (Math.abs(PDI[i] - MDI[i]) / (PDI[i] + MDI[i])) * 100;
		}

		double tempData = 0;
		XYSeries.Cache adxSeriesCache = adxSeries.prepareCache();
		// ADX averages M ADXT values, so it starts at N + M - 2; with N = 14 and M = 6 that is
		// slot 18.
		for (int i = N - 1 + M - 1; i < ADXT.length; i++) {
			for (int s1 = 0; s1 < M; s1++) {
				tempData += ADXT[i - s1];
			}
			ADX[i] = tempData / M;
			tempData = 0;
			adxSeriesCache.put(minX + i, ADX[i]);
		}

		XYSeries.Cache adxrSerisesCache = adxrSerises.prepareCache();
		// ADXR needs ADX[i - M], which is first stored at N + M - 2, so it starts at N + 2M - 2;
		// with 14 and 6 that is slot 24, reading ADX[18].
		for (int i = N - 2 + M * 2; i < ADXT.length; i++) {
			ADXR[i] = (ADX[i] + ADX[i - M]) / 2;
			adxrSerisesCache.put(minX + i, ADXR[i]);
		}

		pDISeriesCache.commit();
		mPDISeriesCache.commit();
		adxSeriesCache.commit();
		adxrSerisesCache.commit();
	}

	@Override
	public void refreshData(int minX) {
		XYSeries pDISeries = mDataset.getSeriesAt(0);
		XYSeries mPDISeries = mDataset.getSeriesAt(1);
		XYSeries adxSeries = mDataset.getSeriesAt(2);
		XYSeries adxrSeries = mDataset.getSeriesAt(3);

		// The periods are parsed again on each call, the same way as in initData.
		String[] setting = mSetting.split(",");
		int N = Integer.parseInt(setting[0]);
		int M = Integer.parseInt(setting[1]);

		// Up to N + M bars the trailing window does not fit, and before N + 2M - 1 bars the older
		// ADX that ADXR reads is not stored yet, so everything is rebuilt.
		if (mKLineSeries.getItemCount() <= N + M || mKLineSeries.getItemCount() < N + 2 * M - 1) {
			initData(minX);
		} else {

			// Only a trailing window of N + M + 1 bars is recomputed, enough to reach the newest
			// values. With 100 bars, minX 0, N = 14 and M = 6: start = 79, length = 20 and index =
			// 99.
			int start = mKLineSeries.getItemCount() - N - M + minX - 1;
			KLine mKLine0 = mKLineSeries.getKLine(start);

			int length = mKLineSeries.getItemCount() + minX - 1 - start;
			int index = mKLineSeries.getItemCount() + minX - 1;
			double[] plusDM = new double[length];
			double[] minusDM = new double[length];
			double[] trueRange = new double[length];

			int x = 0;
			// Each pass fills one slot x, starting from bar start + 1, so all length slots are
			// filled.
			for (int i = start + 1; i < mKLineSeries.getItemCount() + minX; i++, x += 1) {
				// Slot x holds bar start + 1 + x, so the last slot, length - 1, is the newest bar
				// at index.
				KLine mKLine1 = mKLineSeries.getKLineByX(i);
				plusDM[x] = mKLine1.getHighestPrice() - mKLine0.getHighestPrice();
				if (plusDM[x] < 0) {
					plusDM[x] = 0;
				}
				minusDM[x] = mKLine0.getLowestPrice() - mKLine1.getLowestPrice();
				if (minusDM[x] < 0) {
					minusDM[x] = 0;
				}
				if (plusDM[x] < minusDM[x]) {
					plusDM[x] = 0;
				} else if (plusDM[x] > minusDM[x]) {
					minusDM[x] = 0;
				} else {
					plusDM[x] = 0;
					minusDM[x] = 0;
				}

				trueRange[x] = Math.abs(mKLine1.getHighestPrice() - mKLine1.getLowestPrice());
				trueRange[x] = (Math.abs(mKLine1.getHighestPrice() - mKLine0.getEndPrice()) > trueRange[x])
						? Math.abs(mKLine1.getHighestPrice() - mKLine0.getEndPrice()) : trueRange[x];
				trueRange[x] = (Math.abs(mKLine1.getLowestPrice() - mKLine0.getEndPrice()) > trueRange[x])
						? Math.abs(mKLine1.getLowestPrice() - mKLine0.getEndPrice()) : trueRange[x];
				mKLine0 = mKLine1;

			}
			double[] PDM = new double[length];
			double[] MDM = new double[length];
			double[] TR = new double[length];

			double tempData_1 = 0;
			double tempData_2 = 0;
			double tempData_3 = 0;
			// The same N and M averaging as in initData runs over the window, so slot length - 1
			// gets PDI, MDI and ADX for the newest bar; in the example, length 20 reaches past
			// slot 18, where ADX first exists.
			for (int i = N - 1; i < trueRange.length; i++) {
				for (int s1 = 0; s1 < N; s1++) {
					tempData_1 += plusDM[i - s1];
					tempData_2 += minusDM[i - s1];
					tempData_3 += trueRange[i - s1];
				}
				PDM[i] = tempData_1 / N;
				MDM[i] = tempData_2 / N;
				TR[i] = tempData_3 / N;
				tempData_1 = 0;
				tempData_2 = 0;
				tempData_3 = 0;
			}

			double[] PDI = new double[length];
			double[] MDI = new double[length];
			for (int i = N - 1; i < PDI.length; i++) {
				PDI[i] = (PDM[i] / TR[i]) * 100;
				MDI[i] = (MDM[i] / TR[i]) * 100;
			}

			double[] ADX = new double[length];
			double[] ADXT = new double[length];
			for (int i = N - 1; i < ADXT.length; i++) {
				ADXT[i] = (Math.abs(PDI[i] - MDI[i]) / (PDI[i] + MDI[i])) * 100;
			}

			double tempData = 0;
			for (int i = N - 1 + M - 1; i < ADXT.length; i++) {
				for (int s1 = 0; s1 < M; s1++) {
					tempData += ADXT[i - s1];
				}
				ADX[i] = tempData / M;
				tempData = 0;
			}

			// Each series gets one point at index, and ADXR pairs the new ADX with the ADX already
			// stored in adxSeries at index - M by initData or an earlier call.
			pDISeries.add(index, PDI[length - 1]);
			mPDISeries.add(index, MDI[length - 1]);
			adxSeries.add(index, ADX[length - 1]);// 最后一个不为0的adx值，也就是当前adx值
			adxrSeries.add(index, (ADX[length - 1] + adxSeries.getYByX(index - M)) / 2);
		}
	}

	@Override
	protected void addSeries(XYMultipleSeriesDataset mDataset) {
		XYSeries pDISeries = new XYSeries("DI1");
		XYSeries mPDISeries = new XYSeries("DI2");
		XYSeries adxSeries = new XYSeries("ADX");
		XYSeries adxrSeries = new XYSeries("ADXR");
		mDataset.addSeries(pDISeries);
		mDataset.addSeries(mPDISeries);
		mDataset.addSeries(adxSeries);
		mDataset.addSeries(adxrSeries);
	}

	@Override
	protected void addSeriesRenderer(XYMultipleSeriesRenderer mRenderer, Resources resource,
			float mCurrentPointHalfSize) {
		// The four renderers are added in series order, and each line width is the point half-size
		// divided by 1.5.
		XYSeriesRenderer pDIRenderer = new XYSeriesRenderer();
		XYSeriesRenderer mPDIRenderer = new XYSeriesRenderer();
		XYSeriesRenderer adxRenderer = new XYSeriesRenderer();
		XYSeriesRenderer adxrRenderer = new XYSeriesRenderer();

		pDIRenderer.setColor(resource.getColor(R.color.averager_series));
		mPDIRenderer.setColor(resource.getColor(R.color.ma4_kLine_series));
		adxRenderer.setColor(resource.getColor(R.color.indicator_color_darkgreen1));
		adxrRenderer.setColor(resource.getColor(R.color.indicator_color_darkblue));

		pDIRenderer.setDisplayBoundingPoints(false);
		mPDIRenderer.setDisplayBoundingPoints(false);
		adxRenderer.setDisplayBoundingPoints(false);
		adxrRenderer.setDisplayBoundingPoints(false);

		pDIRenderer.setLineWidth((float) (mCurrentPointHalfSize / 1.5));
		mPDIRenderer.setLineWidth((float) (mCurrentPointHalfSize / 1.5));
		adxRenderer.setLineWidth((float) (mCurrentPointHalfSize / 1.5));
		adxrRenderer.setLineWidth((float) (mCurrentPointHalfSize / 1.5));
		mRenderer.addSeriesRenderer(pDIRenderer);
		mRenderer.addSeriesRenderer(mPDIRenderer);
		mRenderer.addSeriesRenderer(adxRenderer);
		mRenderer.addSeriesRenderer(adxrRenderer);

	}

}
