/*
 * Computes a volatility indicator from closing prices: VR is the rolling standard deviation of
 * one-bar log returns scaled by 100, and VRMA is a moving average of VR. initData fills both
 * series caches from the whole history. refreshData appends one point to each live series for the
 * newest bar, and rebuilds everything when there are too few bars. parameters[0] is the deviation
 * window and parameters[1] the averaging window.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * 波动率(JGBDL)
 * 公式: VR: STD(LOG(CLOSE / REF(CLOSE, 1)), VR1) * 100; VRMA: MA(VR, VR2);
 */

public class JGBDL extends BaseIndicator {

    public JGBDL(KLineSeries kLineSeries, XYMultipleSeriesRenderer xyMultipleSeriesRenderer,
                 XYMultipleSeriesDataset xyMultipleSeriesDataset, Resources resources) {
        super(kLineSeries, xyMultipleSeriesRenderer, xyMultipleSeriesDataset, resources, "JGBDL");
    }

    @Override
    protected void initData(XYSeries.Cache[] generalCaches, int seriesIndex, int dataCount, int[] parameters) {
        //取出所有收盘价
        double[] closePrices = getKlineProperties(mKLineSeries, PriceField.close, seriesIndex);
        //计算LOG(CLOSE / REF(CLOSE, 1))
        double[] vrValue = new double[dataCount];
        // Index 0 has no previous close and stays 0. A zero price on either side also leaves the
        // return at 0, instead of producing an infinite or NaN logarithm.
        for (int i = 1; i < vrValue.length; i++) {
            if (closePrices[i - 1] * closePrices[i] != 0) {
                vrValue[i] = (Math.log(closePrices[i] / closePrices[i - 1]));
            }
        }

        //计算标准差STD
        double[] vr = std(vrValue, parameters[0]);
        for (int i = 0; i < vr.length; i++) {
            // The scaling happens in place before ma is called, so VRMA averages the already
            // scaled values.
            vr[i] *= 100;
            //添加vr数据
            generalCaches[0].put(i + seriesIndex, vr[i]);
        }

        //vrMA数据
        double[] vrMA = ma(vr, parameters[1]);
        generalCaches[1].putAll(vrMA, seriesIndex);
    }

    @Override
    protected void refreshData(XYSeries[] generalSeries, int seriesIndex, int lastDataCount, int overflow, int[] parameters) {
        // The threshold is parameters[0] + parameters[1] + 2, for example 32 bars with windows 20
        // and 10; below it the whole indicator is rebuilt.
        if (lastDataCount < parameters[1] + parameters[0] + 2) {//数据不够，重新初始化
            initData(seriesIndex);
        } else {//新增的数据
            //取出数据
            double[] closePrices = getKlineProperties(mKLineSeries, PriceField.close, seriesIndex, parameters[0] + 1);
            //计算LOG(CLOSE / REF(CLOSE, 1))
            double[] vrValue = new double[closePrices.length];
            for (int i = 1; i < vrValue.length; i++) {
                if (closePrices[i - 1] * closePrices[i] != 0) {
                    vrValue[i] = (Math.log(closePrices[i] / closePrices[i - 1]));
                }
            }

            //计算标准差STD
            double vr = std(vrValue, 1, vrValue.length - 1) * 100;
            //添加数据到vr
            generalSeries[0].add(overflow, vr);

            //vrMA数据
            double[] tempMa = getY(generalSeries[0], overflow, parameters[1]);
            double vrMA = ma(tempMa, 0, parameters[1] - 1);
            generalSeries[1].add(overflow, vrMA);
        }
    }

    @Override
    protected String[] autoAddGeneralSeriesAndRenderer() {
        return new String[]{"VR", "VRMA"};
    }
}
