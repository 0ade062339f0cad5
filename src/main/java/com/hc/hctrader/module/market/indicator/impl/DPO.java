/*
 * Plots the detrended price oscillator in dataset series 0 and 1. DPO is each close minus the
 * N-bar average close from M bars earlier, and MADPO is the M2-bar average of DPO. originalMa
 * keeps every N-bar average keyed by x, because DPO needs the average from M bars back; initData
 * fills it and refreshData extends it. initData rebuilds both series, while refreshData adds only
 * the newest bar and falls back to initData until there are enough bars for a first MADPO point.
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
import org.achartengine.model.XYSeries.Cache;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class DPO extends BaseIndicator {
	
	/**
	 * N-bar averages of the close, keyed by chart x and looked up M positions back.
	 */
	private SparseArray<Double> originalMa;

	public DPO(KLineSeries kLineSeries, XYMultipleSeriesRenderer renderer, XYMultipleSeriesDataset dataset, Resources resources) {
		super(kLineSeries, renderer, dataset, resources, "DPO");
		originalMa = new SparseArray<Double>();
	}

	@Override
	public GraphicalView getView(Context context) {
		// One line chart per series, matching the two series from addSeries.
		String[] chartType = new String[]{ "Line", "Line" };
		return ChartFactory.getCombinedXYChartView(context, mDataset, mRenderer, chartType);
	}
	
	@Override
	public void initData(int offset) {
		
		// 0: N, 1: M1, 2: M2
		int[] indexes = IndicatorSettings.parseSettings(mSetting);
		
		XYSeries dpo = mDataset.getSeriesAt(0);
		XYSeries madpo = mDataset.getSeriesAt(1);
		
		int itemCount = mKLineSeries.getItemCount();
		
		dpo.clear();
		madpo.clear();
		
		Cache cDpo = dpo.prepareCache();
		Cache cMadpo = madpo.prepareCache();
		
		// Starting at N - 1 guarantees a full N-bar window. With N = 3, M = 2 and M2 = 2, the
		// first average is at bar 2, the first DPO at bar 4 and the first MADPO at bar 5.
		for(int i = indexes[0] - 1; i < itemCount; i++) {
			double avg = 0;
			
			for(int j = 0; j < indexes[0]; j++) {
				KLine k = mKLineSeries.getKLineByX(offset + i - j);
				avg += k.getEndPrice();
			}
			
			avg /= indexes[0];
			originalMa.put(offset + i, avg);
			
			if(i >= indexes[0] - 1 + indexes[1]) {
				// The average M bars back was already stored by an earlier pass of this loop.
				double lastAvg = originalMa.get(offset + i - indexes[1]);
				cDpo.put(offset + i, mKLineSeries.getKLineByX(offset + i).getEndPrice() - lastAvg);
				
				if(i >= indexes[0] - 1 + indexes[1] + indexes[2] - 1) {
					double sum = 0;
					for(int j = 0; j < indexes[2]; j++) {
						// Reads back, through the cache and before commit, DPO values put earlier
						// in this same loop.
						sum += cDpo.get(offset + i - j);
					}
					cMadpo.put(offset + i, sum / indexes[2]);
				}
			}
		}
		
		cDpo.commit();
		cMadpo.commit();
	}

	@Override
	public void refreshData(int offset) {
		
		int[] indexes = IndicatorSettings.parseSettings(mSetting);
		
		XYSeries dpo = mDataset.getSeriesAt(0);
		XYSeries madpo = mDataset.getSeriesAt(1);
		
		int itemCount = mKLineSeries.getItemCount();
		
		// 数据量不足时重新计算全部数据
		if(itemCount - 1 < indexes[0] - 1 + indexes[1] + indexes[2] - 1) {
			initData(offset);
			return;
		}
		
		int index = itemCount + offset - 1;
		
		double avg = 0;
		for(int i = 0; i < indexes[0]; i++) {
			KLine k = mKLineSeries.getKLineByX(index - i);
			avg += k.getEndPrice();
		}
		
		avg /= indexes[0];
		originalMa.put(index, avg);
		
		// Depends on originalMa already holding the average M bars back, left there by initData or
		// an earlier refresh.
		double lastAvg = originalMa.get(index - indexes[1]);
		dpo.add(index, mKLineSeries.getKLineByX(index).getEndPrice() - lastAvg);
		
		double sum = 0;
		for(int i = 0; i < indexes[2]; i++) {
			// Sums the M2 latest DPO values, including the one just added.
			sum += dpo.getYByX(index - i);
		}
		
		madpo.add(index, sum / indexes[2]);
	}
	
	@Override
	protected void addSeries(XYMultipleSeriesDataset dataset) {
		
		XYSeries dpo = new XYSeries("DPO");
		XYSeries madpo = new XYSeries("MADPO");
		
		dataset.addSeries(dpo);
		dataset.addSeries(madpo);
		
	}

	@Override
	protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer,
			Resources resources, float defaultLineWidth) {
		
		XYSeriesRenderer dpo = new XYSeriesRenderer();
		XYSeriesRenderer madpo = new XYSeriesRenderer();
		
		dpo.setColor(resources.getColor(R.color.indicator_color_darkblue));
		madpo.setColor(resources.getColor(R.color.averager_series));
		
		dpo.setDisplayBoundingPoints(false);
		madpo.setDisplayBoundingPoints(false);
		
		dpo.setLineWidth((float) (defaultLineWidth / 1.5));
		madpo.setLineWidth((float) (defaultLineWidth / 1.5));
		
		renderer.addSeriesRenderer(dpo);
		renderer.addSeriesRenderer(madpo);
	}

}
