/*
 * Builds the achartengine renderer for a fixed, non-interactive market chart, with automatic axis
 * labels, axes, legend, margins, zoom and pan all turned off. Colours come from app resources,
 * label text size is multiplied by the given scale, and the data range is fixed to 0..1 on X and
 * 0..4 on Y.
 */
package com.hc.hctrader.module.market;

import android.content.res.Resources;
import android.graphics.Color;

import com.lk.jgjtrader.R;

import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartRendererFactory {
	public static XYMultipleSeriesRenderer createRenderer(Resources resources, float scale) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setXLabels(0);
		renderer.setYLabels(0);

		renderer.setBackgroundColor(resources.getColor(R.color.chart_background));
		renderer.setLabelsTextSize(13f * scale);
		renderer.setMarginsColor(resources.getColor(R.color.chart_background));
		renderer.setLegendHeight(0);
		renderer.setMargins(new int[]{0, 0, 0, 0});

		renderer.setApplyBackgroundColor(false);
		renderer.setShowLegend(false);
		renderer.setShowAxes(false);
		renderer.setGridColor(resources.getColor(R.color.window_border));

		renderer.setPanEnabled(false);
		renderer.setShowCustomTextGrid(true);
		renderer.setYLabelsColor(0, Color.rgb(76, 76, 76));

		renderer.setZoomEnabled(false, false);
		// With zoom and pan off, these bounds never change, so only values inside X 0..1 and Y
		// 0..4 land in the plot.
		renderer.setXAxisMax(1.0d);
		renderer.setXAxisMin(0);
		renderer.setYAxisMax(4d);
		renderer.setYAxisMin(0);
		// This later call replaces the legend height of 0 set above; the value here is the one in
		// effect.
		renderer.setLegendHeight(-1);
		return renderer;
	}
}
