/*
 * A LinkedHashMap in access order that evicts its least recently used entry whenever an insertion
 * pushes its size past maxSize.
 */
package com.fenrovia.map.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache<K,V> extends LinkedHashMap<K,V> {
	private static final long serialVersionUID = 1L;
	private final int maxSize;

	public LRUCache(int maxSize) {
		super((int) (checkCapacity(maxSize) / 0.6f) + 2, 0.6f, true);
		this.maxSize = maxSize;
	}

	// Validates the capacity before it reaches the superclass constructor.
	private static int checkCapacity(int capacity) {
		if (capacity < 0) {
			throw new IllegalArgumentException("capacity must not be negative: " + capacity);
		}
		return capacity;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// With maxSize 0 every insertion is removed at once, since a size of 1 already exceeds it.
		if (size() > this.maxSize) {
			return true;
		}
		return false;
	}

}
