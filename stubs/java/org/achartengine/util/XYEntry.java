// Stand-in for achartengine's org.achartengine.util.XYEntry (the charting library is not served; the app uses a modified one).
// Written from the app's callers: EditedIndexXYMap builds one from a key and its value.
package org.achartengine.util;

import java.util.Map;

public class XYEntry<K, V> implements Map.Entry<K, V> {
    private final K key;
    private V value;

    public XYEntry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public K getKey() {
        return key;
    }

    @Override
    public V getValue() {
        return value;
    }

    @Override
    public V setValue(V value) {
        V old = this.value;
        this.value = value;
        return old;
    }
}
