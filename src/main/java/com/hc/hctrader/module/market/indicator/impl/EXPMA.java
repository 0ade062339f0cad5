/*
 * Shows the bars again as a candlestick series built from cloned bars, with one exponential moving
 * average per comma-separated setting drawn over them from series 1 onward. initData rebuilds the
 * copied bars and every average. refreshData appends the newest bar's clone and one new point per
 * average, computed from the average already plotted for the bar before. Each average starts from
 * the first close and follows y = (y * (n - 1) + 2 * close) / (n + 1), so a new close weighs 2 /
 * (n + 1).
 */
package com.hc.hctrader.module.market.indicator.impl;

import android.content.Context;
import android.content.res.Resources;

import com.hc.hctrader.module.market.indicator.BaseIndicator;
import com.lk.a.a.market.KLine;
import com.lk.jgjtrader.R;

import java.util.Map;
import java.util.TreeMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.model.XYSeries.Cache;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class EXPMA extends BaseIndicator {
	
	public EXPMA(KLineSeries kLineSeries, XYMultipleSeriesRenderer renderer, XYMultipleSeriesDataset dataset, Resources resources) {
		super(kLineSeries, renderer, dataset, resources, "EXPMA");
	}

	@Override
	public GraphicalView getView(Context context) {
		// The first type draws the copied bars in series 0, and the four lines draw the averages.
		return ChartFactory.getCombinedXYChartView(context, mDataset, mRenderer, new String[] {"IndicatorKLineChart", "Line", "Line", "Line", "Line"});
	}
	
	@Override
	public void initData(int offset) {
		
		KLineSeries s = (KLineSeries) mDataset.getSeriesAt(0);
		s.clear();
		// The TreeMap keeps the copies ordered by x before they are handed to addAllKline.
		Map<Double, KLine> source = new TreeMap<Double, KLine>();
		try {
			for(int i = 0; i < mKLineSeries.getItemCount(); i++) {
				// Clones are stored so that the plotted bars are separate objects from those in
				// mKLineSeries.
				source.put((double)(offset + i), (KLine) mKLineSeries.getKLineByX(offset + i).clone());
			}
		} catch (CloneNotSupportedException e) {
		}
		s.addAllKline(source);
		
		String[] setting = mSetting.split(",");
		
		XYSeries i;
		double y, avg;
		
		// Average j goes to series j + 1, because series 0 holds the bars.
		for(int j = 0; j < setting.length; j++) {
			
			int n = Integer.parseInt(setting[j]);
			// Seeded with the first close, which is not plotted itself: points start at offset +
			// 1.
			y = mKLineSeries.getKLineByX(offset).getEndPrice();
			i = mDataset.getSeriesAt(j + 1);
			i.clear();
			
			Cache c = i.prepareCache();
			
			for(int m = 1; m < mKLineSeries.getItemCount(); m++) {
				// For example, n = 3, previous 10 and close 12 give (20 + 24) / 4 = 11.
				avg = (y * (n - 1) + 2 * mKLineSeries.getKLineByX(offset + m).getEndPrice()) / (n + 1);
				c.put(offset + m, avg);
				y = avg;
			}
			c.commit();
		}
		
	}

	@Override
	public void refreshData(int offset) {
		String[] setting = mSetting.split(",");
		
		// Falls back to a full rebuild while there are fewer bars than the first two settings
		// added together; settings 5,10 would need 15 bars.
		if(mKLineSeries.getItemCount() < Integer.parseInt(setting[0]) + Integer.parseInt(setting[1])) {
			initData(offset);
		}else {
			KLineSeries s = (KLineSeries) mDataset.getSeriesAt(0);
			try {
				// Adds the newest bar's clone at x = itemCount + offset - 1.
				s.add(mKLineSeries.getItemCount() + offset - 1, (KLine) mKLineSeries.getKLineByX(mKLineSeries.getItemCount() + offset - 1).clone());
			} catch (CloneNotSupportedException e) {
			}

			for(int i = 0; i < setting.length; i++) {
				int n = Integer.parseInt(setting[i]);
				XYSeries s1 = mDataset.getSeriesAt(i + 1);
				double y1 = mKLineSeries.getKLineByX(mKLineSeries.getItemCount() + offset - 1).getEndPrice();
				// The previous average is read from the plotted series one x earlier, so it must
				// already exist there.
				double y0 = s1.getYByX(mKLineSeries.getItemCount() + offset - 1 - 1);
				
				double y = (y0 * (n - 1) + 2 * y1) / (n + 1);
				s1.add(mKLineSeries.getItemCount() + offset - 1, y);
			}
		}
		
	}

	@Override
	protected void addSeries(XYMultipleSeriesDataset dataset) {
		XYSeries ma1 = new XYSeries("MA1");
		XYSeries ma2 = new XYSeries("MA2");
		XYSeries ma3 = new XYSeries("MA3");
		XYSeries ma4 = new XYSeries("MA4");
		
		dataset.addSeries(new KLineSeries(""));
		dataset.addSeries(ma1);
		dataset.addSeries(ma2);
		dataset.addSeries(ma3);
		dataset.addSeries(ma4);
	}

	@Override
	protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer, Resources resources, float defaultLineWidth) {
		XYSeriesRenderer kLine = new XYSeriesRenderer();
		XYSeriesRenderer ma1 = new XYSeriesRenderer();
		XYSeriesRenderer ma2 = new XYSeriesRenderer();
		XYSeriesRenderer ma3 = new XYSeriesRenderer();
		XYSeriesRenderer ma4 = new XYSeriesRenderer();
		
		kLine.setLineWidth(defaultLineWidth);
		kLine.setColor(resources.getColor(R.color.color_kLine_normal));
		kLine.setPositiveKLineColor(resources.getColor(R.color.theme_red));
		kLine.setNegativeKLineColor(resources.getColor(R.color.theme_green));
		kLine.setDisplayBoundingPoints(false);
		
		ma1.setColor(resources.getColor(R.color.line_orange));
		ma2.setColor(resources.getColor(R.color.theme_green));
		ma3.setColor(resources.getColor(R.color.theme_blue));
		ma4.setColor(resources.getColor(R.color.text));
		
		ma1.setDisplayBoundingPoints(false);
		ma2.setDisplayBoundingPoints(false);
		ma3.setDisplayBoundingPoints(false);
		ma4.setDisplayBoundingPoints(false);
		
		ma1.setLineWidth((float)(defaultLineWidth / 1.5));
		ma2.setLineWidth((float)(defaultLineWidth / 1.5));
		ma3.setLineWidth((float)(defaultLineWidth / 1.5));
		ma4.setLineWidth((float)(defaultLineWidth / 1.5));
		
		renderer.addSeriesRenderer(kLine);
		renderer.addSeriesRenderer(ma1);
		renderer.addSeriesRenderer(ma2);
		renderer.addSeriesRenderer(ma3);
		renderer.addSeriesRenderer(ma4);
	}

}
