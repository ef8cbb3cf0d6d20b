/*
 * Keeps every pair in two Hashtables, one keyed by key and one by value, so lookups work in either
 * direction.
 */
package com.elvitra.tagtavlan;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

// Essentially a hashtable with one value that can be used using two different hashes

public class TwoWayHashMap<K,V> {
    public TwoWayHashMap() {
        super();
        valueToKey = new Hashtable<V, K>();
        keyToValue = new Hashtable<K, V>();
    }

    /**
     * Writes both directions under the object lock; Hashtable rejects null, so a null key or value
     * throws NullPointerException.
     */
    public synchronized void put(K key, V value) {
        keyToValue.put(key, value);
        valueToKey.put(value, key);
    }

    // Separate hash tables for each lookup direction
    private Map valueToKey;
    private Map keyToValue;

    public TwoWayHashMap(int initialCapacity) {
        super();
        valueToKey = new Hashtable<V, K>(initialCapacity);
        keyToValue = new Hashtable<K, V>(initialCapacity);
    }

    public Set getValues() {
        return valueToKey.keySet();
    }

    public Set getKeys() {
        return keyToValue.keySet();
    }

    public synchronized K getKeyForValue(V value) {
        // A null argument returns null here instead of reaching Hashtable, which would throw.
        if(value == null) return null;
        return (K)valueToKey.get(value);
    }

    public synchronized V getValueForKey(K key) {
        if(key == null) return null;
        return (V)keyToValue.get(key);
    }
}
