/*
 * Only offer checks the limit; getSolveEx gives null instead of throwing for an index at or past
 * size.
 */
package com.fr.plugin.operation.server.bean;

import java.util.LinkedList;

/**
 * 定长队列，满时拒绝入队
 */
public class LimitQueue<E> extends LinkedList<E> {

	private final int limit;

	public LimitQueue(int limit) {
		this.limit = limit;
	}

	@Override
	public synchronized boolean offer(E e) {
		return size() < limit && super.offer(e);
	}

	public synchronized E getSolveEx(int index) {
		return index < size() ? get(index) : null;
	}
}
