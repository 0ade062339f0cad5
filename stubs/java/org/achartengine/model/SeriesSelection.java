// Stand-in for achartengine's org.achartengine.model.SeriesSelection (the charting library is not served).
// Written from the app's callers: which series and point a touch on a chart hit.
package org.achartengine.model;

public class SeriesSelection {
    private final int mSeriesIndex;
    private final int mPointIndex;
    private final double mValue;

    public SeriesSelection(int seriesIndex, int pointIndex, double value) {
        mSeriesIndex = seriesIndex;
        mPointIndex = pointIndex;
        mValue = value;
    }

    public int getSeriesIndex() {
        return mSeriesIndex;
    }

    public int getPointIndex() {
        return mPointIndex;
    }

    public double getValue() {
        return mValue;
    }
}
