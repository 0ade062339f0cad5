/*
 * Computes two ratio lines from each bar's open, high, low and close over a window whose length is
 * the first value parsed from the settings string. initData clears both series, copies the prices
 * into arrays and fills each series through a cache that is committed at the end. refreshData
 * recomputes only the newest bar from the last window of bars, and rebuilds everything when there
 * are too few bars. Series index 0 is AR and index 1 is BR, matching the order in which addSeries
 * and addSeriesRenderer add them.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.hc.hctrader.util.IndicatorSettings;
import com.lk.a.a.market.KLine;
import com.lk.jgjtrader.R;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ARBR extends BaseIndicator {
    public ARBR(KLineSeries kLineSeries, XYMultipleSeriesRenderer renderer, XYMultipleSeriesDataset dataSet, Resources res) {
        super(kLineSeries, renderer, dataSet, res,"ARBR");
    }

    @Override
    public void initData(int maxOffset) {
        int [] set = IndicatorSettings.parseSettings(mSetting);
        XYSeries series_ar = mDataset.getSeriesAt(0);
        XYSeries series_br = mDataset.getSeriesAt(1);

        series_ar.clear();
        series_br.clear();

        int size = mKLineSeries.getItemCount();

        double [] high  = new double[size];
        double [] low  = new double[size];
        double [] open = new double[ size];
        double [] clos = new double[ size];

        // Array index i maps to chart x value i + maxOffset, the same shift used when points are
        // put into the caches.
        for(int i = 0 ; i < size ; ++i){
            KLine kline = mKLineSeries.getKLineByX(i + maxOffset);
            high[i]  = kline.getHighestPrice();
            low[i]  = kline.getLowestPrice();
            open[i] = kline.getStartPrice();
            clos[i] = kline.getEndPrice();
        }

        XYSeries.Cache series_ar_cache = series_ar.prepareCache();

        // AR needs set[0] bars, so its first point is at index set[0] - 1; with set[0] = 26 that
        // is index 25. AR is the sum of high minus open over the window, divided by the sum of
        // open minus low, times 100.
        for(int i = set[0] - 1 ; i < size ; ++i){
            double ar = 0d;

            double hc = 0d;
            double ol = 0d;
            for(int n = 0 ; n < set[0] ; ++n){
                int offset = i - n;
                hc += high[offset] - open[offset];
                ol += open[offset] - low[offset];
            }

            // When the open-minus-low sum is zero, no point is stored and that x is left as a gap.
            if(ol !=0){
                ar = hc / ol * 100d;
                series_ar_cache.put(i + maxOffset,ar);
            }

        }

        XYSeries.Cache series_br_cache = series_br.prepareCache();

        // BR starts one bar later than AR because each term uses the previous bar's close at
        // offset - 1. The upward and downward parts are each clipped at zero before summing.
        for(int i = set[0] ; i < size; ++i){

            double br = 0d;

            double hc = 0d;
            double ol = 0d;
            for(int n = 0 ; n < set[0] ; ++n){
                int offset = i - n;
                hc += Math.max(high[offset] - clos[offset - 1],0);
                ol += Math.max(clos[offset - 1] - low[offset],0);
            }

            if(ol !=0){
                br = hc / ol * 100d;
                series_br_cache.put(i + maxOffset,br);
            }

        }

        series_ar_cache.commit();
        series_br_cache.commit();

    }

    @Override
    public void refreshData(int maxOffset) {
        int [] set = IndicatorSettings.parseSettings(mSetting);

        // A full rebuild runs until there is at least one bar before the window to supply the
        // first previous close.
        if (mKLineSeries.getItemCount()<set[0] + 1) {
            initData(maxOffset);
            return;
        }


        XYSeries series_ar = mDataset.getSeriesAt(0);
        XYSeries series_br = mDataset.getSeriesAt(1);

        int size = mKLineSeries.getItemCount();

        // Starts as the bar just before the window and then trails the loop by one bar, so each BR
        // term compares a bar with the close before it.
        KLine kLine_N = mKLineSeries.getKLineByX(size + maxOffset - 1 - set[0]);

        double ar = 0d;
        double br = 0d;

        double hc = 0d;
        double ol = 0d;
        double hl = 0d;
        double lh = 0d;
        // Walks the window from oldest to newest as i counts down. With set[0] = 26 and size 100,
        // the bars read are x values 74 to 99 plus maxOffset, and kLine_N starts at 73 plus
        // maxOffset.
        for(int i = set[0] - 1 ; i >= 0 ; --i){
            KLine kLine = mKLineSeries.getKLineByX(size + maxOffset  - 1 - i);
            hc += kLine.getHighestPrice() - kLine.getStartPrice();
            ol += kLine.getStartPrice() - kLine.getLowestPrice();
            hl += Math.max(kLine.getHighestPrice() - kLine_N.getEndPrice(),0);
            lh += Math.max(kLine_N.getEndPrice() - kLine.getLowestPrice(),0);

            kLine_N = kLine;
        }

        if(ol !=0){
            ar = hc / ol * 100d;
            series_ar.add(size  + maxOffset - 1 ,ar);
        }

        if(lh !=0){
            br = hl / lh * 100d;
            series_br.add(size  + maxOffset - 1 ,br);
        }

    }

    @Override
    protected void addSeries(XYMultipleSeriesDataset mDataSet) {
        XYSeries series_ar = new XYSeries("AR");
        XYSeries series_br = new XYSeries("BR");
        mDataSet.addSeries(series_ar);
        mDataSet.addSeries(series_br);
    }

    @Override
    protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer,
                                     Resources res, float mBarChartWidth) {
        XYSeriesRenderer renderer_ar = new XYSeriesRenderer();
        XYSeriesRenderer renderer_br = new XYSeriesRenderer();
        renderer_ar.setColor(res.getColor(R.color.text));
        renderer_br.setColor(res.getColor(R.color.line_orange));

        renderer_ar.setDisplayBoundingPoints(false);//不展示起始点
        renderer_br.setDisplayBoundingPoints(false);//不展示起始点
        // Line width is the bar width divided by 1.5, so a bar width of 6 gives 4.
        renderer_ar.setLineWidth((float)(mBarChartWidth / 1.5));
        renderer_br.setLineWidth((float)(mBarChartWidth / 1.5));
        renderer.addSeriesRenderer(renderer_ar);
        renderer.addSeriesRenderer(renderer_br);
    }

    @Override
    protected String[] getChartTypes() {
        String [] type ={
                "Line",
                "Line"
        };
        return type;
    }
}
