/*
 * Reads gc.log from the log folder line by line and turns each line with both an uptime and a
 * whole-heap size change into a GcInfoMessage. The messages go to LoadScoreCalculator in time
 * order: lines containing Full count as major collections, all others as minor. Each pass replaces
 * the previous list, and isMemoryLoadHigh reads the score the calculator holds afterwards.
 */
package com.fr.plugin.operation.server.core.memory;

import com.fr.plugin.operation.logger.OperationLoggerFactory;
import com.fr.plugin.operation.utils.PathUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gc日志分析：读取日志目录中 FR 的 gc.log
 */
public class GcLogAnalyzer implements JvmGcAnalyzer {

	private static final GcLogAnalyzer ANALYZER = new GcLogAnalyzer();
	/** Uptime: "[3.103s]" with -Xlog:gc, "3.103: " with -Xloggc. */
	private static final Pattern TIME = Pattern.compile("\\[(\\d+\\.\\d+)s\\]|(\\d+\\.\\d+): ");
	/** Whole-heap "A->B(C)"; a generation's sizes follow "Name: " and are skipped. */
	private static final Pattern SIZE = Pattern.compile("(?<![\\d.]|: )(\\d+)([KMG]?)->(\\d+)([KMG]?)\\((\\d+)([KMG]?)\\)");

	/**
	 * The list is replaced whole, never modified, and is volatile, so hasGcMessages on another
	 * thread sees either the old list or the complete new one.
	 */
	private volatile List<GcInfoMessage> messages = new ArrayList<GcInfoMessage>();

	private GcLogAnalyzer() {
	}

	public static GcLogAnalyzer getAnalyzer() {
		return ANALYZER;
	}

	@Override
	public boolean isMemoryLoadHigh() {
		return LoadScoreCalculator.getMemoryLoadScore() >= 100;
	}

	@Override
	public void analysisGcInfo() {
		List<GcInfoMessage> list = new ArrayList<GcInfoMessage>();
		try (BufferedReader reader = new BufferedReader(new FileReader(new File(PathUtil.getLogPath(), "gc.log")))) {
			for (String line; (line = reader.readLine()) != null; ) {
				Matcher time = TIME.matcher(line);
				Matcher size = SIZE.matcher(line);
				// E.g. "[3.103s] ... 24M->8M(256M)" gives start 3103 ms, used 8 MiB and max 256
				// MiB; a line with only a time or only sizes is skipped.
				if (time.find() && size.find()) {
					String seconds = time.group(1) != null ? time.group(1) : time.group(2);
					list.add(new GcInfoMessage((long) (Double.parseDouble(seconds) * 1000),
							bytes(size.group(3), size.group(4)), bytes(size.group(5), size.group(6)),
							line.contains("Full") ? "major gc" : "minor gc"));
				}
			}
		} catch (Exception e) {
			// A missing or unreadable gc.log is logged, and any lines read before the failure are
			// still scored.
			OperationLoggerFactory.getLogger().error(e.getMessage(), e);
		}
		// Sorting first matters because the calculator skips any event that is not later than the
		// last one it scored.
		Collections.sort(list);
		for (GcInfoMessage message : list) {
			if ("major gc".equals(message.getGcType())) {
				LoadScoreCalculator.analysisMajorGc(message);
			} else {
				LoadScoreCalculator.analysisMinorGc(message);
			}
		}
		messages = list;
	}

	public boolean hasGcMessages() {
		return !messages.isEmpty();
	}

	private static long bytes(String number, String unit) {
		// Each unit step shifts 10 more bits: no unit means bytes and K multiplies by 1024, e.g.
		// 256M gives 256 << 20 = 268435456.
		return Long.parseLong(number) << (10 * " KMG".indexOf(unit.isEmpty() ? " " : unit));
	}
}
