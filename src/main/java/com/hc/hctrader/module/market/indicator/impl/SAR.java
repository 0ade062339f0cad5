/*
 * Computes a stop-and-reverse indicator drawn over a copy of the candles. Series 0 holds cloned
 * candles for the SARKLineChart type. Series 1 gets the stop points computed during up trends and
 * series 2 those computed during down trends. initData walks every bar and carries the
 * acceleration factor, the extreme point, the previous stop, the trend direction and the running
 * high/low. It snapshots that state for the last two bars in mDataTemp. refreshData resumes from
 * the snapshot at idx-1 to add one bar. settings[0] is the look-back for a new extreme on
 * reversal, settings[1] is the factor step and settings[2] is the cap, both in hundredths.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.hc.hctrader.module.market.indicator.IndicatorTables;
import com.hc.hctrader.util.IndicatorSettings;
import com.lk.a.a.market.KLine;
import com.lk.jgjtrader.R;

import java.util.Map;
import java.util.TreeMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.model.XYSeries.Cache;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * 停损点转向指标
 * */
public class SAR extends BaseIndicator {
	private int[] settings;
	/**
	 * State after one bar, enough to compute the next: factor, extreme carried forward, this bar's
	 * stop, whether the next bar opens a trend, direction for the next bar, and running low/high.
	 */
	private class SARTemp{
		double af;
		double ep;
		double sar;
		boolean newStart;
		boolean up;
		double minNPrice;
		double maxNPrice;
		
		public SARTemp(double af, double ep, double sar, boolean newStart,
				boolean up, double minNPrice, double maxNPrice) {
			super();
			this.af = af;
			this.ep = ep;
			this.sar = sar;
			this.newStart = newStart;
			this.up = up;
			this.minNPrice = minNPrice;
			this.maxNPrice = maxNPrice;
		}
	}
	/**
	 * Keyed by chart x index; only the last bars are kept, which is all refreshData reads.
	 */
	private SparseArray<SARTemp> mDataTemp = new SparseArray<SAR.SARTemp>();
	public SAR(KLineSeries series,XYMultipleSeriesRenderer renderer,XYMultipleSeriesDataset dataset, Resources res){
		super(series,renderer,dataset,res,"SAR");
	}
	
	@Override
	public GraphicalView getView(Context context) {
		GraphicalView gv = ChartFactory.getCombinedXYChartView(context, 
				mDataset, mRenderer, 
				new String[] { "org.achartengine.chart.SARKLineChart","Scatter", "Scatter" } );
		return gv;
	}
	
	@Override
	public void initData(int startIdx) {
		// Settings are parsed here, so refreshData needs an earlier initData.
		settings = IndicatorSettings.parseSettings(mSetting);
		KLineSeries kline = (KLineSeries)mDataset.getSeriesAt(0);
		XYSeries up = mDataset.getSeriesAt(1);
		XYSeries down = mDataset.getSeriesAt(2);
		kline.clear();
		up.clear();
		down.clear();
		mDataTemp.clear();
		int count = mKLineSeries.getItemCount();
		if(count >= 1){
			Cache upCache = up.prepareCache();
			Cache downCache = down.prepareCache();
			// The TreeMap orders the cloned candles by x before they are added to the drawn
			// series.
			Map<Double,KLine> ks = new TreeMap<Double, KLine>();
			try {
				for(int i = 0 ; i<mKLineSeries.getItemCount(); i++){
					KLine k = mKLineSeries.getKLineByX(startIdx+i);
					ks.put((double) (startIdx+i), (KLine)k.clone());
				}
			} catch (CloneNotSupportedException e) {
			}
			kline.addAllKline(ks);
			
			// The first bar only seeds the state: trend assumed up, ep and sar both its low; no
			// stop is plotted for bar 0.
			KLine kl = mKLineSeries.getKLineByX(startIdx);
			boolean isUp = true;
			boolean newStart = true;
			// ep carries the extreme point into each bar, sar the previous bar's stop point
			double ep = kl.getLowestPrice();
			double lastMaxNPrice = 0;
			double lastMinNPrice = 0;
			double af = 0.02D;
			double sar = ep;
			for(int i=1; i<count;i++){
				// The series is picked before this bar's reversal test, so each point is coloured
				// by the trend it was computed for.
				Cache tmp = isUp?upCache:downCache ;
				kl = mKLineSeries.getKLineByX(startIdx+i);
				double maxN = kl.getHighestPrice(), minN = kl.getLowestPrice();
				double point;
				double trendEp;
				// The first bar of a trend plots the extreme handed over at reversal and resets
				// the running high/low to this bar.
				if(newStart){
					newStart = false;
					lastMaxNPrice = maxN;
					trendEp = isUp ? maxN : minN ;
					lastMinNPrice = minN;
					point = ep;
				}else{
					// sar + af * (ep - sar) with ep from before this bar's update; e.g. sar 10, ep
					// 12, af 0.02 gives 10.04.
					point = (ep - sar) * af + sar;
					if(isUp){
						ep = ep>maxN?ep:maxN;
					}else{
						ep = ep<minN?ep:minN;
					}
					// The factor grows by settings[1]/100 only when the bar makes both a new high
					// and a new low in the trend's direction, capped at settings[2]/100; with 2
					// and 20 it goes 0.02, 0.04 and so on up to 0.20.
					if ((isUp && maxN >= lastMaxNPrice && minN >= lastMinNPrice) 
							|| (!isUp && maxN <= lastMaxNPrice && minN <= lastMinNPrice)) {
						af = Math.min(1.0D * settings[1] / 100D + af,1.0D * settings[2]/100D);
					}
					lastMaxNPrice = isUp ? Math.max(maxN, lastMaxNPrice) : Math.min(maxN, lastMaxNPrice);
					lastMinNPrice = isUp ? Math.max(minN, lastMinNPrice) : Math.min(minN, lastMinNPrice);
					trendEp = ep;
				}
				
				tmp.put(i+startIdx, point);
				double nextEp;
				// Reversal happens when the stop reaches into this bar's range, below the high in
				// a down trend or above the low in an up trend.
				if((isUp && point >= minN) || (!isUp && point <= maxN)){
					// on reversal the extreme of the last settings[0] bars starts the new trend
					nextEp = isUp ? maxN : minN;
					// Scans this bar and up to settings[0]-1 earlier bars, stopping at a missing
					// bar; the extreme found becomes the first stop of the new trend.
					for (int x = 0; x < settings[0]; x++) {
						kl = mKLineSeries.getKLineByX(startIdx + i - x);
						if(kl == null)
							break;
						if (isUp && nextEp < kl.getHighestPrice()) {
							nextEp = kl.getHighestPrice();
						} else if (!isUp && nextEp > kl.getLowestPrice()) {
							nextEp = kl.getLowestPrice();
						}
					}
					// On reversal the factor restarts at 0.02 whatever settings[1] is.
					af = 0.02D;
					newStart = true;
					isUp = !isUp;
				}else{
					nextEp = trendEp;
				}
				// Only the last two bars are snapshotted.
				if(i >= count-2){
					mDataTemp.put(i+startIdx, new SARTemp(af, nextEp, point, newStart, isUp, lastMinNPrice, lastMaxNPrice));		
				}
				sar = point;
				ep = nextEp;
			}
			upCache.commit();
			downCache.commit();
		}
	}

	@Override
	public void refreshData(int startIdx) {
		KLineSeries kline = (KLineSeries)mDataset.getSeriesAt(0);
		XYSeries up = mDataset.getSeriesAt(1);
		XYSeries downSeries = mDataset.getSeriesAt(2);
		int count = mKLineSeries.getItemCount();
		// With fewer than settings[0]+2 bars everything is rebuilt instead.
		if(count < settings[0]+2){
			initData(startIdx);
		}else{
			int idx = startIdx+count-1;
			KLine kl = mKLineSeries.getKLineByX(idx);
			try {
				kline.add(idx, (KLine)kl.clone());
			} catch (CloneNotSupportedException e) {
			}
			// Snapshot of the bar before idx; the steps below repeat one pass of initData's loop.
			SARTemp t = mDataTemp.get(idx-1);
			double maxN = kl.getHighestPrice(), minN = kl.getLowestPrice();
			double sar = t.sar,ep = t.ep, af = t.af,
					lastMinNPrice = t.minNPrice, lastMaxNPrice = t.maxNPrice;
			boolean isUp = t.up;
			boolean newStart = t.newStart;
			double point;
			double trendEp;
			if(newStart){
				newStart = false;
				lastMaxNPrice = maxN;
				trendEp = isUp ? maxN : minN ;
				lastMinNPrice = minN;
				point = ep;
			}else{
				point = sar + (ep - sar) * af;
				if(isUp){
					ep = ep>maxN?ep:maxN;
				}else{
					ep = ep<minN?ep:minN;
				}
				if ((isUp && maxN >= lastMaxNPrice && minN >= lastMinNPrice) 
						|| (!isUp && maxN <= lastMaxNPrice && minN <= lastMinNPrice)) {
					af = Math.min(1.0D * settings[1] / 100D + af, 1.0D * settings[2]/100D);
				}
				lastMaxNPrice = isUp ? Math.max(maxN, lastMaxNPrice) : Math.min(maxN, lastMaxNPrice);
				lastMinNPrice = isUp ? Math.max(minN, lastMinNPrice) : Math.min(minN, lastMinNPrice);
				trendEp = ep;
			}
			double nextEp;
			if((isUp && point >= minN) || (!isUp && point <= maxN)){
				nextEp = isUp ? maxN : minN;
				for (int x = 0; x < settings[0]; x++) {
					kl = mKLineSeries.getKLineByX(idx - x);
					if(kl == null)
						break;
					if (isUp && nextEp < kl.getHighestPrice()) {
						nextEp = kl.getHighestPrice();
					} else if (!isUp && nextEp > kl.getLowestPrice()) {
						nextEp = kl.getLowestPrice();
					}
				}
				af = 0.02D;
				newStart = true;
				isUp = !isUp;
			}else{
				nextEp = trendEp;
			}
			// Uses the direction before any reversal, the same choice initData makes.
			if(t.up)
				up.add(idx, point);
			else
				downSeries.add(idx, point);
			// Saved so the next bar can resume from idx.
			mDataTemp.put(idx, new SARTemp(af, nextEp, point, newStart, isUp, lastMinNPrice, lastMaxNPrice));
		}
	}

	
	@Override
	protected void addSeries(XYMultipleSeriesDataset dataset) {
	 	// Series order 0 candles, 1 up stops, 2 down stops must match the renderer order and the
	 	// indices read in initData and refreshData.
	 	KLineSeries kline = new KLineSeries("");
        XYSeries up = new XYSeries("SAR");
        XYSeries down = new XYSeries("SAR");
        dataset.addSeries(kline);
        dataset.addSeries(up);
        dataset.addSeries(down);
	}
	
	@Override
	protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer,
			Resources res, float lineWidth) {
		// Dot size follows the zoom level's bar width from IndicatorTables times half the line
		// width.
		renderer.setPointSize(IndicatorTables.barWidths[AppSettings.getInstance().getKlineZoomLevel()] * lineWidth /2);
		XYSeriesRenderer klineRenderer = new XYSeriesRenderer();
    	XYSeriesRenderer upRenderer = new XYSeriesRenderer();
    	XYSeriesRenderer downRenderer = new XYSeriesRenderer();
    	klineRenderer.setLineWidth(lineWidth);
    	klineRenderer.setColor(res.getColor(R.color.color_kLine_normal));
    	klineRenderer.setPositiveKLineColor(res.getColor(R.color.theme_red));
    	klineRenderer.setNegativeKLineColor(res.getColor(R.color.theme_green));
    	upRenderer.setColor(res.getColor(R.color.theme_red));
    	downRenderer.setColor(res.getColor(R.color.theme_green));
    	klineRenderer.setDisplayBoundingPoints(false);
    	upRenderer.setDisplayBoundingPoints(false);
    	downRenderer.setDisplayBoundingPoints(false);
    	upRenderer.setPointStyle(PointStyle.CIRCLE);
    	downRenderer.setPointStyle(PointStyle.CIRCLE);
    	renderer.addSeriesRenderer(klineRenderer);
    	renderer.addSeriesRenderer(upRenderer);
    	renderer.addSeriesRenderer(downRenderer);
	}
	
}
