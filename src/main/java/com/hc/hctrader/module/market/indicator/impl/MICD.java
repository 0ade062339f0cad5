/*
 * Computes a momentum line from the one-bar close difference. dif is smoothed by sma into mi, and
 * the difference of two moving averages of mi (periods settings[1] and settings[2]) forms micd.
 * micd smoothed over 10 bars forms the second series. initData keeps recent mi values in mTemp, so
 * refreshData can rebuild the averages for the last bar without rereading history.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;
import android.util.SparseArray;

import com.hc.hctrader.module.market.indicator.BaseIndicator;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.model.XYSeries.Cache;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class MICD extends BaseIndicator {

	private SparseArray<Double> mTemp = new SparseArray<Double>();
	
	public MICD(KLineSeries kLineSeries, XYMultipleSeriesRenderer renderer,
			XYMultipleSeriesDataset dataset, Resources resources) {
		super(kLineSeries, renderer, dataset, resources, "MICD");
	}

	@Override
	protected void initData(Cache[] cache, int left, int size, int[] settings) {
		double[] close = this.getKlineProperties(mKLineSeries,
				PriceField.close, left);
		
		double[] dif = new double[size];
		for (int i = 1; i < dif.length; i++) {
			dif[i]  =	close[i] - close[i-1]; 
		}
		// mi=sma(dif,p,1)
		double[] mi = sma(dif, settings[0], 1);
		// 保存最后若干个mi值，供增量刷新使用
		mTemp.clear();
		int index = max(settings[1], settings[2])+2;
		// Keeps the last max(n, m) + 2 mi values, keyed by absolute x. When there are fewer bars
		// than that, the first i is negative and nothing is stored.
		for(int i=mi.length-index; i<mi.length && i>=0; i++){
			mTemp.put(i + left, mi[i]);
		}
		// micdb=MA(mi,n)
		double[] micdb = ma(mi, settings[1]);
		// micdc=MA(mi,m)
		double[] micdc = ma(mi, settings[2]);
		// micd= micdb-micdc
		double[] micd = new double[size];
		for (int i = 1; i < micd.length; i++) {
			// micd at bar i uses averages ending at i - 1. refreshData reproduces this one-bar lag
			// by averaging mi only up to index - 1.
			micd[i] = micdb[i-1] - micdc[i-1]; 
		}
		// mi10=sma(micd,10,1)
		double[] mi10 = sma(micd, 10, 1);
		cache[0].putAll(micd, left);
		cache[1].putAll(mi10, left);
	}

	@Override
	protected void refreshData(XYSeries[] series, int left, int length,
			int index, int[] settings) {
		
		int max = max(settings[1], settings[2]);
		// Rebuilds when there are fewer than max + 3 bars. Otherwise the mi values from index - 1
		// back to index - max are read from mTemp.
		if(length < max+3){
			//refresh all
			this.initData(left);
		}else{
			//mi=sma(dif,p,1)
			double[] close = getKlineProperties(mKLineSeries, PriceField.close, left, 2);
			double dif = close[1] - close[0];
			double mi = sma(mTemp.get(index-1), dif, settings[0], 1);
			mTemp.put(index, mi);
			//micdb=MA(mi,n)
			//micdc=MA(mi,m)
			double[] micds = new double[max];
			// Fills micds oldest first with mi from index - max to index - 1, leaving out the mi
			// just computed. The two averages then take the last settings[1] and settings[2]
			// entries.
			for(int i=0;i<max;i++){
				micds[max-1-i]=mTemp.get(index-i-1);
			}
			double micdb = ma(micds, micds.length-settings[1], micds.length-1);
			double micdc = ma(micds, micds.length-settings[2], micds.length-1);
			
			double micd = micdb-micdc;
			double mi10 = sma(series[1].getYByX(index-1), micd, 10, 1);
			
			series[0].add(index, micd);
			series[1].add(index, mi10);
		}
		
	}

	@Override
	protected String[] autoAddGeneralSeriesAndRenderer() {
		return new String[]{"A","MI"};
	}

}
