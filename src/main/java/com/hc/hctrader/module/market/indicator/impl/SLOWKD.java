/*
 * Computes slow stochastic K and D lines. A raw stochastic value (RSV), the close's place in the
 * high-low range of the last settings[0] bars, is smoothed three times by sma with lengths
 * settings[1], settings[2] and settings[3]. initData parses the settings, rebuilds both series and
 * saves the smoothed state of the last two bars in mTemp. refreshData reuses the saved state of
 * the bar before the newest to compute only the newest point. initData must therefore run before
 * refreshData, which reads the settings it stores.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;
import android.util.SparseArray;

import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.hc.hctrader.util.IndicatorSettings;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * STOCHASTICS INDEX 慢速随机指数
 */
public class SLOWKD extends BaseIndicator {

	/**
	 * Smoothed state per bar x (fast k, K, D), kept only for the newest bars and read back by
	 * refreshData.
	 */
	private SparseArray<DataTemp> mTemp;
	private int[] settings;

	public SLOWKD(KLineSeries kSeries, XYMultipleSeriesRenderer mRenderer, XYMultipleSeriesDataset mDataset, Resources res) {
		super(kSeries, mRenderer, mDataset, res, "SLOWKD");
		mTemp = new SparseArray<DataTemp>();
	}

	@Override
	public void initData(int startIndex) {
		settings = IndicatorSettings.parseSettings(mSetting);
		int count = mKLineSeries.getItemCount();
		// Too few bars for one window: returns before clearing, so the old points stay.
		if (count < +settings[0]) {
			return;
		}
		XYSeries k = mDataset.getSeriesAt(0);
		XYSeries d = mDataset.getSeriesAt(1);
		k.clear();
		d.clear();
		XYSeries.Cache cacheK = k.prepareCache();
		XYSeries.Cache cacheD = d.prepareCache();
		double[] close = getKlineProperties(mKLineSeries,PriceField.close, startIndex);
		double[] low = getKlineProperties(mKLineSeries,PriceField.low, startIndex);
		double[] high = getKlineProperties(mKLineSeries,PriceField.high, startIndex);

		// rsv stays 0 where the window's range is zero and before the first full window.
		double rsv[] = new double[count];
		double prek = 0, preK = 0, preD = 0;
		int start = settings[0] - 1;
		for (int i = start; i < count; i++) {
			// With settings[0] = 9, a highest high of 12, a lowest low of 8 and a close of 11 give
			// rsv = 3 / 4 * 100 = 75.
			double maxHigh = getMaxV(high, settings[0], i);
			double minLow = getMinV(low, settings[0], i);
			double maxm = (maxHigh - minLow);
			if (maxm != 0) {
				rsv[i] = (close[i] - minLow) / maxm * 100;
			}

			// True only at i = start, the first full window, where all three smoothed values are
			// seeded with that bar's rsv.
			if (i < settings[0]) {
				prek = rsv[i];
				preK = rsv[i];
				preD = rsv[i];
			} else {
				prek = sma(prek, rsv[i], settings[1], 1);
				preK = sma(preK, prek, settings[2], 1);
				preD = sma(preD, preK, settings[3], 1);
			}
			cacheK.put(i + startIndex, preK);
			cacheD.put(i + startIndex, preD);
			// The last two bars are saved so a refresh can rebuild the newest bar from the one
			// before it, whether a bar was appended or the newest was updated.
			if (i >= count - 2) {
				mTemp.put(i + startIndex, new DataTemp(prek, preK, preD));
			}
		}
		cacheK.commit();
		cacheD.commit();

	}

	@Override
	public void refreshData(int startIndex) {
		XYSeries k = mDataset.getSeriesAt(0);
		XYSeries d = mDataset.getSeriesAt(1);

		int count = mKLineSeries.getItemCount();
		// Falls back to a full rebuild until there are more bars than one window.
		if (count < +settings[0] + 1) {
			initData(startIndex);
			return;
		}
		double close = getLastKlineProperty(mKLineSeries, PriceField.close, startIndex);
		double[] low = getKlineProperties(mKLineSeries,PriceField.low, startIndex, settings[0]);
		double[] high = getKlineProperties(mKLineSeries,PriceField.high, startIndex, settings[0]);
		double maxHigh = getMaxV(high, settings[0], high.length - 1);
		double minLow = getMinV(low, settings[0], low.length - 1);
		double rsv = (maxHigh - minLow) != 0 ? ((close - minLow) / (maxHigh - minLow) * 100) : 0;
		int i = count + startIndex - 1;
		// State of the previous bar, left in mTemp by initData or by an earlier refresh.
		DataTemp data = mTemp.get(i - 1);

		double prek = sma(data.fastk, rsv, settings[1], 1);
		double preK = sma(data.k, prek, settings[2], 1);
		double preD = sma(data.d, preK, settings[3], 1);
		k.add(i, preK);
		d.add(i, preD);
		mTemp.put(i, new DataTemp(prek, preK, preD));

	}

	@Override
	protected String[] autoAddGeneralSeriesAndRenderer() {
		return new String[] { "K", "D" };
	}

	private class DataTemp {
		double fastk, k, d;

		public DataTemp(double fastk, double k, double d) {
			this.fastk = fastk;
			this.k = k;
			this.d = d;
		}
	}
}
