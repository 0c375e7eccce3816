/*
 * Writes a gc.log into the log directory and runs GcLogAnalyzer on it to check the load score. A
 * full GC sets the score from the old-generation share it leaves, and each minor GC that leaves
 * the heap nearly full adds 10.
 */
package com.fr.plugin.operation.server.core.memory;

import com.fr.plugin.operation.FrStandIn;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Both gc.log line forms and the load-score rule.
 */
public class GcLogAnalyzerTest {

	/**
	 * Old-format minor GC line that leaves 9500K of 10000K, so the heap is 95 % full.
	 */
	private static final String MINOR = "3.200: [GC (Allocation Failure) [PSYoungGen: 5104K->0K(38400K)] 9600K->9500K(10000K), 0.0042 secs]\n";
	/**
	 * Unified-logging full GC line that leaves 6M of 10M.
	 */
	private static final String MAJOR = "[3.103s][info][gc] GC(4) Pause Full (Ergonomics) 10M->6M(10M) 24.456ms\n";

	@Test
	public void majorSetsTheScoreMinorNearlyFullAddsTenAndEachEventCountsOnce() throws Exception {
		File gcLog = new File(FrStandIn.logDir(getClass()), "gc.log");
		write(gcLog, "[0.005s][info][gc] Using Parallel\n" + MINOR + MAJOR);

		GcLogAnalyzer.getAnalyzer().analysisGcInfo();
		// 6 of 10 after the full GC: 100 x 0.6 / 0.9; then the minor GC leaves 95 %: + 10
		assertEquals(200.0 / 3 + 10, LoadScoreCalculator.getMemoryLoadScore(), 0.01);
		assertFalse(GcLogAnalyzer.getAnalyzer().isMemoryLoadHigh());

		// The rewritten file starts with the full GC, which resets the score to 200/3. The two
		// minor events, at 3.200 and 4.000, add 10 each, giving about 86.67.
		write(gcLog, MAJOR + MINOR + MINOR.replace("3.200:", "4.000:"));
		GcLogAnalyzer.getAnalyzer().analysisGcInfo();
		assertEquals(200.0 / 3 + 20, LoadScoreCalculator.getMemoryLoadScore(), 0.01);
	}

	/**
	 * FileWriter without append replaces the file's whole content on each call.
	 */
	private static void write(File file, String text) throws Exception {
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}
}
