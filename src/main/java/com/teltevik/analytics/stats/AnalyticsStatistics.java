/*
 * Keeps running totals of the analytics work in one map of named long counters. Each update method
 * adds its argument to a fixed key, so event counts, attempt counts and elapsed milliseconds build
 * up without locking.
 */
package com.teltevik.analytics.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * Running totals of the analytics work: events by kind, insert and flush attempts, and time spent.
 */
public class AnalyticsStatistics {

	/**
	 * A key gets its counter on its first update, so a key that was never updated is absent from
	 * the map, not zero.
	 */
	private final Map<String, AtomicLong> mTotals = new ConcurrentHashMap<String, AtomicLong>();

	public void updateIdentifies(int count) { add("identifies", count); }

	public void updateTracks(int count) { add("tracks", count); }

	public void updateScreens(int count) { add("screens", count); }

	public void updateTiming(int count) { add("timings", count); }

	public void updateAlias(int count) { add("aliases", count); }

	public void updateInsertAttempts(int count) { add("insertAttempts", count); }

	public void updateFlushAttempts(int count) { add("flushAttempts", count); }

	public void updateInsertTime(long millis) { add("insertTime", millis); }

	public void updateFlushTime(long millis) { add("flushTime", millis); }

	private void add(String key, long value) {
		// computeIfAbsent makes at most one counter per key, even when two threads update it first
		// at the same time, and addAndGet then adds atomically; int counts widen to long.
		mTotals.computeIfAbsent(key, new Function<String, AtomicLong>() {
			@Override
			public AtomicLong apply(String k) {
				return new AtomicLong();
			}
		}).addAndGet(value);
	}
}
