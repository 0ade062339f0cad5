/*
 * Computes SRDM as the balance between upward and downward movement of each bar's high and low
 * against the previous bar, and ASRDM as its sma smoothing over settings[0]. initData parses the
 * settings and rebuilds both series. refreshData recomputes the newest SRDM value from the last
 * twelve bars and extends ASRDM from its previous point. The movement and ratio steps are written
 * out in both methods and must stay alike. refreshData also relies on the settings field that
 * initData sets.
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
 * SRDM：由最高价与最低价的上升、下降动向计算比率，ASRDM 为其平滑线。
 */
public class SRDM extends BaseIndicator {
	/**
	 * Parsed in initData and reused by refreshData.
	 */
	private int[] settings;

	public SRDM(KLineSeries kSeries, XYMultipleSeriesRenderer mRenderer, XYMultipleSeriesDataset mDataset, Resources res) {
		super(kSeries, mRenderer, mDataset, res, "SRDM");
	}

	@Override
	public void initData(int startIndex) {

		settings = IndicatorSettings.parseSettings(mSetting);
		int count = mKLineSeries.getItemCount();
		// Returns before clearing, so too few bars leave the old points in place.
		if (count < settings[0]) {
			return;
		}
		XYSeries dif = mDataset.getSeriesAt(0);
		XYSeries dea = mDataset.getSeriesAt(1);
		dif.clear();
		dea.clear();
		double[] low = getKlineProperties(mKLineSeries,PriceField.low, startIndex);
		double[] high = getKlineProperties(mKLineSeries,PriceField.high, startIndex);
		double[] DMZ = new double[count];
		double[] DMF = new double[count];
		// DMZ[0] and DMF[0] stay 0 because the first bar has no previous bar.
		for (int i = 1; i < high.length; i++) {
			double preHigh = ref(high, 1, i);
			double preLow = ref(low, 1, i);
			// Upward movement counts only when high + low rises above the previous bar's sum, and
			// downward only when it falls below; an unchanged sum gives 0 to both. The size is the
			// larger absolute change of high or low, e.g. high 11→13 and low 9→10 give DMZ = 2.
			if (high[i] + low[i] <= preHigh + preLow) {
				DMZ[i] = 0;
			} else {
				DMZ[i] = max(abs(high[i] - preHigh), abs(low[i] - preLow));
			}
			if (high[i] + low[i] >= preHigh + preLow) {
				DMF[i] = 0;
			} else {
				DMF[i] = max(abs(high[i] - preHigh), abs(low[i] - preLow));
			}
		}
		// Ten-bar averages of the upward and downward movement.
		double AAA[] = ma(DMZ, 10);
		double BBB[] = ma(DMF, 10);
		double DIFF[] = new double[count];
		// The difference is divided by the larger of the two averages. AAA = 4 and BBB = 1 give
		// 0.75, while AAA = 1 and BBB = 4 give -0.75. Equal averages or a zero divisor leave 0.
		for (int i = 0; i < count; i++) {
			if (AAA[i] > BBB[i]) {
				if (AAA[i] != 0) {
					DIFF[i] = (AAA[i] - BBB[i]) / AAA[i];
				}
			} else if (AAA[i] != BBB[i]) {
				if (BBB[i] != 0) {
					DIFF[i] = (AAA[i] - BBB[i]) / BBB[i];
				}
			}
		}
		double[] DEA = sma(DIFF, settings[0], 1);
		dif.prepareCache().putAll(DIFF, startIndex).commit();
		dea.prepareCache().putAll(DEA, startIndex).commit();
	}

	@Override
	public void refreshData(int startIndex) {
		int count = mKLineSeries.getItemCount();
		// Twelve bars leave ten real movement values ending at the newest bar, since the first bar
		// has no previous one; fewer bars trigger a full rebuild.
		if (count < 12) {
			initData(startIndex);
		} else {
			double[] low = getKlineProperties(mKLineSeries, PriceField.low, startIndex, 12);
			double[] high = getKlineProperties(mKLineSeries, PriceField.high, startIndex,12);
			double[] DMZ = new double[high.length];
			double[] DMF = new double[high.length];
			for (int i = 1; i < high.length; i++) {
				double preHigh = ref(high, 1, i);
				double preLow = ref(low, 1, i);
				if (high[i] + low[i] <= preHigh + preLow) {
					DMZ[i] = 0;
				} else {
					DMZ[i] = max(abs(high[i] - preHigh), abs(low[i] - preLow));
				}
				if (high[i] + low[i] >= preHigh + preLow) {
					DMF[i] = 0;
				} else {
					DMF[i] = max(abs(high[i] - preHigh), abs(low[i] - preLow));
				}
			}
			double AAA[] = ma(DMZ, 10);
			double BBB[] = ma(DMF, 10);
			double diff = 0;
			if (AAA[high.length - 1] > BBB[high.length - 1]) {
				if (AAA[high.length - 1] != 0) {
					diff = (AAA[high.length - 1] - BBB[high.length - 1])
							/ AAA[high.length - 1];
				}
			} else {
				if (AAA[high.length - 1] != BBB[high.length - 1]) {
					if (BBB[high.length - 1] != 0) {
						diff = (AAA[high.length - 1] - BBB[high.length - 1])
								/ BBB[high.length - 1];
					}
				}
			}
			int ind = startIndex + count - 1;
			XYSeries difSeries = mDataset.getSeriesAt(0);
			difSeries.add(ind, diff);
			XYSeries dea = mDataset.getSeriesAt(1);
			// ASRDM continues from its point at the previous x instead of being recomputed over
			// the whole series.
			double val = sma(dea.getYByX(ind - 1), diff, settings[0], 1);
			dea.add(ind, val);
		}
	}

	@Override
	protected String[] autoAddGeneralSeriesAndRenderer() {
		return new String[] { "SRDM", "ASRDM" };
	}
}
