/*
 * Extends XYSeries with a colour and a Paint style for each bar, both held in sparse arrays keyed
 * by the integer x passed to add. The shorter add defaults the style to FILL, and clear empties
 * the base series and both arrays.
 */
package org.achartengine.model;

import android.graphics.Paint;
import android.util.SparseArray;
import android.util.SparseIntArray;

/**
 * 柱子图数据提供
 *
 */
public class ColorBarSeries extends XYSeries{
	/**
	 * 每一列的画笔颜色
     */
	private SparseIntArray colorArray = new SparseIntArray();
	/**
	 * 填充模式
     */
	private SparseArray<Paint.Style> strokeArray = new SparseArray<Paint.Style>();
	
	/**
	 * 构造ColorBarSeries
	 * @param title---系列名称
     */
	public ColorBarSeries(String title){
		super(title);
	}
	
	/**
	 * 添加数据点（index,value）,对应的颜色为color
	 * @param index  （横坐标）
	 * @param value  （纵坐标）
	 * @param color  画笔颜色
     */
	public synchronized void add(int index, double value, int color) {
	    super.add(index, value);
	    colorArray.put(index, color);
	    strokeArray.put(index, Paint.Style.FILL);
    }
	
	public synchronized void add(int index, double value, int color, Paint.Style style) {
	    super.add(index, value);
	    colorArray.put(index, color);
	    strokeArray.put(index, style);
    }
	
	/**
	 * clear
	 */
	 @Override
	public synchronized void clear() {
	    super.clear();
	    colorArray.clear();
	    strokeArray.clear();
    }
	 
	 public int getColorByX(int index){
		 // Reads by x key; SparseIntArray returns 0 for an x that has no colour.
		 return colorArray.get(index);
	 }
	 
	 public Paint.Style getStyleByX(int index) {
		 // Reads by x key; returns null for an x that was never added.
		 return strokeArray.get(index);
	 }
	  
	/*
	 * 列表的第N个数据点的颜色
	 * (SparseIntArray按升序排序)
	 */
	public int getColor(int index){
		// Reads by position: keyAt(index) gives the index-th smallest x key, not the entry stored
		// under x = index.
		return colorArray.get(colorArray.keyAt(index));
	}
	
	public Paint.Style getStyle(int index){
		return strokeArray.get(strokeArray.keyAt(index));
	}
}
