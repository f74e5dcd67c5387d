/*
 * Each value is wrapped in a SoftValue registered with one queue. Every synchronized method first
 * runs expunge, which drains that queue and drops the entries whose value the collector has
 * cleared. get, put and remove unwrap the reference, so a cleared value comes back as null.
 */
package com.talrivan.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map whose values are held softly: under memory pressure the collector may drop them, and a
 * dropped value reads as absent. Safe to use from several threads.
 */
public class SoftHashMap<K, V> extends AbstractMap<K, V> {
	private final Map<K, SoftValue<K, V>> map = new HashMap<K, SoftValue<K, V>>();
	private final ReferenceQueue<V> queue = new ReferenceQueue<V>();

	private static class SoftValue<K, V> extends SoftReference<V> {
		/**
		 * The key rides on the reference so that expunge can find the entry after the value is
		 * gone.
		 */
		final K key;

		SoftValue(K key, V value, ReferenceQueue<V> queue) {
			super(value, queue);
			this.key = key;
		}
	}

	@SuppressWarnings("unchecked")
	private void expunge() {
		SoftValue<K, V> sv;
		while ((sv = (SoftValue<K, V>) queue.poll()) != null) {
			// An entry is removed only if it still holds this very reference; otherwise a queued
			// old value would remove a newer one that put stored under the same key.
			if (map.get(sv.key) == sv)
				map.remove(sv.key);
		}
	}

	@Override
	public synchronized V get(Object key) {
		expunge();
		SoftValue<K, V> sv = map.get(key);
		return sv == null ? null : sv.get();
	}

	@Override
	public synchronized V put(K key, V value) {
		expunge();
		SoftValue<K, V> old = map.put(key, new SoftValue<K, V>(key, value, queue));
		// Null means either there was no entry or its value had already been dropped.
		return old == null ? null : old.get();
	}

	@Override
	public synchronized V remove(Object key) {
		expunge();
		SoftValue<K, V> old = map.remove(key);
		return old == null ? null : old.get();
	}

	@Override
	public synchronized void clear() {
		map.clear();
		// The map is already empty here, so this only drains references still queued.
		expunge();
	}

	@Override
	public synchronized int size() {
		expunge();
		return map.size();
	}

	@Override
	public synchronized Set<Map.Entry<K, V>> entrySet() {
		expunge();
		Set<Map.Entry<K, V>> entries = new HashSet<Map.Entry<K, V>>();
		// The result is a snapshot: values cleared at this moment are skipped, and changes to the
		// returned set never reach the map.
		for (Map.Entry<K, SoftValue<K, V>> e : map.entrySet()) {
			V v = e.getValue().get();
			if (v != null)
				entries.add(new AbstractMap.SimpleEntry<K, V>(e.getKey(), v));
		}
		return entries;
	}
}
