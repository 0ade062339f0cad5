/*
 * A TreeMap from x to value that also keeps its keys in a separate list, so points can be reached
 * by position as well as by key. Insertions mark the list unsorted, and each positional accessor
 * first sorts it by natural order, so keys must be Comparable. The positional insert also tracks
 * the largest gap seen between the two most recently listed x values, which requires Double keys.
 */
package org.achartengine.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 继承TreeMap<K, V>：java提供的键，值对数据结构，来表示序列中的数值点。
 */
public class EditedIndexXYMap<K, V> extends TreeMap<K, V> {
    
    private K lastindex;
    
    private final List<K> indexList = new ArrayList<K>();
    
    // indexList中的索引对象是否已排序。
    private boolean isOrdered = false;
    
    // X坐标的索引点中的最大偏移
    private double maxXDifference = 0;
    
    
    @Override
    public V put(K key, V value) {
	// The contains check keeps a key listed only once when an existing key gets a new value; it is
	// a linear scan of the list.
	if (!indexList.contains(key)) {
	    indexList.add(key);
	    isOrdered = false;
	}
	return super.put(key, value);
    }
    
    
    public void putAllM(Map<K,V> map){
    	//1. 先把所有的内容遍历一遍
    	for(K key : indexList){
    		// Existing entries are copied into the caller's map first, so the rebuilt list covers
    		// both old and new keys; the caller's map is modified, and where a key exists in both,
    		// the value already stored here wins.
    		map.put(key, super.get(key));
    	}
    	indexList.clear();
    	//3. 设置 index 
    	for(Map.Entry<K, V> entry : map.entrySet()){
    		indexList.add(entry.getKey());
    	}
    	//4. 注意排序
    	isOrdered = false;
    	
    	super.putAll(map);
    }

    /**
     * 在indexList的指定位置插入key，并存入对应的值
     */
    public V put(int index, K key, V value){
    	indexList.add(index, key);
    	isOrdered = false;
    	updateMaxXDifference();
    	return super.put(key, value);
    }
    
    /**
     * 新添加一个后，更新最大X点差点
     */
    private void updateMaxXDifference() {
		// Compares only the last two list entries by list position, not by sorted order; for 2.0
		// followed by 5.0 the gap becomes 3.0 if that exceeds the previous maximum.
		if(indexList.size() < 2){
			maxXDifference = 0;
		}else if(Math.abs((Double)indexList.get(indexList.size()-1) - (Double)indexList.get(indexList.size()-2)) 
				> maxXDifference){
		maxXDifference = Math.abs((Double)indexList.get(indexList.size()-1) - (Double)indexList.get(indexList.size()-2));
		}
	}

	public double getMaxXDifference(){
    	return maxXDifference;
    }    

    @Override
    public void clear() {
	super.clear();
	indexList.clear();
	isOrdered = false;
    }
    
    /**
     * 索引对应的X值
     * @param index
     */
    public K getXByIndex(int index) {
	if (!isOrdered) {
	    Collections.sort((List) indexList);
	    isOrdered = true;
	}
	return indexList.get(index);
    }
    
    /**
     * 索引对应的值
     * 
     * @param index
     */
    public V getYByIndex(int index) {
	if (!isOrdered) {
	    Collections.sort((List) indexList);
	    isOrdered = true;
	}
	K key = indexList.get(index);
	return super.get(key);
    }
    
    /**
     * 
     * 获取序列中的index点的时间索引和数值点
     * 
     * @param index： 序列点的index索引
     * @return：     key / value
     */
    public XYEntry<K, V> getByIndex(int index) {
	if (!isOrdered) {
	    Collections.sort((List) indexList);
	    isOrdered = true;
	}
	K key = indexList.get(index);
	return new XYEntry<K, V>(key, super.get(key));
    }
    
    /**
     * 删除索引对应的数值点
     * @param index
     */
    public XYEntry<K, V> removeByIndex(int index) {
	if (!isOrdered) {
	    Collections.sort((ArrayList) indexList);
	    isOrdered = true;
	}
	K key = indexList.remove(index);
	return new XYEntry<K, V>(key, super.remove(key));
    }
    
    /**
     * 根据x值获取索引
     * @param key: x值
     */
    public int getIndexForKey(K key) {
	if (!isOrdered) {
	    Collections.sort((ArrayList) indexList);
	    isOrdered = true;
	}
	// Searches the sorted list by natural ordering; a missing key gives a negative result,
	// -(insertion point) - 1.
	return Collections.binarySearch(indexList, key, null);
    }
}
