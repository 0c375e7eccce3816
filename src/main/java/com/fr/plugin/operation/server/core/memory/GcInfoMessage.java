/*
 * Value object for one garbage collection, built either from a com.sun.management GcInfo or from a
 * parsed GC log line. Instances are ordered by start time only, so sorting puts events in the
 * order they happened, and two events in the same millisecond compare equal. gcType is the only
 * mutable field.
 */
package com.fr.plugin.operation.server.core.memory;

import com.sun.management.GcInfo;

import java.lang.management.MemoryUsage;
import java.util.Map;

/**
 * One GC: its start time, and the old generation's used and max bytes after it.
 */
public class GcInfoMessage implements Comparable<GcInfoMessage> {

	private static final String UNKNOWN = "unknown";

	private final long startTime;
	private final long used;
	private final long max;
	private String gcType;

	public GcInfoMessage(long startTime, long used, long max, String gcType) {
		this.startTime = startTime;
		this.used = used;
		this.max = max;
		this.gcType = gcType;
	}

	/**
	 * A null gcInfo (the collector has not run) gives an unknown message at time 0.
	 */
	public static GcInfoMessage build(long jvmStartTime, GcInfo gcInfo) {
		if (gcInfo == null) {
			return new GcInfoMessage(0, 0, 0, UNKNOWN);
		}
		long used = 0;
		long max = 0;
		for (Map.Entry<String, MemoryUsage> entry : gcInfo.getMemoryUsageAfterGc().entrySet()) {
			// Pools such as "PS Old Gen", "G1 Old Gen" or "Tenured Gen" count as old generation;
			// if several match, the last one in map order wins.
			if (entry.getKey().endsWith("Old Gen") || entry.getKey().startsWith("Tenured")) {
				used = entry.getValue().getUsed();
				max = entry.getValue().getMax();
			}
		}
		// GcInfo start times count milliseconds from JVM start, so adding the JVM start time gives
		// wall-clock milliseconds.
		return new GcInfoMessage(jvmStartTime + gcInfo.getStartTime(), used, max, UNKNOWN);
	}

	public long getStartTime() {
		return startTime;
	}

	public long getUsed() {
		return used;
	}

	public long getMax() {
		return max;
	}

	public String getGcType() {
		return gcType;
	}

	public void setGcType(String gcType) {
		this.gcType = gcType;
	}

	@Override
	public int compareTo(GcInfoMessage other) {
		return Long.compare(startTime, other.startTime);
	}
}
