/*
 * Computes three BIAS lines, each the percentage by which a bar's close lies above or below its
 * own simple moving average, with the three periods parsed from the settings. initData walks every
 * bar from the shortest period onward and writes each line through a cache, and refreshData
 * appends the newest bar's value to each line once enough bars exist; both use the same formula.
 * settings is assigned only in initData, so initData must run before refreshData. computeBIAS is a
 * standalone static variant over a plain price array.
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

public class BIAS extends BaseIndicator {
  private int[] settings;

  public BIAS(KLineSeries kLineSeries, XYMultipleSeriesRenderer renderer,
      XYMultipleSeriesDataset dataset, Resources resources) {
    super(kLineSeries, renderer, dataset, resources, "BIAS");
  }

  @Override
  public void initData(int start) {
    XYSeries bIAS1Series = mDataset.getSeriesAt(0);
    XYSeries bIAS2Series = mDataset.getSeriesAt(1);
    XYSeries bIAS3Series = mDataset.getSeriesAt(2);
    int kLineNum = mKLineSeries.getItemCount();
    settings = IndicatorSettings.parseSettings(mSetting);
    // Starts from the smallest period so the shortest line begins as early as possible;
    // calculateBIAS itself skips indices that are too early for the longer periods.
    int i = settings[0];
    i = Math.min(i, settings[1]);
    i = Math.min(i, settings[2]);

    XYSeries.Cache bIAS1Cache = bIAS1Series.prepareCache();
    XYSeries.Cache bIAS2Cache = bIAS2Series.prepareCache();
    XYSeries.Cache bIAS3Cache = bIAS3Series.prepareCache();
    for (i -= 1; i < kLineNum; i++) {
      calculateBIAS(start, settings[0], bIAS1Cache, i);
      calculateBIAS(start, settings[1], bIAS2Cache, i);
      calculateBIAS(start, settings[2], bIAS3Cache, i);
    }
    bIAS1Cache.commit();
    bIAS2Cache.commit();
    bIAS3Cache.commit();
  }

  /**
   * 计算数值
   */
  private void calculateBIAS(int start, int num, XYSeries.Cache cache, int kIndex) {
    if (kIndex >= num - 1) {
      KLine kline = null;
      double priceSum = 0;
      // Sums closes from kIndex - num + 1 up to kIndex; the loop ends with i = 0, so kline is left
      // holding the bar at kIndex itself.
      for (int i = num - 1; i >= 0; i--) {
        kline = mKLineSeries.getKLineByX(start + kIndex - i);
        priceSum += kline.getEndPrice();
      }
      double avg = priceSum / num;
      // For closes 10, 11 and 12 with num 3, the average is 11 and the bias is (12 - 11) / 11 *
      // 100, about 9.09.
      double bias = (kline.getEndPrice() - avg) / avg * 100;
      cache.put(start + kIndex, bias);
    }
  }

  @Override
  public void refreshData(int start) {
    XYSeries bIAS1Series = mDataset.getSeriesAt(0);
    XYSeries bIAS2Series = mDataset.getSeriesAt(1);
    XYSeries bIAS3Series = mDataset.getSeriesAt(2);
    int kLineNum = mKLineSeries.getItemCount();
    int i = settings[0];
    i = Math.max(i, settings[1]);
    i = Math.max(i, settings[2]);
    // Requires more bars than the longest period before appending; otherwise all three lines are
    // recomputed.
    if (kLineNum < i + 1) {
      initData(start);
    } else {
      updataBIAS(bIAS1Series, kLineNum, settings[0], start);
      updataBIAS(bIAS2Series, kLineNum, settings[1], start);
      updataBIAS(bIAS3Series, kLineNum, settings[2], start);
    }
  }

  /**
   * 更新附图线的值
   */
  private void updataBIAS(XYSeries series, int kLineNum, int num, int start) {
    double priceSum = 0;
    KLine kline = null;
    for (int i = num - 1; i >= 0; i--) {
      // Reads the num bars ending at x = kLineNum + start - 1, the newest bar, which is where
      // kline is left after the loop.
      kline = mKLineSeries.getKLineByX(kLineNum - i + start - 1);
      priceSum += kline.getEndPrice();
    }
    double avg = priceSum / num;
    double bias = (kline.getEndPrice() - avg) / avg * 100;
    series.add(kLineNum + start - 1, bias);
  }

  @Override
  protected void addSeries(XYMultipleSeriesDataset dataset) {
    XYSeries bIAS1Series = new XYSeries("BIAS1");
    XYSeries bIAS2Series = new XYSeries("BIAS2");
    XYSeries bIAS3Series = new XYSeries("BIAS3");
    dataset.addSeries(bIAS1Series);
    dataset.addSeries(bIAS2Series);
    dataset.addSeries(bIAS3Series);
  }

  @Override
  protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer, Resources resources,
      float lineWidth) {
    // The three lines share the line width lineWidth / 1.5 and differ only in colour, in the same
    // order as the series.
    XYSeriesRenderer bIAS1Renderer = new XYSeriesRenderer();
    XYSeriesRenderer bIAS2Renderer = new XYSeriesRenderer();
    XYSeriesRenderer bIAS3Renderer = new XYSeriesRenderer();
    bIAS1Renderer.setColor(resources.getColor(R.color.ma1_volume_series));
    bIAS2Renderer.setColor(resources.getColor(R.color.ma2_volume_series));
    bIAS3Renderer.setColor(resources.getColor(R.color.ma3_volume_series));
    bIAS3Renderer.setDisplayBoundingPoints(false);
    bIAS1Renderer.setDisplayBoundingPoints(false);
    bIAS2Renderer.setDisplayBoundingPoints(false);
    bIAS3Renderer.setLineWidth((float) (lineWidth / 1.5));
    bIAS1Renderer.setLineWidth((float) (lineWidth / 1.5));
    bIAS2Renderer.setLineWidth((float) (lineWidth / 1.5));
    renderer.addSeriesRenderer(bIAS1Renderer);
    renderer.addSeriesRenderer(bIAS2Renderer);
    renderer.addSeriesRenderer(bIAS3Renderer);
  }

  @Override
  protected String[] getChartTypes() {
    return new String[] { "Line", "Line", "Line" };
  }

  /**
   * 获取BIAS指标
   * 
   * @param price
   *          指定收盘价，第n项表示第n天(或周期)的收盘价
   * @param N
   *          参数1，表示第一条BIAS曲线的天数
   */
  public static double[] computeBIAS(double[] price, int N) {
    // Entries before index N - 1 stay at the array default of 0.
    double[] bias = new double[price.length];
    for (int i = N - 1; i < bias.length; i++) {
      double MA = ma(price, i - N + 1, i);

      // Unlike calculateBIAS, the result is a fraction that is not multiplied by 100, and a zero
      // average yields 0 instead of a division.
      if (MA != 0)
        bias[i] = (price[i] - MA) / MA;
      else
        bias[i] = 0;
    }

    return bias;
  }

}
