// Stand-in for achartengine's org.achartengine.model.XYMultipleSeriesDataset (the charting library is not served).
// Written from the app's callers: an ordered list of series; series i is drawn with series renderer i.
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset implements Serializable {
    private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

    public synchronized void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    public synchronized XYSeries getSeriesAt(int index) {
        return mSeries.get(index);
    }

    public synchronized int getSeriesCount() {
        return mSeries.size();
    }

    public synchronized void clear() {
        mSeries.clear();
    }
}
