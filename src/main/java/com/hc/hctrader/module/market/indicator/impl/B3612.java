/*
 * Plots two differences of moving averages of the close, short minus medium and medium minus long,
 * using fixed windows of 3, 6 and 12 bars. initData fills both series through caches that are
 * committed at the end. refreshData recomputes only the newest bar from the last 12 closes. Series
 * index 0 is B36 and index 1 is B612, matching the order in which addSeries adds them.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.lk.a.a.market.KLine;
import com.lk.jgjtrader.R;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class B3612  extends BaseIndicator {
    private static final int m1 = 3;
    private static final int m2 = 6;
    private static final int m3 = 12;
    public B3612(KLineSeries kLineSeries,XYMultipleSeriesRenderer renderer,XYMultipleSeriesDataset dataSet,Resources res) {
        super(kLineSeries, renderer,dataSet, res, null);
    }

    @Override
    public void initData(int maxOffset) {
        XYSeries series_b36 = mDataset.getSeriesAt(0);
        XYSeries series_b612 = mDataset.getSeriesAt(1);

        series_b36.clear();
        series_b612.clear();

        int size = mKLineSeries.getItemCount();

        double[] cs = new double[size];

        for (int j = 0; j < size; ++j) {
            KLine kLine = mKLineSeries.getKLineByX(maxOffset + j);
            cs[j] = kLine.getEndPrice();
        }

        XYSeries.Cache c_b36 = series_b36.prepareCache();
        XYSeries.Cache c_b612 = series_b612.prepareCache();


        // B36 needs 6 closes, so it starts at index 5; B612 needs 12 and starts at index 11. Each
        // ma call takes the start and end index of its window, for example i - 2 to i for 3 bars.
        for (int i = m2 - 1; i < cs.length; ++i) {
            double b36 = ma(cs, i - m1 + 1, i) - ma(cs, i - m2 + 1, i);
            c_b36.put(i + maxOffset, b36);
            if(i >= m3 -1) {

                double b612 = ma(cs, i - m2 + 1, i) - ma(cs, i - m3 + 1, i);
                c_b612.put(i + maxOffset, b612);
            }
        }

        c_b36.commit();
        c_b612.commit();
    }

    @Override
    public void refreshData(int maxOffset) {
        XYSeries series_b36 = mDataset.getSeriesAt(0);
        XYSeries series_b612 = mDataset.getSeriesAt(1);

        int size = mKLineSeries.getItemCount();

        // With fewer than 13 bars, a full rebuild runs instead.
        if(size < m3+1){
            initData(maxOffset);
            return;
        }

        int last = size + maxOffset - 1;

        double b36 = 0d;
        double b612 = 0d;
        double[] cs = new double[m3];
        // Fills cs backwards, so cs[11] is the newest close and cs[0] the oldest of the 12.
        for (int i = 0; i < m3; ++i) {

            cs[cs.length - 1 - i] = mKLineSeries.getKLineByX(last - i).getEndPrice();
        }

        // Windows are taken from the end of cs: indexes 9 to 11 for 3 bars, 6 to 11 for 6 bars and
        // 0 to 11 for all 12.
        b36 = ma(cs, m3 - m1, m3 - 1) - ma(cs, m3 - m2, m3 - 1);
        b612 = ma(cs, m3 - m2, m3 - 1) - ma(cs, 0, m3 - 1);

        series_b36.add(last, b36);
        series_b612.add(last, b612);
    }

    @Override
    protected void addSeries(XYMultipleSeriesDataset mDataSet) {
        XYSeries series_b36 = new XYSeries("B36");
        XYSeries series_b612 = new XYSeries("B612");
        mDataSet.addSeries(series_b36);
        mDataSet.addSeries(series_b612);
    }

    @Override
    protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer,
                                     Resources res, float mBarChartWidth) {
        XYSeriesRenderer b36Renderer = new XYSeriesRenderer();
        b36Renderer.setColor(res.getColor(R.color.ma1_volume_series));
        b36Renderer.setDisplayBoundingPoints(false);//不展示起始点
        // Line width is the bar width divided by 1.5, so a bar width of 6 gives 4.
        b36Renderer.setLineWidth((float)(mBarChartWidth / 1.5));
        renderer.addSeriesRenderer(b36Renderer);
        XYSeriesRenderer b612renderer = new XYSeriesRenderer();
        b612renderer.setColor(res.getColor(R.color.ma2_volume_series));
        b612renderer.setDisplayBoundingPoints(false);//不展示起始点
        b612renderer.setLineWidth((float)(mBarChartWidth / 1.5));
        renderer.addSeriesRenderer(b612renderer);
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
