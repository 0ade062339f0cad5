/*
 * Adds a per-bar colour, keyed by the integer x, to an XY series of volumes; remove and clear keep
 * the colour array in step with the base series.
 */
package org.achartengine.model;

import android.util.SparseArray;

public class VolumeSeries extends XYSeries {
    
    private SparseArray<Integer> color = new SparseArray<Integer>();
    
    public VolumeSeries(String title) {
	super(title);
    }
    
    public synchronized void add(int index, int volume, int color) {
	super.add(index, volume);
	this.color.put(index, color);
    }
    
    @Override
    public synchronized void remove(int index) {
	super.remove(index);
	color.removeAt(index);
    }
    
    @Override
    public synchronized void clear() {
	super.clear();
	color.clear();
    }
    
    public synchronized int getColor(int index) {
	// keyAt turns the position into the index-th smallest x key.
	int type = color.keyAt(index);
	return color.get(type).intValue();
    }
}
