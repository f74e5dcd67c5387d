package com.talrivan.service;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the threads of Init's thread pool, all with the given priority and daemon flag.
 */
public class OpJobThreadFactory implements ThreadFactory {
	private static final AtomicInteger count = new AtomicInteger(1);

	private final int priority;
	private final boolean daemon;

	public OpJobThreadFactory(int priority, boolean daemon) {
		this.priority = priority;
		this.daemon = daemon;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, "OpJob-" + count.getAndIncrement());
		t.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
		t.setDaemon(daemon);
		return t;
	}
}
