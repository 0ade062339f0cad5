/*
 * Computes a per-bar buy/sell pressure weighted by volume and smooths it with dma at factors 0.1
 * and 0.05. The difference of the two is drawn both with the MACD chart type and as a line, plus a
 * moving average of it over settings[0]. initData fills the caches for every bar and keeps both
 * smoothed values of the last two bars in mTemp. refreshData continues those values from index-1
 * to add one bar.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;
import android.util.SparseArray;

import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.lk.jgjtrader.R;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.model.XYSeries.Cache;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class SHORT extends BaseIndicator {
	/**
	 * The factor 0.1 and factor 0.05 smoothed values of one bar.
	 */
	private class DataTemp{
		double vol_0;
		double vol_1;
		public DataTemp(double vol_0, double vol_1) {
			super();
			this.vol_0 = vol_0;
			this.vol_1 = vol_1;
		}
	}
	
	private SparseArray<DataTemp> mTemp = new SparseArray<SHORT.DataTemp>();
	public SHORT(KLineSeries series,XYMultipleSeriesRenderer renderer,XYMultipleSeriesDataset dataset, Resources res){
		super(series,renderer,dataset,res,"SHORT");
	}

	@Override
	protected String[] getChartTypes() {
		// Order matches addSeries: unnamed MACD-type series, SHORT line, MA1 line.
		return new String[]{"MACD", "Line", "Line"};
	}

	
	@Override
	protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer,
			Resources res, float lineWidth) {
		 XYSeriesRenderer rendererKLine = new XYSeriesRenderer();
	    	rendererKLine.setDisplayBoundingPoints(false);
	    	rendererKLine.setPositiveKLineColor(res.getColor(R.color.theme_red));
	    	rendererKLine.setNegativeKLineColor(res.getColor(R.color.theme_green));
	    	rendererKLine.setLineWidth(lineWidth);
	    	renderer.addSeriesRenderer(rendererKLine);
	    	// The two line series get their renderers from addRenderer(2).
	    	addRenderer(2);
	}
	
	@Override
	protected void addSeries(XYMultipleSeriesDataset dataset) {
		addSeries(new String[]{"","SHORT","MA1"});
	}
	
	@Override
	protected void initData(Cache[] caches, int startIdx, int count,
			int[] settings) {
		// Here closes holds highs, ncs closes and ens lows.
		double[] closes = this.getKlineProperties(mKLineSeries, PriceField.high,
				startIdx);
		double[] ncs = this.getKlineProperties(mKLineSeries, PriceField.close,
				startIdx);
		double[] ens = this.getKlineProperties(mKLineSeries, PriceField.low,
				startIdx);
		double[] vols = this.getKlineProperties(mKLineSeries, PriceField.volume,
				startIdx);
		// vol[0] stays 0 because bar 0 has no previous close.
		double[] vol = new double[count];
		for(int i = 1; i < vol.length; i++){
			// Example: previous close 10, high 12, low 9, close 11, volume 20000 gives buy 2+2=4
			// and sell 1+1=2, so vol = 2*20000/6/10000 ≈ 0.667. A zero range sum gives 0.
			double buy = closes[i]>ncs[i-1]?closes[i]-ncs[i-1]+ncs[i]-ens[i]:ncs[i]-ens[i];
			double sell = ncs[i-1]>ens[i]?ncs[i-1]-ens[i]+closes[i]-ncs[i]:closes[i]-ncs[i];
			vol[i] = ((buy+sell)==0)?0:(buy-sell)*vols[i]/(buy+sell)/10000;
		}
		
		double[] dma1 = dma(vol,0.1f);
		double[] dma2 = dma(vol,0.05f);
		
		mTemp.clear();
		// Both snapshots are kept only when there are more than two bars.
		if(count>2){
			mTemp.put(count+startIdx-2, new DataTemp(dma1[dma1.length-2],dma2[dma2.length-2]));
			mTemp.put(count+startIdx-1, new DataTemp(dma1[dma1.length-1],dma2[dma2.length-1]));
		}
		
		double[] y = new double[vol.length];
		for (int i = 0; i < vol.length; i++) {
			// The same difference feeds both the MACD-type series and the SHORT line.
			y[i] = dma1[i]-dma2[i];
			caches[0].put(i+startIdx, y[i]);
			caches[1].put(i+startIdx, y[i]);
		}
		double[] ma1 = ma(y, settings[0]);
		caches[2].putAll(ma1, startIdx);
	}
	
	@Override
	protected void refreshData(XYSeries[] series, int startIdx, int count,
			int index, int[] settings) {
		// Too few bars for the average: rebuild everything through the other initData overload.
		if(count < settings[0]+2){
			initData(startIdx);
		}else{
			double[] closes = this.getKlineProperties(mKLineSeries, PriceField.close,
					startIdx, 2);
			double np = this.getLastKlineProperty(mKLineSeries, PriceField.high, startIdx);
			double ep = this.getLastKlineProperty(mKLineSeries, PriceField.low, startIdx);
			double vol = this.getLastKlineProperty(mKLineSeries, PriceField.volume, startIdx);
			// Same buy/sell formula as initData, with np as high, ep as low, closes[0] as the
			// previous close and closes[1] as the latest.
			double buy = np>closes[0]?np-closes[0]+closes[1]-ep:closes[1]-ep;
			double sell = closes[0]>ep?closes[0]-ep+np-closes[1]:np-closes[1];
			vol = ((buy+sell)==0)?0:(buy-sell)*vol/(buy+sell)/10000;
			
			// Continues each average from the previous bar's stored value and saves the result
			// under index for the next refresh.
			DataTemp t = mTemp.get(index-1);
			double dma1 = dma(t.vol_0, vol, 0.1f);
			double dma2 = dma(t.vol_1, vol, 0.05f);
			mTemp.put(index, new DataTemp(dma1, dma2));
			
			series[0].add(index, dma1-dma2);
			series[1].add(index, dma1-dma2);
			// MA1 for the new point is ma over the values getY returns from series[1] for
			// settings[0].
			double[] y = this.getY(series[1], index, settings[0]);
			double ma1 = ma(y, 0, y.length-1);
			series[2].add(index, ma1);
		}
	}

}
