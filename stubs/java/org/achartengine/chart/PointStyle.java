// Stand-in for achartengine's org.achartengine.chart.PointStyle (the charting library is not served).
// Written from the app's callers: the marker drawn at each point of a series.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE, DIAMOND
}
