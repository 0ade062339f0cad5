/*
 * Computes each bar's true range and its moving average over setting[0] bars, into the two series
 * named in autoAddGeneralSeriesAndRenderer. initData fills both series from full price arrays.
 * refreshData recomputes only the newest bar from a short run of recent bars.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ATR extends BaseIndicator {

    public ATR(KLineSeries kLineSeries,XYMultipleSeriesRenderer renderer,XYMultipleSeriesDataset dataSet,Resources res) {
        super(kLineSeries,renderer,dataSet,res,"ATR");
    }

    @Override
    protected void initData(XYSeries.Cache[] caches, int maxOffset,int size,
                            int[] setting) {
        double [] high  = getKlineProperties(mKLineSeries,PriceField.high,maxOffset);
        double [] low  = getKlineProperties(mKLineSeries,PriceField.low,maxOffset);
        double [] clos = getKlineProperties(mKLineSeries,PriceField.close,maxOffset);
        double [] tr = new double[size];

        // Index 0 has no previous close, so tr[0] stays 0. Each other value is the largest of high
        // minus low and the distances from the previous close to the high and to the low; for
        // example, previous close 10, high 12 and low 11 give max(1, 2, 1) = 2.
        for(int i = 1 ; i < tr.length ; ++i){
            tr[i] = max(max(high[i] - low[i],abs(clos[i - 1] - high[i])),abs(clos[i - 1] - low[i]));
        }
        double [] atr = ma(tr,setting[0]);
        caches[0].putAll(tr, maxOffset);
        caches[1].putAll(atr, maxOffset);
    }

    @Override
    protected void refreshData(XYSeries[] series, int maxOffset,int size,int index,
                               int[] setting) {
        // Falls back to a full rebuild until there are setting[0] + 2 bars.
        if(size < setting[0] + 2){
            initData(maxOffset);
            return ;
        }

        // One extra bar is read so that each of the newest setting[0] true ranges has a previous
        // close. With setting[0] = 14, s is 15 and the average covers tr[1] to tr[14], skipping
        // the zero at tr[0].
        int s = setting[0] + 1;

        double [] high  = getKlineProperties(mKLineSeries,PriceField.high,maxOffset,s);
        double [] low  = getKlineProperties(mKLineSeries,PriceField.low,maxOffset,s);
        double [] clos = getKlineProperties(mKLineSeries,PriceField.close,maxOffset,s);
        double [] tr = new double[s];

        for(int i = 1 ; i < s ; ++i){
            tr[i] = max(max(high[i] - low[i],abs(clos[i - 1] - high[i])),abs(clos[i - 1] - low[i]));
        }
        double atr = ma(tr,tr.length - setting[0],tr.length - 1);
        series[0].add(index, tr[tr.length - 1]);
        series[1].add(index, atr);




    }

    @Override
    protected String[] autoAddGeneralSeriesAndRenderer() {
        String [] type ={
                "TR",
                "ATR"
        };
        return type;
    }
}
