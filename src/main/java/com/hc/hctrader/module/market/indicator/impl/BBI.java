/*
 * Computes the BBI line as the mean of four moving averages of the closing price, with the four
 * periods taken from the parsed settings, and keeps it in the dataset's only line series. initData
 * rebuilds the whole series from every bar, while refreshData appends just the newest point and
 * falls back to initData when too few bars exist. settings is assigned only in initData, so
 * initData must run before refreshData.
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.hc.hctrader.util.IndicatorSettings;
import com.lk.jgjtrader.R;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class BBI extends BaseIndicator {
  /**
   * The four moving-average periods parsed from mSetting, read again by refreshData without
   * reparsing.
   */
  private int[] settings;

  public BBI(KLineSeries kLineSeries, XYMultipleSeriesRenderer renderer,
      XYMultipleSeriesDataset dataset, Resources resources) {
    super(kLineSeries, renderer, dataset, resources, "BBI");
  }

  @Override
  public void initData(int start) {
    settings = IndicatorSettings.parseSettings(mSetting);
    int kLineNum = mKLineSeries.getItemCount();
    XYSeries series = mDataset.getSeriesAt(0);
    series.clear();
    double[] closePrices = new double[kLineNum];
    for (int i = 0; i < kLineNum; i++) {
      closePrices[i] = mKLineSeries.getKLineByX(i + start).getEndPrice();
    }
    double[] ma1 = ma(closePrices, settings[0]);
    double[] ma2 = ma(closePrices, settings[1]);
    double[] ma3 = ma(closePrices, settings[2]);
    double[] ma4 = ma(closePrices, settings[3]);
    // Every average is defined from index limit - 1 onward; with periods 3, 6, 12 and 24, limit is
    // 24 and the first BBI point sits at x = start + 23.
    int limit =
        Math.max(Math.max(Math.max(settings[0], settings[1]), settings[2]), settings[3]);
    XYSeries.Cache cache = series.prepareCache();
    for (int i = limit - 1; i < ma4.length; i++) {
      double value = (ma1[i] + ma2[i] + ma3[i] + ma4[i]) / 4;
      cache.put(i + start, value);
    }
    cache.commit();
  }

  @Override
  public void refreshData(int start) {
    XYSeries series = mDataset.getSeriesAt(0);
    int kLineNum = mKLineSeries.getItemCount();
    int limit =
        Math.max(Math.max(Math.max(settings[0], settings[1]), settings[2]), settings[3]);
    // Below limit + 2 bars the incremental path is skipped and the whole series is rebuilt.
    if (kLineNum < limit + 2) {
      initData(start);
    } else {
      double[] closePrices = new double[limit];
      // Fills the window oldest-first so index limit - 1 is the newest bar; with 30 bars and limit
      // 24 it reads x = start + 6 through start + 29.
      for (int i = 0; i < limit; i++) {
        closePrices[limit - 1 - i] =
            mKLineSeries.getKLineByX(-1 + kLineNum + start - i).getEndPrice();
      }
      double[] ma1 = ma(closePrices, settings[0]);
      double[] ma2 = ma(closePrices, settings[1]);
      double[] ma3 = ma(closePrices, settings[2]);
      double[] ma4 = ma(closePrices, settings[3]);
      // Only the last element of each average over the window is used, which gives the BBI of the
      // newest bar alone.
      double value =
          (ma1[limit - 1] + ma2[limit - 1] + ma3[limit - 1] + ma4[limit - 1]) / 4;
      series.add(kLineNum + start - 1, value);
    }
  }

  @Override
  protected void addSeries(XYMultipleSeriesDataset dataset) {
    dataset.addSeries(new XYSeries("BBI"));
  }

  @Override
  protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer, Resources resources,
      float lineWidth) {
    XYSeriesRenderer ma = new XYSeriesRenderer();
    ma.setColor(resources.getColor(R.color.ma2_kLine_series));
    ma.setDisplayBoundingPoints(false);
    ma.setLineWidth((float) (lineWidth / 1.5));
    renderer.addSeriesRenderer(ma);
  }

  @Override
  protected String[] getChartTypes() {
    return new String[] { "Line" };
  }
}
