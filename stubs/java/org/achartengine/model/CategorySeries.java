// Stand-in for achartengine's org.achartengine.model.CategorySeries (the charting library is not served).
// Written from the app's callers: named values for a pie chart, or turned into an XYSeries (x = 1, 2, ...).
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CategorySeries implements Serializable {
    private final String mTitle;
    private final List<String> mCategories = new ArrayList<String>();
    private final List<Double> mValues = new ArrayList<Double>();

    public CategorySeries(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public synchronized void add(String category, double value) {
        mCategories.add(category);
        mValues.add(value);
    }

    /** Adds a value without a category name. */
    public synchronized void add(double value) {
        add("", value);
    }

    public synchronized int getItemCount() {
        return mValues.size();
    }

    public synchronized double getValue(int index) {
        return mValues.get(index);
    }

    public synchronized String getCategory(int index) {
        return mCategories.get(index);
    }

    public XYSeries toXYSeries() {
        XYSeries xy = new XYSeries(mTitle);
        for (int i = 0; i < mValues.size(); i++) {
            xy.add(i + 1, mValues.get(i));
        }
        return xy;
    }
}
