/*
 * Computes a line from each bar and the bar before it, plus a moving average of that line. Both
 * window lengths come from a comma-separated settings string: the first value is N and the second
 * is M. initData derives a per-bar term, sums the last N terms into series 0 and averages the last
 * M sums into series 1. It also primes three fields that refreshData relies on: mQueue holds
 * recent terms, mLastStr holds the newest term and length holds the bar count. initData must
 * therefore run before refreshData can update incrementally.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.hc.hctrader.util.RingBuffer;
import com.lk.a.a.market.KLine;
import com.lk.jgjtrader.R;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ASI extends BaseIndicator {
    /**
     * Holds recent per-bar terms, sized N; refreshData reads its first entry as the term leaving
     * the N-bar window.
     */
    private RingBuffer<Double> mQueue;
    private int length;
    private double mLastStr;
    public ASI(KLineSeries kLineSeries,XYMultipleSeriesRenderer renderer,XYMultipleSeriesDataset dataSet,Resources res) {
        super(kLineSeries,renderer,dataSet,res,"ASI");
    }

    @Override
    public void initData(int maxOffset) {
        XYSeries series_1 = mDataset.getSeriesAt(0);
        XYSeries series_2 = mDataset.getSeriesAt(1);
        series_1.clear();
        series_2.clear();

        int size = mKLineSeries.getItemCount();

        double[] hc = new double[size];
        double[] lc = new double[size];
        double[] hl = new double[size];
        double[] ab = new double[size];
        double[] c = new double[size];
        double[] r = new double[size];
        double[] p = new double[size];
        double[] range = new double[size];
        double[] si = new double[size];
        double[] k = new double[size];
        double[] str = new double[size];
        double[] asi = new double[size];
    /*
   自己上一根KL的收盘价
*/
        KLine kLine_N = mKLineSeries.getKLineByX(maxOffset);

        // Starts at 1 because every term needs the previous bar, so the difference arrays keep 0
        // at index 0.
        for (int i = 1; i < size; ++i) {

            KLine kLine = mKLineSeries.getKLineByX(i + maxOffset);

            hc[i] = Math.abs(kLine.getHighestPrice() - kLine_N.getEndPrice());

            lc[i] = Math.abs(kLine.getLowestPrice() - kLine_N.getEndPrice());

            hl[i] = Math.abs(kLine.getHighestPrice() - kLine_N.getLowestPrice());

            ab[i] = Math.abs(kLine_N.getEndPrice() - kLine_N.getStartPrice());

            c[i] = kLine.getEndPrice() - kLine_N.getEndPrice();

            r[i] = kLine.getEndPrice() - kLine.getStartPrice();

            p[i] = kLine_N.getEndPrice() - kLine_N.getStartPrice();


            kLine_N = kLine;
        }

        String[] m = mSetting.split(",");

        int M = Integer.parseInt(m[1]);
        int N = Integer.parseInt(m[0]);
        mQueue = new RingBuffer<>(N);

        XYSeries.Cache asi_cache = series_1.prepareCache();
        XYSeries.Cache asit_cache = series_2.prepareCache();

        for (int i = 0; i < size; ++i) {

            // The formula is chosen by whichever of the three distances is strictly largest, and
            // ties fall to the last branch. Example: hc 4, lc 2, hl 3 and ab 1 give 4 + 1 + 0.25 =
            // 5.25.
            if (hc[i] > lc[i] && hc[i] > hl[i]) {
                range[i] = hc[i] + lc[i] / 2 + ab[i] / 4;
            } else if (lc[i] > hc[i] && lc[i] > hl[i]) {
                range[i] = lc[i] + hc[i] / 2 + ab[i] / 4;
            } else {
                range[i] = hl[i] + ab[i] / 4;
            }

            si[i] = (c[i] + r[i] / 2 + p[i]);

            k[i] = Math.max(hc[i], lc[i]);

            // A zero divisor repeats the previous bar's term instead of dividing; at index 0 the
            // term stays 0.
            if(range[i] != 0){
                str[i] = 16 * si[i] / range[i] * k[i];
            }else{
                if(i > 0){
                    str[i] = str[i-1];
                }
            }
            mLastStr = str[i];
            // Queues the N terms before the last bar; with size 100 and N 26 these are indexes 73
            // to 98. The last bar's term goes only into mLastStr, since refreshData may recompute
            // that bar.
            if (i > size - N - 2 && i < size - 1) {
                mQueue.add(str[i]);
            }

            // The sum needs N terms, so it begins at index N - 1. The average of M sums therefore
            // begins at index N + M - 2.
            if (i >= N - 1) {

                for (int j = 0; j < N; ++j) {
                    asi[i] += str[i - j];
                }
                asi_cache.put(i + maxOffset, asi[i]);

                if (i >= N + M -2) {
                    double t = 0d;
                    for (int j = 0; j < M; ++j) {
                        t += asi[i - j];
                    }
                    asit_cache.put(i + maxOffset, t / M);

                }
            }
        }
        asi_cache.commit();
        asit_cache.commit();
        length = mKLineSeries.getItemCount();
    }

    @Override
    public void refreshData(int maxOffset) {
        XYSeries series_1 = mDataset.getSeriesAt(0);
        XYSeries series_2 = mDataset.getSeriesAt(1);

        int size = mKLineSeries.getItemCount();

        String[] m = mSetting.split(",");

        int M = Integer.parseInt(m[1]);
        int N = Integer.parseInt(m[0]);

        // Below N + M bars the average lacks enough sums, so everything is rebuilt.
        if(size < N + M ){
            initData(maxOffset);
            return;
        }

        double si = 0d;
        double str = 0d;

        KLine kLine_N = mKLineSeries.getKLineByX(mKLineSeries.getItemCount() + maxOffset - 1);
        KLine kLine_NN = mKLineSeries.getKLineByX(mKLineSeries.getItemCount() + maxOffset - 1 - 1);
        double hc = Math.abs(kLine_N.getHighestPrice() - kLine_NN.getEndPrice());

        double lc = Math.abs(kLine_N.getLowestPrice() - kLine_NN.getEndPrice());

        double hl = Math.abs(kLine_N.getHighestPrice() - kLine_NN.getLowestPrice());

        double ab = Math.abs(kLine_NN.getEndPrice() - kLine_NN.getStartPrice());

        double c = kLine_N.getEndPrice() - kLine_NN.getEndPrice();

        double r = kLine_N.getEndPrice() - kLine_N.getStartPrice();

        double p = kLine_NN.getEndPrice() - kLine_NN.getStartPrice();

        double range;
        if (hc > lc && hc > hl) {
            range = hc + lc / 2 + ab / 4;
        } else if (lc > hc && lc > hl) {
            range = lc + hc / 2 + ab / 4;
        } else {
            range = hl + ab / 4;
        }

        si = (c + r / 2 + p);

        double k = Math.max(hc, lc);

        // A larger bar count means a new bar has opened, so the finished bar's term is pushed into
        // the queue and the count is updated. Repeat calls for the same bar leave the queue
        // unchanged.
        if (length < size) {
            mQueue.add(mLastStr);
            length = size;
        }

        // oldest value in the window, dropped from the running sum
        double oldest = mQueue.get(0);


        if (range != 0) {
            str = 16 * si / range * k;
        }else{
            // A zero divisor reuses the newest queued term, matching the fallback in initData.
            str = mQueue.get(mQueue.size() - 1);
        }
        mLastStr = str;

        double x = series_1.getYByX(size - 1 + maxOffset - 1);

        // Updates the N-bar sum from the previous bar's sum by dropping the oldest queued term and
        // adding the new one, instead of summing N terms again.
        series_1.add(size + maxOffset - 1 , str + (x - oldest));


        si = 0d;


        // Averages the last M sums, including the one just added; si is reused here as the
        // accumulator.
        for(int i = 0 ; i < M ; ++i){
            si += series_1.getYByX(size - 1 - i + maxOffset);
        }

        series_2.add(size + maxOffset - 1, si / M);
    }

    @Override
    protected void addSeries(XYMultipleSeriesDataset mDataSet) {
        XYSeries series_1 = new XYSeries("ASI");
        XYSeries series_2 = new XYSeries("ASIT");
        mDataSet.addSeries(series_1);
        mDataSet.addSeries(series_2);
    }

    @Override
    protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer,
                                     Resources res, float mBarChartWidth) {
        XYSeriesRenderer ma1Renderer = new XYSeriesRenderer();
        ma1Renderer.setColor(res.getColor(R.color.ma1_volume_series));
        ma1Renderer.setDisplayBoundingPoints(false);//不展示起始点
        ma1Renderer.setLineWidth((float)(mBarChartWidth / 1.5));
        renderer.addSeriesRenderer(ma1Renderer);
        XYSeriesRenderer ma2Renderer = new XYSeriesRenderer();
        ma2Renderer.setColor(res.getColor(R.color.ma2_volume_series));
        ma2Renderer.setDisplayBoundingPoints(false);//不展示起始点
        ma2Renderer.setLineWidth((float)(mBarChartWidth / 1.5));
        renderer.addSeriesRenderer(ma2Renderer);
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
