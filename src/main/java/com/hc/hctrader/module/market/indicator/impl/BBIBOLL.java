/*
 * Draws the k-line candles together with a BBI line and two bands set settings[1] standard
 * deviations of BBI above and below it; BBI here uses the fixed periods 3, 6, 12 and 24. initData
 * fills caches 1 to 3 from the close prices, and refreshData appends one point to each line at
 * lastX, rebuilding when too few bars exist. The series order from addSeries must match the
 * renderers and the four entries from getChartTypes.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.lk.jgjtrader.R;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * BBIBOLL指标
 * 
 */
public class BBIBOLL extends BaseIndicator {

  public BBIBOLL(KLineSeries series, XYMultipleSeriesRenderer renderer,
      XYMultipleSeriesDataset dataset, Resources resources) {
    super(series, renderer, dataset, resources, "BBIBOLL");
  }

  // 0 K线
  // 1 BBI
  @Override
  protected void initData(XYSeries.Cache[] caches, int start, int end, int[] settings) {
    double[] data =
        getKlineProperties(mKLineSeries, PriceField.close, start);
    double[] ma3 = ma(data, 3);
    double[] ma6 = ma(data, 6);
    double[] ma12 = ma(data, 12);
    double[] ma24 = ma(data, 24);

    double[] bbi = new double[end];
    for (int i = 0; i < end; i++)
      bbi[i] = (ma3[i] + ma6[i] + ma12[i] + ma24[i]) / 4;
    caches[1].putAll(bbi, start);

    // BBIBOLL
    double[] std = std(bbi, settings[0]);
    // 2 UPR
    // 3 DWN
    for (int i = 0; i < end; i++) {
      // settings[1] is the band width multiplier, while settings[0] is the period passed to std.
      double to = settings[1] * std[i];
      caches[2].put(i + start, bbi[i] + to);
      caches[3].put(i + start, bbi[i] - to);
    }
  }

  @Override
  protected void refreshData(XYSeries[] series, int start, int end, int lastX,
      int[] settings) {
    // The window holds 24 bars for the longest average plus settings[0] - 1 more, so the last
    // settings[0] BBI values each have a full 24-bar average; with settings[0] = 11, max is 34.
    int max = 24 + settings[0] - 1;
    if (end < max + 1) {
      // Falls back to the base class's single-argument initData for a full rebuild.
      initData(start);
    } else {
      double[] data =
          getKlineProperties(mKLineSeries, PriceField.close, start, max);
      double[] ma3 = ma(data, 3);
      double[] ma6 = ma(data, 6);
      double[] ma12 = ma(data, 12);
      double[] ma24 = ma(data, 24);

      // 计算bbi
      double[] bbi = new double[max];
      for (int i = 0; i < max; i++) {
        bbi[i] = (ma3[i] + ma6[i] + ma12[i] + ma24[i]) / 4;
      }
      series[1].add(lastX, bbi[max - 1]);

      // 计算boll
      double STD =
          std(bbi, bbi.length - settings[0], bbi.length - 1);
      double upper = bbi[bbi.length - 1] + settings[1] * STD;
      series[2].add(lastX, upper);
      double lower = bbi[bbi.length - 1] - STD * settings[1];
      series[3].add(lastX, lower);
    }
  }

  @Override
  protected void addSeries(XYMultipleSeriesDataset dataset) {
    // Series 0 is an unnamed k-line series drawn as candles; the helper then adds the three named
    // lines after it.
    dataset.addSeries(new KLineSeries(""));
    addSeries(new String[] { "BBI", "UPR", "DWN" });
  }

  @Override
  protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer, Resources resources,
      float lineWidth) {
    XYSeriesRenderer kline = new XYSeriesRenderer();
    kline.setLineWidth(lineWidth);
    kline.setColor(resources.getColor(R.color.color_kLine_normal));
    kline.setPositiveKLineColor(resources.getColor(R.color.theme_red));
    kline.setNegativeKLineColor(resources.getColor(R.color.theme_green));
    kline.setDisplayBoundingPoints(false);
    renderer.addSeriesRenderer(kline);

    // One line renderer each for BBI, UPR and DWN, following the candle renderer.
    addRenderer(3);
  }

  @Override
  protected String[] getChartTypes() {
    return new String[] { "org.achartengine.chart.SARKLineChart", "Line",
        "Line", "Line" };
  }

}
