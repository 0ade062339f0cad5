/*
 * Draws a MACD-style histogram on top of BarChart. drawSeries walks the flattened x,y pixel pairs
 * the base chart computed and reads each point's real value from the dataset series, starting at
 * startIndex. For each point it draws a vertical line from a shared baseline to the point, in the
 * renderer's positive or negative K-line colour. The baseline is fixed once, from the first point
 * and the renderer's y-axis range. The paint's stroke width is swapped for the series line width
 * and put back at the end.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * MACD chart rendering class.
 *
 */
public class MACDChart extends BarChart {
	
	/** The chart type. */
	public static final String TYPE = "MACD";
	
	private static final long serialVersionUID = 1L;
	
	MACDChart() {
	}
	MACDChart(Type type) {
		super(type);
	}
	
	public MACDChart(XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, Type type){
		super(dataset, renderer, type);
	}
	
    @Override
    public void drawSeries(Canvas canvas, Paint paint, List<Float> points, XYSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex, int startIndex) {
        // points holds an x then a y for each bar, so the loop steps by two and draws length / 2
        // bars.
        int length = points.size();
        paint.setAntiAlias(true);
        double minY = mRenderer.getYAxisMin();
        double maxY = mRenderer.getYAxisMax();
        double zeroY = 0, scale = 0;
        float oldW = paint.getStrokeWidth();
        paint.setStrokeWidth(seriesRenderer.getLineWidth());

        // The raw values come from the dataset because points holds only pixel positions;
        // startIndex advances with the loop so each pair reads the series entry it was projected
        // from.
        XYSeries series = mDataset.getSeriesAt(seriesIndex);

        for (int i = 0; i < length; i += 2) {
        	
        	//柱子中线的x坐标
            float xValue = points.get(i);
            float yValue = points.get(i + 1);

            // 当前y轴的真实值
            double value = series.getY(startIndex);
            // scale starts at 0 and becomes non-zero on the first pass, so the baseline is
            // computed once and shared by every bar.
            if (scale == 0) {
                // When the axis lies wholly above zero or spans zero, the baseline is the
                // yAxisValue passed in, and -1 only marks the baseline as set.
                if (minY > 0) {
                    zeroY = yAxisValue;
                    scale = -1;
                } else if (maxY < 0) {
                    // Pixels per unit come from the first point. For example, yAxisValue 100,
                    // yValue 150, value -5 and maxY -2 give scale -10 and zeroY 100 + 20 = 120.
                    scale = (yValue - yAxisValue) / value;
                    zeroY = yAxisValue + maxY * scale;
                } else {
                	zeroY = yAxisValue;
                    scale = -1;
                }
            }
            
            /*
             * yValue 本来是数据对于y坐标系中的坐标点值
             * 变成 根据图表y坐标系中的0坐标进行天增减, 将单位变成不同数值
             */
            if (value > 0) {
            	// Positive values take the positive colour and negative ones the negative colour;
            	// a value of exactly zero matches neither branch and draws nothing.
            	paint.setColor(seriesRenderer.getPositiveKLineColor());
            	canvas.drawLine(xValue, (float)zeroY, xValue, yValue, paint);
            } else if (value < 0) {
            	paint.setColor(seriesRenderer.getNegativeKLineColor());
            	canvas.drawLine(xValue, (float)zeroY, xValue, yValue, paint);
            }

            startIndex++;
        }
        // Restoring the width leaves the shared paint as it was for whatever is drawn with it
        // next.
        paint.setStrokeWidth(oldW);
    }
    
    /*
      1. 方法 drawSeries 是用来根据计算好的x,y的坐标画线的
      2. 传入的series就是要画线的数据
         是 List<Float> 的单维, x,y, x,y, x,y 依次构成点集
     */

	@Override
	public String getChartType() {
		
		// Reports the MACD type constant defined above.
		return TYPE;
	}

}
