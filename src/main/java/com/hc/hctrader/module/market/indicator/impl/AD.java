/*
 * Builds one running-total line from each bar's high, low, close and volume, shown as the single
 * series named in autoAddGeneralSeriesAndRenderer. initData fills the whole series from price
 * arrays. refreshData recomputes only the newest bar by adding that bar's term to the value stored
 * one index earlier.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class AD extends BaseIndicator {

    public AD(KLineSeries kLineSeries,XYMultipleSeriesRenderer renderer,XYMultipleSeriesDataset dataSet,Resources res) {
        super(kLineSeries,renderer,dataSet,res,null);
    }

    @Override
    protected void initData(XYSeries.Cache[] caches, int maxOffset,int size,
                            int[] setting) {
        // With fewer than two bars, the single-argument initData runs instead of the loop below.
        if(size  < 2){
            initData(maxOffset);
            return ;
        }

        double [] high  = getKlineProperties(mKLineSeries,PriceField.high,maxOffset);

        double [] low  = getKlineProperties(mKLineSeries,PriceField.low,maxOffset);
        double [] clos = getKlineProperties(mKLineSeries,PriceField.close,maxOffset);
        double [] vol  = getKlineProperties(mKLineSeries,PriceField.volume,maxOffset);
        double ad = 0d;
        for(int i = 0 ; i < clos.length ; ++i){
            // A bar whose high equals its low adds nothing, which avoids a zero divisor, but the
            // running total is still plotted at that bar. Example: high 10, low 8, close 9.5 and
            // volume 100 give (1.5 - 0.5) / 2 * 100 = 50.
            if(high[i] != low[i]){
                ad += ( (clos[i] - low[i]) - (high[i] - clos[i]) ) / ( high[i] - low[i] ) * vol[i];
            }
            caches[0].put(i + maxOffset,ad);



        }

    }

    @Override
    protected void refreshData(XYSeries[] series, int maxOffset, int size,
                               int index, int[] setting) {
        double high = getLastKlineProperty(mKLineSeries,PriceField.high,maxOffset);
        double low = getLastKlineProperty(mKLineSeries,PriceField.low,maxOffset);
        double clo = getLastKlineProperty(mKLineSeries,PriceField.close,maxOffset);
        double vol = getLastKlineProperty(mKLineSeries,PriceField.volume,maxOffset);
        // The new point starts from the stored total at index - 1, so calling this again for the
        // same index recomputes the point rather than adding the bar's term twice.
        double lastad = series[0].getYByX(index - 1);
        double ad =0d;
        if(high != low){
            ad = ( (clo - low) - (high - clo) ) / ( high - low ) * vol;
        }
        series[0].add(index,lastad + ad);
    }

    @Override
    protected String[] autoAddGeneralSeriesAndRenderer() {
        String [] type ={
                "AD"
        };
        return type;
    }
}
