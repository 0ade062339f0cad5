/*
 * Computes the directional movement lines PDI, MDI, ADX and ADXR from each bar's high, low and
 * close, and plots them in dataset series 0 to 3, the order in which addSeries creates them.
 * initData rebuilds every series through prepareCache and commit, then saves the smoothed TR and
 * DM of the last two bars in mTemp. refreshData recalculates only the newest bar, using the mTemp
 * entry of the bar before it and values already plotted, so initData must have run first. With
 * fewer than M + 3 bars, refreshData falls back to initData.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;
import android.util.SparseArray;

import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.hc.hctrader.util.IndicatorSettings;
import com.lk.a.a.market.KLine;
import com.lk.jgjtrader.R;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.model.XYSeries.Cache;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class DMIQL extends BaseIndicator {
	
	/**
	 * Keyed by chart x, this holds the smoothed TR and DM values that refreshData resumes from.
	 * initData replaces it each time, and refreshData adds the bar it computes.
	 */
	private SparseArray<DataTemp> mTemp = new SparseArray<DataTemp>();

	public DMIQL(KLineSeries kLineSeries, XYMultipleSeriesRenderer renderer,
			XYMultipleSeriesDataset dataset, Resources resources) {
		super(kLineSeries, renderer, dataset, resources, "DMIQL");
	}
	
	@Override
	protected String[] getChartTypes() {
		return new String[]{"Line", "Line", "Line", "Line"};
	}

	@Override
	public void initData(int offset) {
		
		int itemCount = mKLineSeries.getItemCount();
		
		// 0: N, 1: M
		int[] indexes = IndicatorSettings.parseSettings(mSetting);
		
		XYSeries pdi = mDataset.getSeriesAt(0);
		XYSeries mdi = mDataset.getSeriesAt(1);
		XYSeries adx = mDataset.getSeriesAt(2);
		XYSeries adxr = mDataset.getSeriesAt(3);
		
		pdi.clear();
		mdi.clear();
		adx.clear();
		adxr.clear();
		
		// With no bars the series stay empty and the saved state is dropped, so no stale TR or DM
		// values outlive the data.
		if(itemCount == 0) {
			mTemp.clear();
			return;
		}
		
		double[] h = new double[itemCount];
		double[] l = new double[itemCount];
		double[] c = new double[itemCount];
		
		double[] tr = new double[itemCount];
		
		double[] pdmDelta = new double[itemCount];
		double[] mdmDelta = new double[itemCount];
		
		double[] pdm = new double[itemCount];
		double[] mdm = new double[itemCount];
		
		// Bars are read at chart x positions offset to offset + itemCount - 1, so array index i
		// maps to x = offset + i in every loop below.
		for(int i = 0; i < itemCount; i++) {
			KLine k = mKLineSeries.getKLineByX(offset + i);
			h[i] = k.getHighestPrice();
			l[i] = k.getLowestPrice();
			c[i] = k.getEndPrice();
		}
		
		// 计算TR
		tr[0] = 0;
		// The raw range is the largest of high minus low and the distances of high and low from
		// the close read through ref. For example, high 10, low 8 and close 11 give max(2, 1, 3) =
		// 3, which sma then smooths over N from the previous TR.
		for(int i = 1; i < itemCount; i++) {
			double max = max(h[i] - l[i], abs(h[i] - ref(c, 1, i)));
			max = max(max, abs(l[i] - ref(c, 1, i)));
			
			tr[i] = sma(ref(tr, 1, i), max, indexes[0], 1);
		}
		
		// 计算上升、下降动向
		pdmDelta[0] = 0;
		mdmDelta[0] = 0;
		for(int i = 1; i < itemCount; i++) {
			pdmDelta[i] = h[i] - ref(h, 1, i);
			mdmDelta[i] = ref(l, 1, i) - l[i];
		}
		
		// 计算DMP、DMM
		pdm[0] = 0;
		mdm[0] = 0;
		for(int i = 1; i < itemCount; i++) {
			// Only the larger positive move counts. An up move of 2 against a down move of 1 gives
			// plus-DM 2 and minus-DM 0, and equal moves give 0 to both.
			pdm[i] = sma(ref(pdm, 1, i), pdmDelta[i] > 0 && pdmDelta[i] > mdmDelta[i] ? pdmDelta[i] : 0, indexes[0], 1);
			mdm[i] = sma(ref(mdm, 1, i), mdmDelta[i] > 0 && mdmDelta[i] > pdmDelta[i] ? mdmDelta[i] : 0, indexes[0], 1);
		}
		
		// 计算PDI、MDI
		double[] pdi0 = new double[itemCount];
		double[] mdi0 = new double[itemCount];
		
		Cache cPdi = pdi.prepareCache();
		Cache cMdi = mdi.prepareCache();
		
		for(int i = 1; i < itemCount; i++) {
			
			// A zero TR would divide by zero, so the previous bar's value is carried forward,
			// which is 0 at bar 1. Because the loop starts at 1, PDI and MDI are first plotted at
			// offset + 1.
			if(tr[i] != 0) {
				pdi0[i] = pdm[i] * 100 / tr[i];
				mdi0[i] = mdm[i] * 100 / tr[i];
			}else {
				pdi0[i] = pdi0[i - 1];
				mdi0[i] = mdi0[i - 1];
			}
			
			cPdi.put(offset + i, pdi0[i]);
			cMdi.put(offset + i, mdi0[i]);
		}
		
		// 计算ADX
		double[] adx0 = new double[itemCount];
		Cache cAdx = adx.prepareCache();
		for(int i = 1; i < itemCount; i++) {
			
			// DX is the gap between the two lines as a percent of their sum: PDI 30 and MDI 10
			// give 20 / 40 * 100 = 50. sma then smooths it into ADX, and a zero sum repeats the
			// previous ADX.
			double sum = mdi0[i] + pdi0[i];
			if(sum != 0) {
				adx0[i] = sma(ref(adx0, 1, i), abs((mdi0[i] - pdi0[i]) / sum) * 100, indexes[0], 1);
			}else {
				adx0[i] = adx0[i - 1];
			}
			
			cAdx.put(offset + i, adx0[i]);
		}
		
		// 计算ADXR
		Cache cAdxr = adxr.prepareCache();
		// ADXR averages each ADX with the one M bars earlier, the same pairing refreshData makes
		// with index - M. Starting at M + 2 keeps that earlier bar past the unset ADX at bar 0.
		for(int i = indexes[1] + 2; i < itemCount; i++) {
			cAdxr.put(offset + i, (adx0[i] + ref(adx0, indexes[1], i)) / 2);
		}

		cPdi.commit();
		cMdi.commit();
		cAdx.commit();
		cAdxr.commit();
		
		// 缓存最后两个TR和DM
		mTemp.clear();
		// The last two bars are stored because refreshData reads index - 1. That holds both when
		// the last bar is recomputed and when a new bar is appended. With a single bar only that
		// bar is stored.
		mTemp.put(itemCount + offset - 1, new DataTemp(tr[tr.length - 1], pdm[tr.length - 1], mdm[tr.length - 1]));
		if(itemCount > 1) {
			mTemp.put(itemCount + offset - 2, new DataTemp(tr[tr.length - 2], pdm[tr.length - 2], mdm[tr.length - 2]));
		}
	}

	/**
	 * 缓存信息
	 *
	 */
	private class DataTemp {
		/**
		 * Smoothed TR, plus-DM and minus-DM of one bar: the previous values that sma needs when
		 * refreshData computes the next bar.
		 */
		double tr;
		double dmp;
		double dmm;
		public DataTemp(double tr, double dmp, double dmm) {
			super();
			this.tr = tr;
			this.dmp = dmp;
			this.dmm = dmm;
		}
		
	}
	
	@Override
	public void refreshData(int offset) {
		
		XYSeries pdi = mDataset.getSeriesAt(0);
		XYSeries mdi = mDataset.getSeriesAt(1);
		XYSeries adx = mDataset.getSeriesAt(2);
		XYSeries adxr = mDataset.getSeriesAt(3);
		
		// 0: N, 1: M
		int[] indexes = IndicatorSettings.parseSettings(mSetting);
		
		int itemCount = mKLineSeries.getItemCount();
		int index = itemCount + offset - 1;
		
		// initData plots ADXR only from bar M + 2, so with fewer than M + 3 bars everything is
		// rebuilt instead. For example, M = 6 needs 9 bars before the incremental path runs.
		if(itemCount < indexes[1] + 3) {
			initData(offset);
		}else {
			
			double[] h = new double[2];
			double[] l = new double[2];
			double[] c = new double[2];
			
			double tr;
			
			double pdmDelta;
			double mdmDelta;
			
			double pdm;
			double mdm;
			
			// Fills the arrays in reverse, so slot 1 is the newest bar and slot 0 is the bar
			// before it.
			for(int i = 0; i < 2; i++) {
				KLine k = mKLineSeries.getKLineByX(index - i);
				h[1 - i] = k.getHighestPrice();
				l[1 - i] = k.getLowestPrice();
				c[1 - i] = k.getEndPrice();
			}
			
			// State of the previous bar, saved by initData or by an earlier refresh. The same
			// entry serves whether index is a new bar or the last bar being recomputed.
			DataTemp temp = mTemp.get(index - 1);
			// 计算TR
			double max = max(h[1] - l[1], abs(h[1] - c[0]));
			max = max(max, abs(l[1] - c[0]));
			tr = sma(temp.tr, max, indexes[0], 1);
			
			// 计算PDM、MDM
			pdmDelta = h[1] - h[0];
			mdmDelta = l[0] - l[1];
			
			pdm = sma(temp.dmp, pdmDelta > 0 && pdmDelta > mdmDelta ? pdmDelta : 0, indexes[0], 1);
			mdm = sma(temp.dmm, mdmDelta > 0 && mdmDelta > pdmDelta ? mdmDelta : 0, indexes[0], 1);
			
			// 计算PDI、MDI
			pdi.add(index, tr != 0 ? pdm * 100 / tr : pdi.getYByX(index - 1));
			mdi.add(index, tr != 0 ? mdm * 100 / tr : mdi.getYByX(index - 1));
			
			// 计算ADX
			double mdiy = mdi.getYByX(index);
			double pdiy = pdi.getYByX(index);
			// ADX is smoothed from the previously plotted ADX, so the series must already hold
			// index - 1.
			double y = adx.getYByX(index - 1);
			
			double sum = mdiy + pdiy;
			adx.add(index, sum != 0 ? sma(y, abs((mdiy - pdiy) / sum) * 100, indexes[0], 1) : y);
			
			// 计算ADXR
			adxr.add(index, (adx.getYByX(index) + adx.getYByX(index - indexes[1])) / 2);
			
			// Saved so the next bar's refresh can read it as index - 1.
			mTemp.put(index, new DataTemp(tr, pdm, mdm));
		}
	}
	
	@Override
	protected void addSeries(XYMultipleSeriesDataset dataset) {
		XYSeries pdi = new XYSeries("PDI");
		XYSeries mdi = new XYSeries("MDI");
		XYSeries adx = new XYSeries("ADX");
		XYSeries adxr = new XYSeries("ADXR");
		
		dataset.addSeries(pdi);
		dataset.addSeries(mdi);
		dataset.addSeries(adx);
		dataset.addSeries(adxr);
	}

	@Override
	protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer,
			Resources resources, float defaultLineWidth) {
		XYSeriesRenderer pdi = new XYSeriesRenderer();
		XYSeriesRenderer mdi = new XYSeriesRenderer();
		XYSeriesRenderer adx = new XYSeriesRenderer();
		XYSeriesRenderer adxr = new XYSeriesRenderer();
		
		pdi.setColor(resources.getColor(R.color.averager_series));
		mdi.setColor(resources.getColor(R.color.ma4_kLine_series));
		adx.setColor(resources.getColor(R.color.indicator_color_darkgreen1));
		adxr.setColor(resources.getColor(R.color.indicator_color_darkblue));
		
		pdi.setDisplayBoundingPoints(false);
		mdi.setDisplayBoundingPoints(false);
		adx.setDisplayBoundingPoints(false);
		adxr.setDisplayBoundingPoints(false);
		
		pdi.setLineWidth((float)(defaultLineWidth / 1.5));
		mdi.setLineWidth((float)(defaultLineWidth / 1.5));
		adx.setLineWidth((float)(defaultLineWidth / 1.5));
		adxr.setLineWidth((float)(defaultLineWidth / 1.5));
		
		renderer.addSeriesRenderer(pdi);
		renderer.addSeriesRenderer(mdi);
		renderer.addSeriesRenderer(adx);
		renderer.addSeriesRenderer(adxr);
	}
}
