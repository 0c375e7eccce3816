/*
 * Makes daemon threads named after the owner class's simple name plus a counter, so daemon threads
 * never keep the JVM from exiting.
 */
package com.fr.plugin.operation.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 以类名命名的守护线程工厂
 */
public class NamedThreadFactory implements ThreadFactory {

	private final String name;
	private final AtomicInteger count = new AtomicInteger(0);

	public NamedThreadFactory(Class<?> owner) {
		this.name = owner.getSimpleName();
	}

	@Override
	public Thread newThread(Runnable runnable) {
		// incrementAndGet starts the numbers at 1 and keeps them unique when threads are created
		// concurrently, e.g. FineLogCleaner-1, FineLogCleaner-2.
		Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}
}
