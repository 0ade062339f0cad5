// Stand-in for achartengine's org.achartengine.chart.AbstractChart (the charting library is not served).
// Written from the app's callers: what a GraphicalView draws.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.SeriesSelection;

import java.io.Serializable;

public abstract class AbstractChart implements Serializable {

    /** Draws the chart into the rectangle x, y, width, height of the canvas. */
    public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

    /** The series and point under a screen position, or null. */
    public SeriesSelection getSeriesAndPointForScreenCoordinate(float x, float y) {
        return null;
    }
}
