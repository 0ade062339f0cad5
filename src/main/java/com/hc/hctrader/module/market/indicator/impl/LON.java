/*
 * Computes the LON indicator from each bar's high, low, close and volume. Each bar's raw LON value
 * is smoothed by two dma passes. The running sum of fast minus slow is drawn both as signed bars
 * and as a line, and an MA of that sum forms the third series. initData builds everything from the
 * bars starting at x left and stores the last two fast and slow values in mTemp. refreshData then
 * recomputes only the newest bar from the stored value of the bar before it, so initData must have
 * run first.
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

public class LON extends BaseIndicator{
	
    /**
     * Fast and slow dma values keyed by absolute bar x. refreshData reads the entry at index - 1
     * and writes one at index, so the latest bar can be recomputed any number of times from the
     * same predecessor.
     */
    private SparseArray<DataTemp> mTemp = new SparseArray<DataTemp>();

	
	public LON(KLineSeries mKLineSeries, XYMultipleSeriesRenderer mRenderer,
			XYMultipleSeriesDataset mDataset, Resources mResources) {
		super(mKLineSeries, mRenderer, mDataset, mResources, "LON");
	}


	@Override
	protected String[] getChartTypes() {
		return new String[] { "MACD", "Line", "Line" };
	}

	@Override
	protected void initData(Cache[] cache, int left, int size, int[] settings) {
		double[] h = this.getKlineProperties(mKLineSeries, PriceField.high, left);
		double[] c = getKlineProperties(mKLineSeries,PriceField.close, left);
		double[] l = this.getKlineProperties(mKLineSeries, PriceField.low, left);
		double[] v = getKlineProperties(mKLineSeries, PriceField.volume, left);
		
		double[] data = new double[size];
		// The loop starts at 1 because each bar needs the previous close. data[0] stays 0, as does
		// any bar where Ra + Rb is zero. Example: previous close 10, high 12, low 9 and close 11
		// give Ra = 12-10+11-9 = 4 and Rb = 10-9+12-11 = 2, so volume 30000 yields
		// (4-2)*30000/6/10000 = 1.0.
		for (int i = 1; i < size; i++) {
			// Ra=IF(H>REF(C,1),H-REF(C,1)+(C-L),C-L)
			// Rb=IF(REF(C,1)>L,REF(C,1)-L+(H-C),H-C)
			double Ra = h[i] > c[i - 1] ? (h[i]-c[i-1]+c[i]-l[i]) : (c[i] - l[i]);
			double Rb = c[i-1] > l[i] ? (c[i-1] - l[i]+h[i]-c[i]) : h[i]-c[i];
			
			//  LON=(Ra - Rb) * V /(Ra + Rb) / 10000
			if(Ra+Rb!=0){
				data[i] = (Ra - Rb) * v[i] / (Ra + Rb) /10000;
			}
			
		}
		//   FL=DMA(LON, 0.10)
		//	 SL=DMA(LON, 0.05)
		double[] fastData =  dma(data, 0.1f);
		// FL uses factor 0.1 and SL uses 0.05. Both are indexed like data, so element i belongs to
		// bar x = i + left.
		double[] slowData =  dma(data, 0.05f);
		
        // 保存最后两根的FL、SL，供增量刷新使用
        mTemp.clear();
        // The keys size + left - 2 and size + left - 1 are the absolute x values of the last two
        // bars, matching the index refreshData works on. With two or fewer bars nothing is stored.
        if(size>2){
            mTemp.put(size + left - 2, new DataTemp(
            		fastData[fastData.length-2],
            		slowData[slowData.length-2]));
            mTemp.put(size + left - 1, new DataTemp(
            		fastData[fastData.length-1],
            		slowData[slowData.length-1]));
        }
		
		// The plotted LON is the cumulative sum of fast minus slow. The same value is written to
		// the bar series (cache[0]) and the line series (cache[1]).
		double sum = 0;
		double[] lon = new double[size];
		for (int i = 0; i < size; i++) {
			sum+=fastData[i]-slowData[i];
			cache[0].put(i+left, sum);
			cache[1].put(i+left, sum);
			lon[i] = sum;
		}
		
		// MA1=MA(LON,M)
		double[] ma1 = ma(lon, settings[0]);
		cache[2].putAll(ma1,left);
	}

	private class DataTemp {
		
		double fast,slow;
		
		public DataTemp(double fast,double slow) {
			this.fast = fast;
			this.slow = slow;
		}
	}
	@Override
	protected void refreshData(XYSeries[] series, int left, int length,
			int index, int[] settings) {
		if (length < settings[0]+2) {
			//数据不足时使用整体刷新
			this.initData(left);
		} else {
			
			//   Ra=IF(H>REF(C,1),H-REF(C,1)+(C-L),C-L)
			//   Rb=IF(REF(C,1)>L,REF(C,1)-L+(H-C),H-C)
			//  LON=(Ra - Rb) * V /(Ra + Rb) / 10000
			double[] close = getKlineProperties(mKLineSeries,PriceField.close, left,2);
			double max = getLastKlineProperty(mKLineSeries, PriceField.high, left);
			double min  = getLastKlineProperty(mKLineSeries,PriceField.low, left);
			double vol = getLastKlineProperty(mKLineSeries,PriceField.volume, left);
			// Same Ra and Rb as initData: close[0] is the previous close and close[1] the latest,
			// while max, min and vol come from the latest bar.
			double Ra = max > close[0] ? (max-close[0]+close[1]-min) : (close[1] - min);
			double Rb = close[0] > min ? (max + (close[0] - min) - close[1]) : max-close[1];

			double lon = 0;
			if(Ra+Rb!=0){
				lon = (Ra - Rb) * vol / (Ra + Rb) /10000;
			}
			
			//   FL=DMA(LON, 0.10)
			//	 SL=DMA(LON, 0.05)
			DataTemp temp = mTemp.get(index - 1);
			
			double fl = dma(temp.fast, lon, 0.1f);
			double sl = dma(temp.slow, lon, 0.05f);
			mTemp.put(index, new DataTemp(fl, sl));
			
			// The running sum is extended from the previous bar's plotted value, so refreshing the
			// same bar repeatedly does not add fl - sl twice.
			lon = series[0].getYByX(index - 1);
			lon += (fl-sl);
			series[0].add(index, lon);
			series[1].add(index,lon);
			
			// MA1=MA(LON,M)
			double[] ma1 = this.getY(series[1], index, settings[0]);
			// MA1 is the plain average of every value getY returns for the settings[0] window
			// ending at index.
			double ma = ma(ma1, 0, ma1.length-1);
			series[2].add(index, ma);
		}

	}

	@Override
	protected void addSeries(XYMultipleSeriesDataset dataset) {
		String[] titles = new String[] {
				"",
				"LON",
				"MA1"
				};

		//添加三条线
		this.addSeries(titles);
	}

	@Override
	protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer,
			Resources resources, float lineWidth) {
		// This renderer belongs to the first, bar-type series and colours positive values red and
		// negative green. addRenderer(2) supplies the two line renderers, which keeps renderer
		// order aligned with getChartTypes and the titles.
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setDisplayBoundingPoints(false);
		r.setPositiveKLineColor(resources
				.getColor(R.color.theme_red));
		r.setNegativeKLineColor(resources
				.getColor(R.color.theme_green));
		r.setLineWidth(lineWidth);
		renderer.addSeriesRenderer(r);

		this.addRenderer(2);
	}

}
