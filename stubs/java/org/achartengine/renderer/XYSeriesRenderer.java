// Stand-in for achartengine's org.achartengine.renderer.XYSeriesRenderer as the app's modified copy uses it
// (the charting library is not served). Written from the app's callers: line width, point style, and the
// rising/falling colours the K-line, MACD and colour-bar drawing read.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

import java.text.NumberFormat;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private float mLineWidth = 1;
    private PointStyle mPointStyle;
    private int mPositiveKLineColor = android.graphics.Color.RED;
    private int mNegativeKLineColor = android.graphics.Color.GREEN;
    private NumberFormat mTagPriceFormat;

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public PointStyle getPointStyle() {
        return mPointStyle;
    }

    public void setPointStyle(PointStyle style) {
        mPointStyle = style;
    }

    public int getPositiveKLineColor() {
        return mPositiveKLineColor;
    }

    public void setPositiveKLineColor(int color) {
        mPositiveKLineColor = color;
    }

    public int getNegativeKLineColor() {
        return mNegativeKLineColor;
    }

    public void setNegativeKLineColor(int color) {
        mNegativeKLineColor = color;
    }

    /** Format of the price tags the K-line chart writes at the visible high and low. */
    public NumberFormat getTagPriceFormat() {
        return mTagPriceFormat;
    }

    public void setTagPriceFormat(NumberFormat format) {
        mTagPriceFormat = format;
    }
}
