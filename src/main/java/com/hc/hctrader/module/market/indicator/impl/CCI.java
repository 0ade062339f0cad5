/*
 * Computes the CCI line from each bar's typical price, the mean of close, high and low: the gap
 * between the typical price and its settings[0]-period average, divided by 0.015 times the mean
 * absolute deviation around that average. initData recomputes the whole series, while refreshData
 * computes only the newest bar from a window of settings[0] typical prices. settings is assigned
 * only in initData, which must therefore run before refreshData.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.Context;
import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.hc.hctrader.util.IndicatorSettings;
import com.lk.a.a.market.KLine;
import com.lk.jgjtrader.R;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * CCI指标
 * 
 */
public class CCI extends BaseIndicator {
  private int[] settings;

  public CCI(KLineSeries KLineSeries, XYMultipleSeriesRenderer renderer,
      XYMultipleSeriesDataset dataset, Resources resources) {
    super(KLineSeries, renderer, dataset, resources, "CCI");
  }

  @Override
  public GraphicalView getView(Context context) {
    return ChartFactory.getCombinedXYChartView(context, mDataset, mRenderer,
        new String[] { "Line" });
  }

  @Override
  public void initData(int start) {
    settings = IndicatorSettings.parseSettings(mSetting);
    XYSeries cCISeries = mDataset.getSeriesAt(0);
    int kLineNum = mKLineSeries.getItemCount();
    cCISeries.clear();

    double[] mtd = new double[kLineNum];
    double[] ma_mtd = new double[kLineNum];

    for (int i = 0; i < kLineNum; i++) {
      KLine KLine = mKLineSeries.getKLineByX(i + start);
      mtd[i] =
          (KLine.getEndPrice() + KLine.getHighestPrice() + KLine.getLowestPrice()) / 3;
    }

    // Averages exist only from index settings[0] - 1, so earlier bars get no CCI point.
    for (int i = settings[0] - 1; i < kLineNum; i++) {
      ma_mtd[i] = IndicatorSettings.movingAverage(settings[0], mtd, i);
    }

    XYSeries.Cache cCICache = cCISeries.prepareCache();
    for (int i = settings[0] - 1; i < kLineNum; i++) {
      // With typical prices 10, 11 and 12, period 3 and an average of 11, the mean deviation is
      // 2/3 and CCI is (12 - 11) / (0.015 · 2/3) = 100; a window of equal prices makes this 0/0,
      // which is NaN in double arithmetic.
      cCICache.put(i + start, (mtd[i] - ma_mtd[i]) / (0.015 * AVEDEV(ma_mtd[i], mtd, settings[0], i)));
    }
    cCICache.commit();
  }

  @Override
  public void refreshData(int start) {
    XYSeries cCISeries = mDataset.getSeriesAt(0);
    double cCI = 0;
    int kLineNum = mKLineSeries.getItemCount();
    // Needs more than settings[0] bars to append; otherwise the full series is rebuilt.
    if (kLineNum < settings[0] + 1) {
      initData(start);
    } else {
      int kIndex = kLineNum + start - 1;
      int n = settings[0];
      double[] mtd = new double[n];

      for (int i = 0; i < n; i++) {
        KLine kline = mKLineSeries.getKLineByX(kIndex - i);
        // Filled oldest-first so index n - 1 holds the newest bar, the same index layout initData
        // passes to movingAverage and AVEDEV.
        mtd[n - 1 - i] =
            (kline.getEndPrice() + kline.getHighestPrice() + kline.getLowestPrice()) / 3;
      }
      double ma_m = IndicatorSettings.movingAverage(settings[0], mtd, n - 1);
      cCI = (mtd[n - 1] - ma_m) / (0.015 * AVEDEV(ma_m, mtd, n, n - 1));
      cCISeries.add(kIndex, cCI);
    }
  }

  /**
   * 
   * @param a
   *          avg
   * @param m
   *          数据源
   * @param n
   *          源数据数量
   * @param maxIndex
   *          最后一项的下标
   * @return 返回MD
   */
  private double AVEDEV(double a, double[] m, int n, int maxIndex) {
    // Averages |m[j] - a| over the n entries ending at maxIndex, that is indices maxIndex - n + 1
    // to maxIndex, so maxIndex must be at least n - 1.
    double result = 0.0;
    for (int i = 0; i < n; i++) {
      result += Math.abs((m[maxIndex - i] - a));
    }
    return result / n;
  }

  @Override
  protected void addSeries(XYMultipleSeriesDataset dataset) {
    dataset.addSeries(new XYSeries("CCI"));
  }

  @Override
  protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer, Resources resources,
      float lineWidth) {
    XYSeriesRenderer cCI = new XYSeriesRenderer();
    cCI.setColor(resources.getColor(R.color.ma1_volume_series));
    cCI.setDisplayBoundingPoints(false);
    cCI.setLineWidth((float) (lineWidth / 1.5));
    renderer.addSeriesRenderer(cCI);
  }
}
