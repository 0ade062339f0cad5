/*
 * Computes three relative-strength lines from closing prices, each with its own period taken from
 * the indicator settings. addSeries parses the settings and creates the three series, so it must
 * run before initData or refreshData use the periods. initData rebuilds every line from the start
 * and saves the smoothed up-move and absolute-move averages of the last two bars in temp.
 * refreshData uses the entry for the previous bar to add the newest bar without recomputing the
 * whole history. When there are too few bars for that, it falls back to initData.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.hc.hctrader.util.IndicatorSettings;
import com.lk.jgjtrader.R;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.model.XYSeries.Cache;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class RSI extends BaseIndicator {
	/**
	 * Per-bar state: the smoothed upward move (…m) and the smoothed absolute move (…a) for each of
	 * the three periods, enough to continue the averages by one bar.
	 */
	private class TempData {
		double rsi1m, rsi2m, rsi3m;
		double rsi1a, rsi2a, rsi3a;
		public TempData(double rsi1m, double rsi2m, double rsi3m,
				double rsi1a, double rsi2a, double rsi3a) {
			super();
			this.rsi1m = rsi1m;
			this.rsi2m = rsi2m;
			this.rsi3m = rsi3m;
			this.rsi1a = rsi1a;
			this.rsi2a = rsi2a;
			this.rsi3a = rsi3a;
		}
	}
	/**
	 * Keyed by chart x index (startIdx plus bar offset); initData leaves only the last two bars,
	 * and each refresh adds the newest one.
	 */
	SparseArray<TempData> temp = new SparseArray<TempData>();
	
	/**
	 * Three periods, filled by addSeries; index i drives series i.
	 */
	private int[] settings ;
	public RSI(KLineSeries series,XYMultipleSeriesRenderer renderer,XYMultipleSeriesDataset dataset, Resources res){
		super(series,renderer,dataset,res,"RSI");
	}
	
	@Override
	public GraphicalView getView(Context context) {
		GraphicalView gv = ChartFactory.getCombinedXYChartView(context, 
				mDataset, mRenderer, 
				new String[] { "Line","Line", "Line" } );
		return gv;
	}
	
	@Override
	public void initData(int startIdx) {
		int count = mKLineSeries.getItemCount();
    	XYSeries rsi1 = mDataset.getSeriesAt(0);
    	XYSeries rsi2 = mDataset.getSeriesAt(1);
    	XYSeries rsi3 = mDataset.getSeriesAt(2);
    	rsi1.clear();
    	rsi2.clear();
    	rsi3.clear();
    	double[] closes = getKlineProperties(mKLineSeries, PriceField.close, startIdx);
    	double[] v1 = initRSI(startIdx, count, rsi1, closes, settings[0]);
    	double[] v2 = initRSI(startIdx, count, rsi2, closes, settings[1]);
    	double[] v3 = initRSI(startIdx, count, rsi3, closes, settings[2]);
    	
    	// The two saved bars are count+startIdx-1 and count+startIdx-2, the keys refreshData later
    	// reads as idx-1.
    	if(count>=2){
    		temp.clear();
    		temp.put(count+startIdx-1, new TempData(v1[0], v2[0], v3[0], v1[1], v2[1], v3[1]));
    		temp.put(count+startIdx-2, new TempData(v1[2], v2[2], v3[2], v1[3], v2[3], v3[3]));
    	}
	}
	
	/**
	 * Bar 0 has no previous close, so both move arrays keep 0 there. Example closes 10, 12, 11
	 * give up-moves 0, 2, 0 and absolute moves 0, 2, 1; after sma(…, setting, 1) each point is 100
	 * * smoothed up / smoothed absolute, the share of movement that was upward.
	 */
	private double[] initRSI(int startIdx,int count, XYSeries series, double[] closes,int setting) {
		double[] result = new double[4];
		double[] rsi1 = new double[closes.length];
		double[] rsi1a = new double[closes.length];
		for (int i = 1; i < closes.length; i++) {
			rsi1[i] = max(closes[i] - closes[i-1], 0);
			rsi1a[i] = abs(closes[i] - closes[i-1]);
		}
		rsi1 = sma(rsi1, setting, 1);
		rsi1a = sma(rsi1a, setting, 1);

		// Points go into the cache and reach the series only at commit after the loop.
		Cache cache = series.prepareCache();
		for(int i = 0 ; i<rsi1a.length; i++){
			cache.put(startIdx+i, rsi1[i]/rsi1a[i]*100);
		}
		cache.commit();
		// Holds the last and second-last smoothed values; with two or fewer closes the result
		// stays all zeros.
		if(rsi1.length>2){
			result[0] = rsi1[rsi1.length-1];
			result[1] = rsi1a[rsi1a.length-1];
			result[2] = rsi1[rsi1.length-2];
			result[3] = rsi1a[rsi1a.length-2];
		}
		return result;
	}
	
	@Override
	public void refreshData(int startIdx) {
		XYSeries rsi1 = mDataset.getSeriesAt(0);
    	XYSeries rsi2 = mDataset.getSeriesAt(1);
    	XYSeries rsi3 = mDataset.getSeriesAt(2);
		int count = mKLineSeries.getItemCount();
		// The incremental path needs at least the largest of the three periods plus 3 bars; below
		// that every line is rebuilt.
		int setting = Math.max(settings[0], settings[1]);
		if(count < Math.max(settings[2],setting)+3){
			initData(startIdx);
		}else{
			// idx is the newest bar's x; it matches the count+startIdx-1 key written by initData.
			int idx = startIdx+count-1;
			double[] closes = getKlineProperties(mKLineSeries, PriceField.close, startIdx, 2);
			double rsi1n = max(closes[1]-closes[0], 0);
			double rsi1na = abs(closes[1]-closes[0]);
			// State after the previous bar, written either by initData or by the last refresh.
			TempData t = temp.get(idx-1);
			double r1 = sma(t.rsi1m, rsi1n, settings[0],1);
			double r1a = sma(t.rsi1a, rsi1na, settings[0],1);
			double r2 = sma(t.rsi2m, rsi1n, settings[1],1);
			double r2a = sma(t.rsi2a, rsi1na, settings[1],1);
			double r3 = sma(t.rsi3m, rsi1n, settings[2],1);
			double r3a = sma(t.rsi3a, rsi1na, settings[2],1);
			// Saved under idx so the next refresh can continue from this bar.
			temp.put(idx, new TempData(r1, r2, r3, r1a, r2a, r3a));
			rsi1.add(idx, r1/r1a*100);
			rsi2.add(idx, r2/r2a*100);
			rsi3.add(idx, r3/r3a*100);
		}
	}
	
	@Override
	protected void addSeries(XYMultipleSeriesDataset dataset) {
		// The parsed periods also name the series, e.g. "RSI6".
		settings = IndicatorSettings.parseSettings(mSetting);
		XYSeries r1 = new XYSeries("RSI"+settings[0]);
        XYSeries r2 = new XYSeries("RSI"+settings[1]);
        XYSeries r3 = new XYSeries("RSI"+settings[2]);
        dataset.addSeries(r1);
        dataset.addSeries(r2);
        dataset.addSeries(r3);
	}
	
	@Override
	protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer,
			Resources res, float lineWidth) {
		 XYSeriesRenderer r1 = new XYSeriesRenderer();
		 XYSeriesRenderer r2 = new XYSeriesRenderer();
		 XYSeriesRenderer r3 = new XYSeriesRenderer();
    	 r1.setColor(res.getColor(R.color.ma1_volume_series));
    	 r2.setColor(res.getColor(R.color.ma2_volume_series));
    	 r3.setColor(res.getColor(R.color.ma3_volume_series));
    	 r1.setDisplayBoundingPoints(false);
    	 r2.setDisplayBoundingPoints(false);
    	 r3.setDisplayBoundingPoints(false);
    	 // Each line is drawn at two thirds of the base width, e.g. 3 becomes 2.
    	 r1.setLineWidth((float) (lineWidth/1.5));
    	 r2.setLineWidth((float) (lineWidth/1.5));
    	 r3.setLineWidth((float) (lineWidth/1.5));
    	 renderer.addSeriesRenderer(r1);
    	 renderer.addSeriesRenderer(r2);
    	 renderer.addSeriesRenderer(r3);
	}
}
