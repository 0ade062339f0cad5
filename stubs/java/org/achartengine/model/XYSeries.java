// Stand-in for achartengine's org.achartengine.model.XYSeries as the app's modified copy uses it
// (the charting library is not served). Written from the app's callers: points kept in the app's own
// EditedIndexXYMap, read by position or by x; prepareCache() hands out a write buffer that commit()
// moves into the series. KLineSeries, CandleSeries, ColorBarSeries and VolumeSeries extend it.
package org.achartengine.model;

import org.achartengine.util.EditedIndexXYMap;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class XYSeries implements Serializable {
    private String mTitle;
    private final EditedIndexXYMap<Double, Double> mXY = new EditedIndexXYMap<Double, Double>();

    public XYSeries(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    /** Adds a point; a point already at x gets the new y. */
    public synchronized void add(double x, double y) {
        mXY.put(x, y);
    }

    /** Removes the point at the given position (points are ordered by x). */
    public synchronized void remove(int index) {
        mXY.removeByIndex(index);
    }

    public synchronized void clear() {
        mXY.clear();
    }

    public synchronized int getItemCount() {
        return mXY.size();
    }

    public synchronized double getX(int index) {
        return mXY.getXByIndex(index);
    }

    public synchronized double getY(int index) {
        return mXY.getYByIndex(index);
    }

    /** The y at x, or null when the series has no point there. */
    public synchronized Double getYByX(double x) {
        return mXY.get(x);
    }

    /** The position of the point at x, negative when there is none. */
    public synchronized int getIndexForKey(double x) {
        return mXY.getIndexForKey(x);
    }

    public synchronized double getMinX() {
        return mXY.isEmpty() ? Double.MAX_VALUE : mXY.firstKey();
    }

    public synchronized double getMaxX() {
        return mXY.isEmpty() ? -Double.MAX_VALUE : mXY.lastKey();
    }

    public synchronized double getMinY() {
        double min = Double.MAX_VALUE;
        for (Double y : mXY.values()) {
            if (y != null && !y.isNaN()) {
                min = Math.min(min, y);
            }
        }
        return min;
    }

    public synchronized double getMaxY() {
        double max = -Double.MAX_VALUE;
        for (Double y : mXY.values()) {
            if (y != null && !y.isNaN()) {
                max = Math.max(max, y);
            }
        }
        return max;
    }

    public Cache prepareCache() {
        return new Cache();
    }

    /** A write buffer for many points at once; nothing reaches the series until commit(). */
    public class Cache {
        private final Map<Double, Double> values = new TreeMap<Double, Double>();

        public void put(double x, double y) {
            values.put(x, y);
        }

        /** Puts values[i] at x = start + i. */
        public Cache putAll(double[] ys, int start) {
            for (int i = 0; i < ys.length; i++) {
                values.put((double) (start + i), ys[i]);
            }
            return this;
        }

        /** The buffered y at x, else the series' y at x, else 0. */
        public double get(double x) {
            Double y = values.get(x);
            if (y == null) {
                y = getYByX(x);
            }
            return y == null ? 0 : y;
        }

        public void clear() {
            values.clear();
        }

        public void commit() {
            synchronized (XYSeries.this) {
                Map<Double, Double> copy = new TreeMap<Double, Double>(values);
                // a buffered point replaces a point already at the same x
                for (Double x : values.keySet()) {
                    if (mXY.containsKey(x)) {
                        mXY.put(x, values.get(x));
                        copy.remove(x);
                    }
                }
                mXY.putAllM(copy);
            }
            values.clear();
        }
    }
}
