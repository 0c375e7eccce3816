package com.fr.plugin.operation.server.core.memory;

/**
 * Memory load score from GC events. A major GC sets it to 100 x used / (0.9 x max), so 90 % full
 * after a full GC scores 100; a minor GC that leaves the heap that full adds 10. Each event counts
 * once: events not later than the last one scored are skipped.
 */
public class LoadScoreCalculator {

	private static final double FULL = 0.9;

	private static double score = 0;
	private static long lastTime = 0;

	private LoadScoreCalculator() {
	}

	public static synchronized void analysisMajorGc(GcInfoMessage message) {
		if (isNew(message)) {
			score = rate(message);
		}
	}

	public static synchronized void analysisMinorGc(GcInfoMessage message) {
		if (isNew(message) && rate(message) >= 100) {
			score += 10;
		}
	}

	public static synchronized double getMemoryLoadScore() {
		return score;
	}

	private static boolean isNew(GcInfoMessage message) {
		if (message.getStartTime() <= lastTime) {
			return false;
		}
		lastTime = message.getStartTime();
		return true;
	}

	private static double rate(GcInfoMessage message) {
		return 100.0 * message.getUsed() / (FULL * message.getMax());
	}
}
