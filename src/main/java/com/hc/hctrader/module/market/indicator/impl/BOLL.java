/*
 * Draws a copy of the k-line candles with a middle band, the simple average of the last
 * settings[0] closes, and upper and lower bands settings[1] sample standard deviations away from
 * it. initData clears all four dataset series, clones every bar into the chart's own KLineSeries
 * and fills the bands through caches; refreshData clones the newest bar and appends one point to
 * each band. settings is assigned only in initData, which must therefore run before refreshData.
 * getView pairs the four series with one candle chart and three lines, in the order addSeries
 * creates them.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.Context;
import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.hc.hctrader.util.IndicatorSettings;
import com.lk.a.a.market.KLine;
import com.lk.jgjtrader.R;

import java.util.Map;
import java.util.TreeMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class BOLL extends BaseIndicator {
  /**
   * settings[0] is the averaging period and settings[1] the band width multiplier.
   */
  private int[] settings;
  public BOLL(KLineSeries kLineSeries, XYMultipleSeriesRenderer renderer,
      XYMultipleSeriesDataset dataset, Resources resources) {
    super(kLineSeries, renderer, dataset, resources, "BOLL");
  }

  @Override
  public GraphicalView getView(Context context) {
    return ChartFactory.getCombinedXYChartView(context, mDataset, mRenderer, new String[] {
        "org.achartengine.chart.SARKLineChart", "Line", "Line", "Line" });
  }

  @Override
  public void initData(int start) {
    settings = IndicatorSettings.parseSettings(mSetting);
    int kLineNum = mKLineSeries.getItemCount();
    KLineSeries kLineSeries = (KLineSeries) mDataset.getSeriesAt(0);
    XYSeries bOLLSeries = mDataset.getSeriesAt(1);
    XYSeries uPPERSeries = mDataset.getSeriesAt(2);
    XYSeries lOWERSeries = mDataset.getSeriesAt(3);
    kLineSeries.clear();
    bOLLSeries.clear();
    uPPERSeries.clear();
    lOWERSeries.clear();

    // The TreeMap keeps the copied bars ordered by x, and each bar is cloned so the chart series
    // holds its own objects, not those of mKLineSeries.
    Map<Double, KLine> kLineMap = new TreeMap<Double, KLine>();
    try {
      for (int i = 0; i < mKLineSeries.getItemCount(); i++) {
        KLine kline = mKLineSeries.getKLineByX(i + start);
        kLineMap.put((double) (i + start), (KLine) kline.clone());
      }
    } catch (CloneNotSupportedException e) {
    }
    kLineSeries.addAllKline(kLineMap);

    XYSeries.Cache bOLLCache = bOLLSeries.prepareCache();
    XYSeries.Cache uPPERCache = uPPERSeries.prepareCache();
    XYSeries.Cache lOWERCache = lOWERSeries.prepareCache();

    double[] BOLL = new double[kLineNum];
    for (int i = settings[0] - 1; i < kLineNum; i++) {
      double price = 0;
      for (int j = settings[0] - 1; j >= 0; j--) {
        price += mKLineSeries.getKLineByX(i + start - j).getEndPrice();
      }
      BOLL[i] = price / settings[0];
      bOLLCache.put(i + start, BOLL[i]);
    }

    double[] STD = new double[kLineNum];
    for (int i = settings[0] - 1; i < kLineNum; i++) {
      double sum = 0;
      double squareSum = 0;
      for (int j = 0; j < settings[0]; j++) {
        double price = kLineSeries.getKLineByX(i + start - j).getEndPrice();
        sum += price;
        squareSum += Math.pow(price, 2);
      }
      // Sample standard deviation sqrt((n Σx² - (Σx)²) / (n(n - 1))); for closes 10, 11 and 12
      // with n = 3 the numerator is 3·365 - 33² = 6, giving sqrt(6 / 6) = 1.
      STD[i] = Math.sqrt((squareSum * settings[0] - Math.pow(sum, 2))
          / (settings[0] * (settings[0] - 1)));
    }

    // The bands begin at index 2·(settings[0] - 1), later than the middle line; with a period of
    // 20 the middle line starts at index 19 and the bands at 38.
    for (int i = settings[0] - 1 + settings[0] - 1; i < kLineNum; i++) {
      uPPERCache.put(i + start, BOLL[i] + settings[1] * STD[i]);
      lOWERCache.put(i + start, BOLL[i] - settings[1] * STD[i]);
    }

    bOLLCache.commit();
    uPPERCache.commit();
    lOWERCache.commit();
  }

  @Override
  public void refreshData(int start) {

    KLineSeries kLineSeries = (KLineSeries) mDataset.getSeriesAt(0);
    XYSeries bOLLSeries = mDataset.getSeriesAt(1);
    XYSeries uPPERSeries = mDataset.getSeriesAt(2);
    XYSeries lOWERSeries = mDataset.getSeriesAt(3);
    int kLineNum = mKLineSeries.getItemCount();
    // Below settings[0] + 2 bars the whole chart is rebuilt instead of appended.
    if (kLineNum < settings[0] + 2) {
      initData(start);
    } else {
      int kIndex = kLineNum + start - 1;
      KLine kline = mKLineSeries.getKLineByX(kIndex);
      // The clone must be added first, because the deviation loop below reads its closes from this
      // copied series, newest bar included.
      try {
        kLineSeries.add(kIndex, (KLine) kline.clone());
      } catch (CloneNotSupportedException e) {
      }

      double price = 0;
      for (int i = 0; i < settings[0]; i++) {
        price += mKLineSeries.getKLineByX(kIndex - i).getEndPrice();
      }
      bOLLSeries.add(kIndex, price / settings[0]);

      double squareSum = 0;
      double sum = 0;
      for (int i = settings[0] - 1; i >= 0; i--) {
        price = kLineSeries.getKLineByX(kIndex - i).getEndPrice();
        sum += price;
        squareSum += Math.pow(price, 2);
      }

      double std =
          Math.sqrt((settings[0] * squareSum - Math.pow(sum, 2)) / (settings[0] * (settings[0] - 1)));
      // Reads back the middle value just added at kIndex, so the bands depend on the middle point
      // being added before them.
      double mb = bOLLSeries.getYByX(kIndex);
      double up = settings[1] * std + mb;
      uPPERSeries.add(kIndex, up);
      double dn = mb - std * settings[1];
      lOWERSeries.add(kIndex, dn);
    }
  }

  @Override
  protected void addSeries(XYMultipleSeriesDataset dataset) {
    KLineSeries barSeries = new KLineSeries("");
    XYSeries bOLLSeries = new XYSeries("MD");
    XYSeries uPPERSeries = new XYSeries("UPPER");
    XYSeries lOWERSeries = new XYSeries("LOWER");
    dataset.addSeries(barSeries);
    dataset.addSeries(bOLLSeries);
    dataset.addSeries(uPPERSeries);
    dataset.addSeries(lOWERSeries);
  }

  @Override
  protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer, Resources resources,
      float lineWidth) {
    XYSeriesRenderer kLineRenderer = new XYSeriesRenderer();
    XYSeriesRenderer bOLLRenderer = new XYSeriesRenderer();
    XYSeriesRenderer uPPERRenderer = new XYSeriesRenderer();
    XYSeriesRenderer lOWERRenderer = new XYSeriesRenderer();
    kLineRenderer.setLineWidth(lineWidth);
    kLineRenderer.setColor(resources.getColor(R.color.color_kLine_normal));
    kLineRenderer.setPositiveKLineColor(resources.getColor(R.color.theme_red));
    // Falling candles use the blue theme colour, the same colour as the middle line.
    kLineRenderer.setNegativeKLineColor(resources.getColor(R.color.theme_blue));
    bOLLRenderer.setColor(resources.getColor(R.color.theme_blue));
    uPPERRenderer.setColor(resources.getColor(R.color.theme_red));
    lOWERRenderer.setColor(resources.getColor(R.color.theme_green));
    kLineRenderer.setDisplayBoundingPoints(false);
    bOLLRenderer.setDisplayBoundingPoints(false);
    uPPERRenderer.setDisplayBoundingPoints(false);
    lOWERRenderer.setDisplayBoundingPoints(false);
    bOLLRenderer.setLineWidth((float) (lineWidth / 1.5));
    uPPERRenderer.setLineWidth((float) (lineWidth / 1.5));
    lOWERRenderer.setLineWidth((float) (lineWidth / 1.5));
    renderer.addSeriesRenderer(kLineRenderer);
    renderer.addSeriesRenderer(bOLLRenderer);
    renderer.addSeriesRenderer(uPPERRenderer);
    renderer.addSeriesRenderer(lOWERRenderer);

  }
}
