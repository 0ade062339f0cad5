/*
 * Stores candlestick data on top of XYSeries. Each candle becomes two XY points, the open at x and
 * the close at x + 1E-6, while high, low, date and time live in side SparseArrays keyed by the
 * integer x. Because the base series holds two entries per candle, an open's XY index is halved to
 * reach the candle's position in the side arrays; those arrays stay in key order, so position n is
 * the n-th candle by x. add, remove and clear update all five stores together, and the getters
 * read either by position or by x key.
 */
package org.achartengine.model;

import android.util.SparseArray;

/**
 * 
 * 扩展
 *
 */
public class CandleSeries extends XYSeries {
	/**
	 * 最高价格，key为x位置
     */
	private SparseArray<Double> highValue = new SparseArray<Double>();
	/**
	 * 最低价格，key为x位置
     */
	private SparseArray<Double> lowValue = new SparseArray<Double>();
	
	private SparseArray<Long> date = new SparseArray<Long>();
	private SparseArray<Long> time = new SparseArray<Long>();

    
    /**
     * @param title --- 系列标题
     */
    public CandleSeries(String title) {
        super(title);
    }
    
    /**
     * 加个数据点
     * @param freecal 蜡烛图的x位置
     * @param open 开盘价格
     * @param close 收盘价格
     * @param high 最高价格
     * @param low 最低价格
     * @param date 日期
     * @param time 时间
     */
    public synchronized void add(int freecal, double open,
		double close, double high, double low, long date, long time) {
	    super.add(freecal, open);
	    // The tiny offset gives the close its own x key, so it does not overwrite the open and
	    // sorts right after it; for x 5 the series gets entries at 5 and 5.000001.
	    super.add(freecal + 1E-6, close);
	    highValue.put(freecal, high);
	    lowValue.put(freecal, low);
	    this.date.put(freecal, date);
	    this.time.put(freecal, time);
    }
    
    @Override
    public synchronized void remove(int index) {
	    // After the first removal the close slides into the same index, so removing that index
	    // twice drops both halves of the candle; index 4 removes the third candle's open and
	    // close, and position 2 from the side arrays.
	    super.remove(index);
	    super.remove(index);
	    highValue.removeAt(index / 2);
	    lowValue.removeAt(index / 2);
	    date.removeAt(index / 2);
	    time.removeAt(index / 2);
    }
    
    @Override
    public synchronized void clear() {
	    super.clear();
	    highValue.clear();
	    lowValue.clear();
	    date.clear();
	    time.clear();
    }
    
    //获取列表中的某个数据点
    //返回 [x,open,close,high,low, date, time]
    public synchronized Object[] getValue(int index) {
	    // index is the open's XY index, so index + 1 is its close and index / 2 is the candle's
	    // position in the side arrays.
	    return new Object[] { super.getX(index), super.getY(index),
		    super.getY(index + 1), highValue.get(highValue.keyAt(index / 2)),
		    lowValue.get(lowValue.keyAt(index / 2)),
		    date.get(date.keyAt(index / 2)),
		    time.get(time.keyAt(index / 2)) };
    }

    /**
     * 获取KLine的收盘价
     * @param index 需要读取收盘价的开盘价位置序列
     */
    public synchronized double getEndPrice(int index) {
	    // Expects the open's XY index; the close is the entry right after it.
	    return super.getY(index + 1);
    }
    
    /**
     * 获取Kline的上影最高价
     */
    public synchronized double getUpperShadowLimit(int index) {
	    return highValue.get(highValue.keyAt(index)).doubleValue();
    }
    
    /**
     * 获取Kline的上影最高价
     * 
     * @param  key x位置
     * @param  defaultValue  默认值
     */
    public synchronized double getUpperShadowLimit(int key,
	    double defaultValue) {
	    // Looks up by x key rather than by position, returning defaultValue when no candle exists
	    // at that x.
	    return highValue.get(key, defaultValue).doubleValue();
    }
    
    /**
     * 获取KLine的下影最低价
     */
    public synchronized double getLowerShadowLimit(int index) {
	    return lowValue.get(lowValue.keyAt(index)).doubleValue();
    }
    
    /**
     * 获取KLine的下影最低价
     * 
     * @param  key x位置
     * @param  defaultValue  默认值
     */
    public synchronized double getLowerShadowLimit(int key,
	    double defaultValue) {
	    return lowValue.get(key, defaultValue).doubleValue();
    }
    
    public synchronized long getDate(int key, long defaultValue) {
	    return date.get(key, defaultValue).longValue();
    }
    
    public synchronized long getDate(int index) {
	    return date.get(date.keyAt(index)).longValue();
    }
    
    public synchronized long getTime(int index) {
	    return time.get(date.keyAt(index)).longValue();
    }
    
    public synchronized long getTime(int key, long defaultValue) {
	    return time.get(key, defaultValue).longValue();
    }
    
    /**
     * Linear scan comparing the boxed dates with equals; returns the candle position of the first
     * match, or -1 when none matches.
     */
    public int getIndexForDate(long date) {
	    for (int i = 0; i < this.date.size(); i++) {
	        if (this.date.get(this.date.keyAt(i)).equals(date)) {
		    return i;
	        }
	    }
	    return -1;
    }
    
    public synchronized SparseArray<Double> getHighValueSeries() {
    	// Returns the live array itself, so changes made through it reach this series directly.
    	return highValue;
    }
    
    public synchronized SparseArray<Double> getLowValueSeries() {
    	return lowValue;
    }
    
    public synchronized SparseArray<Long> getTimeSeries() {
    	return time;
    }
}
