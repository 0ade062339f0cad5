// Stand-in for achartengine's org.achartengine.renderer.SimpleSeriesRenderer (the charting library is not served).
// Written from the app's callers: how one series (or one pie slice) is drawn.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.io.Serializable;

/**
 * Holds one series' colour, highlight, value-label and bounding-point options. achartengine's
 * class also has stroke, gradient and legend-item options, which this stub lacks.
 */
public class SimpleSeriesRenderer implements Serializable {
    private int mColor = Color.BLUE;
    private boolean mHighlighted;
    private boolean mDisplayChartValues;
    private float mChartValuesTextSize = 10;
    private Paint.Align mChartValuesTextAlign = Paint.Align.CENTER;
    private boolean mDisplayBoundingPoints = true;

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public boolean isHighlighted() {
        return mHighlighted;
    }

    public void setHighlighted(boolean highlighted) {
        mHighlighted = highlighted;
    }

    public boolean isDisplayChartValues() {
        return mDisplayChartValues;
    }

    public void setDisplayChartValues(boolean display) {
        mDisplayChartValues = display;
    }

    public float getChartValuesTextSize() {
        return mChartValuesTextSize;
    }

    public void setChartValuesTextSize(float size) {
        mChartValuesTextSize = size;
    }

    public Paint.Align getChartValuesTextAlign() {
        return mChartValuesTextAlign;
    }

    public void setChartValuesTextAlign(Paint.Align align) {
        mChartValuesTextAlign = align;
    }

    public boolean isDisplayBoundingPoints() {
        return mDisplayBoundingPoints;
    }

    public void setDisplayBoundingPoints(boolean display) {
        mDisplayBoundingPoints = display;
    }
}
