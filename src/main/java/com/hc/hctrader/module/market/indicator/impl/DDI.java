/*
 * Computes the DDI directional deviation indicator, its smoothed line ADDI, and AD, the average of
 * ADDI. Each bar's high and low are compared with the previous bar's: the larger absolute move
 * goes to DZ when high+low rose and to DY otherwise. DDI is the N-bar share of DZ minus the share
 * of DY, so it lies between -1 and 1. Settings parsed from mSetting give N, the two SMA parameters
 * for ADDI, and the AD period. initData rebuilds all three series through caches. refreshData
 * recomputes DDI for the newest bar from the last N+1 bars and extends ADDI and AD from the values
 * already plotted.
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
 * 方向标准离差指数（DDI）
 *
 */
public class DDI extends BaseIndicator {

	public DDI(KLineSeries kLineSeries, XYMultipleSeriesRenderer renderer, XYMultipleSeriesDataset dataset, Resources res) {
		super(kLineSeries, renderer, dataset, res, "DDI");
	}

	/**
	 * 创建图表, DDI使用MACD的图形类型, ADDI和AD为线型图
	 *
	 */
	@Override
	public GraphicalView getView(Context context) {
		return ChartFactory.getCombinedXYChartView(context, mDataset, mRenderer,
				new String[]{"MACD", "Line", "Line"});
	}

	/**
	 * 初始化数据, 并绘制DDI
	 *
	 */
	@Override
	public void initData(int begin) {
		int klineNum = mKLineSeries.getItemCount();
		int[] settings = IndicatorSettings.parseSettings(mSetting);
		XYSeries ddiSeries = mDataset.getSeriesAt(0);
		XYSeries addiSeries = mDataset.getSeriesAt(1);
		XYSeries adSeries = mDataset.getSeriesAt(2);
		ddiSeries.clear();
		addiSeries.clear();
		adSeries.clear();
		double[] high = new double [klineNum];
		double[] low = new double[klineNum];
		for (int i = 0; i < klineNum; i++) {
			// Bars are looked up by x value begin+i, the same x used when writing the caches.
			KLine kLine = mKLineSeries.getKLineByX(begin + i);
			high[i] = kLine.getHighestPrice();
			low[i] = kLine.getLowestPrice();
		}
		double[] dz = new double[klineNum];
		double[] dy = new double[klineNum];
		// DZ=IF((HIGH+LOW)<=(REF(HIGH,1)+REF(LOW,1)),0,MAX(ABS(HIGH-REF(HIGH,1)),ABS(LOW-REF(LOW,1))))
		// DY=IF((HIGH+LOW)>(REF(HIGH,1)+REF(LOW,1)),0,MAX(ABS(HIGH-REF(HIGH,1)),ABS(LOW-REF(LOW,1))))
		for (int i = 1; i < klineNum; i++) {
			// Example: previous high 10 and low 8 (sum 18) against current high 11 and low 9 (sum
			// 20) is a rise, giving DZ = max(1, 1) = 1 and DY = 0. An equal sum counts as a fall.
			if (high[i] + low[i] <= high[i - 1] + low[i - 1]) {
				dz[i] = 0;
				dy[i] = max(abs(high[i] - high[i - 1]), abs(low[i] - low[i - 1]));
			} else {
				dy[i] = 0;
				dz[i] = max(abs(high[i] - high[i - 1]), abs(low[i] - low[i - 1]));
			}
		}
		//DDI=SUM(DZ,N)/(SUM(DZ,N)+SUM(DY,N))-SUM(DY,N)/(SUM(DZ,N)+SUM(DY,N))
		double[] ddiZ = new double[klineNum];
		double[] ddiY = new double[klineNum];

		// Starting at N keeps i-N+1 at 1 or above, so index 0, which has no previous bar, is never
		// summed. When both sums are 0, both shares stay 0 and DDI is 0.
		for (int i = settings[0]; i < klineNum; i++) {
			double sumDz = sum(dz, i - settings[0] + 1, i);
			double sumDy = sum(dy, i - settings[0] + 1, i);
			if (!(sumDz + sumDy == 0)) {
				ddiZ[i] = sumDz / (sumDz + sumDy);
				ddiY[i] = sumDy / (sumDz + sumDy);
			}
		}

		double[] m = new double[klineNum];
		double[] addi = new double[klineNum];

		XYSeries.Cache ddiCache = ddiSeries.prepareCache();
		XYSeries.Cache addiCache = addiSeries.prepareCache();
		XYSeries.Cache adCache = adSeries.prepareCache();
		for (int i = settings[0]; i < klineNum; i++) {
			m[i] = ddiZ[i] - ddiY[i];
			ddiCache.put(begin + i, m[i]);
		}
		for (int i = settings[0]; i < klineNum; i++) {
			//ADDI=SMA(DDI,N1,N2)
			addi[i] = sma(addi[i - 1], m[i], settings[1], settings[2]);
			addiCache.put(begin + i, addi[i]);
		}
		// AD starts at N plus its period, so its window i-period+1..i begins at N+1 and covers
		// only filled ADDI values.
		for (int i = settings[0] + settings[3]; i < klineNum; i++) {
			adCache.put(begin + i, ma(addi, i - settings[3] + 1, i));
		}
		ddiCache.commit();
		addiCache.commit();
		adCache.commit();
	}

	/**
	 * 刷新一个数据点, 并更新图表
	 *
	 */
	@Override
	public void refreshData(int begin) {
		int[] settings = IndicatorSettings.parseSettings(mSetting);
		int klineNum = mKLineSeries.getItemCount();
		// The incremental path needs room for a full AD window; for example, N=14 with AD period 6
		// needs 22 bars, and fewer bars rebuild everything.
		if (klineNum < settings[0] + settings[3] + 2) {
			initData(begin);
		} else {
			XYSeries ddiSeries = mDataset.getSeriesAt(0);
			XYSeries addiSeries = mDataset.getSeriesAt(1);
			XYSeries adSeries = mDataset.getSeriesAt(2);

			int num = settings[0] + 1;
			double[] high = new double[num];
			double[] low = new double[num];
			// Fills the N+1 newest bars oldest first: bar klineNum-1-i goes to slot num-1-i, so
			// slot num-1 is the newest. For example, N=3 fetches 4 bars and yields 3 differences.
			for (int i = 0; i < num; i++) {
				KLine kLine = mKLineSeries.getKLineByX(begin + klineNum - 1 - i);
				high[num - 1 - i] = kLine.getHighestPrice();
				low[num - 1- i] = kLine.getLowestPrice();
			}

			double[] dz = new double[num];
			double[] dy = new double[num];
			for (int i = 1; i < num; i++) {
				if (high[i] + low[i] <= high[i - 1] + low[i - 1]) {
					dz[i] = 0;
					dy[i] = max(abs(high[i] - high[i - 1]),
							abs(low[i] - low[i - 1]));
				} else {
					dy[i] = 0;
					dz[i] = max(abs(high[i] - high[i - 1]),
							abs(low[i] - low[i - 1]));
				}
			}
			// Sums start at 1 because slot 0 has no previous bar, giving the same N differences as
			// the initData window.
			double sumDz = sum(dz, 1, dz.length - 1);
			double sumDy = sum(dy, 1, dy.length - 1);
			int index = begin + klineNum - 1;
			double ddi = 0;
			if (sumDz + sumDy != 0) {
				ddi = sumDz / (sumDz + sumDy) - sumDy / (sumDz + sumDy);
			}
			ddiSeries.add(index, ddi);
			// ADDI combines the previously plotted ADDI with the DDI just added, so the DDI add
			// must come first.
			double addi = sma(addiSeries.getYByX(index - 1), ddiSeries.getYByX(index), settings[1], settings[2]);
			addiSeries.add(index, addi);

			double[] test = new double[settings[3]];
			for (int i = 0; i < settings[3]; i++) {
				// Reads the last settings[3] ADDI values by x, starting from the one just added.
				test[i] = addiSeries.getYByX(index - i);
			}
			adSeries.add(index, ma(test, 0, test.length - 1));

		}
	}

	/**
	 * 添加图形关联数据(DDI, ADDI, AD)
	 *
	 */
	@Override
	protected void addSeries(XYMultipleSeriesDataset dataset) {
		XYSeries ddiSeries = new XYSeries("DDI");
		XYSeries addiSeries = new XYSeries("ADDI");
		XYSeries adSeries = new XYSeries("AD");
		dataset.addSeries(ddiSeries);
		dataset.addSeries(addiSeries);
		dataset.addSeries(adSeries);
	}

	/**
	 * 初始化图形的渲染器(DDI柱状图, ADDI, AD)
	 *
	 */
	@Override
	protected void addSeriesRenderer(XYMultipleSeriesRenderer multipleRenderer, Resources res,
										float lineWidth) {
		// The DDI bars are drawn with the MACD chart type, and their width follows the line width.
		// Renderers are added in the same DDI, ADDI, AD order as the series in addSeries.
		multipleRenderer.setBarWidth(lineWidth);
		XYSeriesRenderer ddiRenderer = new XYSeriesRenderer();
		XYSeriesRenderer addiRenderer = new XYSeriesRenderer();
		XYSeriesRenderer adRenderer = new XYSeriesRenderer();
		addiRenderer.setColor(res.getColor(R.color.ma1_volume_series));
		addiRenderer.setDisplayBoundingPoints(false);
		addiRenderer.setLineWidth(lineWidth * 0.6f);
		adRenderer.setColor(res.getColor(R.color.ma2_volume_series));
		adRenderer.setDisplayBoundingPoints(false);
		adRenderer.setLineWidth(lineWidth * 0.6f);
		ddiRenderer.setDisplayBoundingPoints(false);
		ddiRenderer.setPositiveKLineColor(res.getColor(R.color.theme_red));
		ddiRenderer.setNegativeKLineColor(res.getColor(R.color.theme_green));
		ddiRenderer.setLineWidth(lineWidth);
		multipleRenderer.addSeriesRenderer(ddiRenderer);
		multipleRenderer.addSeriesRenderer(addiRenderer);
		multipleRenderer.addSeriesRenderer(adRenderer);
	}
}
