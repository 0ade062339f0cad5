/*
 * Keeps a full KLine object for each integer x alongside an XY series whose y value is that
 * KLine's start price. The chart engine therefore sees ordinary points, while renderers fetch the
 * bar details by x or by series index.
 */
package org.achartengine.model;

import android.util.SparseArray;

import com.lk.a.a.market.KLine;

import java.util.Map;

public class KLineSeries extends XYSeries {
    private static final long serialVersionUID = 1L;
    /**
     * 每一个点的k线数据
     */
    private SparseArray<KLine> kLineArray = new SparseArray<KLine>();
    
    
    public KLineSeries(String title){
	super(title);
    }
    
    /**
     * @param x： x index
     * @param kLine： Kline
     */
    public synchronized void add(int x, KLine kLine) {
	super.add(x, kLine.getStartPrice());
	kLineArray.put(x, kLine);
    }
    
    /**
     * 批量添加KLine
     * 
     * @param map x值到KLine的映射
     */
    public synchronized void addAllKline(Map<Double, KLine> map) {
    	    // Fills the base series through its cache and commits once; the call goes to super
    	    // because this class's own prepareCache returns null.
    	    Cache xyCache = super.prepareCache();
	    for (Map.Entry<Double, KLine> entry : map.entrySet()) {
	        double x = entry.getKey();
	        double y = entry.getValue().getStartPrice();
	        // The double key is truncated to int for the KLine lookup, so x values 3.9 and 3 share
	        // one entry.
	        kLineArray.put((int) x, entry.getValue());
	        xyCache.put(x, y);
	    }
	    xyCache.commit();
    }
    
    public void replaceKLine(int index, KLine kline) {
    	// Only the KLine changes; the y value in the base series keeps the old start price.
    	kLineArray.put(index, kline);
    }
    
    @Override
    public synchronized void clear() {
	super.clear();
	kLineArray.clear();
    }
    
    /**
     * @param x: xindex
     */
    public KLine getKLineByX(int x){
	return kLineArray.get(x);
    }
    
    /**
     * @param index： 数值点的索引
     * @return K线信息
     */
    public KLine getKLine(int index) {
	// Maps the series index to its x, then looks up the KLine stored under that x.
	return kLineArray.get((int)super.getX(index));
    }
    
    @Override
	public Cache prepareCache() {
    	    return null;
    	}
}
