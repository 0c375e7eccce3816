/*
 * Maps a mark to a command line, runs it as a child process and wraps the outcome in a CMDResult.
 * Tools come from the bin folder under this JVM's java.home and target the pid stored in
 * OperationInfoManager. jstack and histogram output go to timestamped files in the log folder, and
 * jmap writes the heap dump itself. jstat output is cut down to the old-generation percentage. The
 * restart mark runs the command from operation.restart.command with the pid appended.
 */
package com.fr.plugin.operation.server.core.cmd;

import com.fr.plugin.operation.logger.OperationLoggerFactory;
import com.fr.plugin.operation.server.bean.CMDResult;
import com.fr.plugin.operation.server.info.OperationInfoManager;
import com.fr.plugin.operation.utils.PathUtil;
import com.fr.plugin.operation.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Runs the JDK tool for a mark against the FR process. Never throws: a failure gives result false
 * and a short reason.
 */
public class CommandExecutor {

	private CommandExecutor() {
	}

	public static CMDResult call(String mark) {
		// Read once up front; if setFrServerPid was never called, pid is null,
		// ProcessBuilder.start throws NullPointerException, and the catch below turns that into a
		// failed result.
		String pid = OperationInfoManager.getFrServerPid();
		try {
			if ("jps".equals(mark)) {
				return run(null, tool("jps"));
			} else if ("jstat".equals(mark)) {
				return oldUsed(run(null, tool("jstat"), "-gcutil", pid));
			} else if ("jstack".equals(mark)) {
				return run(logFile("jstack_", ".txt"), tool("jstack"), pid);
			} else if ("jmap".equals(mark)) {
				// jmap writes the .hprof itself, so no output file is passed and its console text
				// becomes the details.
				return run(null, tool("jmap"), "-dump:format=b,file=" + logFile("", ".hprof").getAbsolutePath(), pid);
			} else if ("jmapHisto".equals(mark)) {
				return run(logFile("histo_", ".txt"), tool("jmap"), "-histo", pid);
			} else if ("restart".equals(mark)) {
				String command = System.getProperty("operation.restart.command");
				if (!StringUtils.isNotEmpty(command)) {
					return new CMDResult(false, null, "restartCommandNotSet");
				}
				// The property is split on runs of whitespace and the pid appended, e.g. "sh
				// restart.sh -f" with pid 1234 runs as [sh, restart.sh, -f, 1234].
				List<String> args = new ArrayList<String>(Arrays.asList(command.trim().split("\\s+")));
				args.add(pid);
				return run(null, args.toArray(new String[0]));
			}
			// An unmatched or null mark ends here without running anything.
			return new CMDResult(false, null, "unknownCommand");
		} catch (Exception e) {
			OperationLoggerFactory.getLogger().error(mark + " failed: " + e.getMessage(), e);
			// The reason is the mark plus Failed, e.g. jmapHistoFailed, whereas run names the
			// executable, so a non-zero jmap -histo exit gives jmapFailed.
			return new CMDResult(false, null, mark + "Failed");
		}
	}

	private static String tool(String name) {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + name;
	}

	private static File logFile(String prefix, String suffix) {
		File dir = new File(PathUtil.getLogPath());
		// The mkdirs result is ignored; it is false when the folder already exists.
		dir.mkdirs();
		// The stamp runs from year down to millisecond, so file names sort by creation time.
		return new File(dir, prefix + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + suffix);
	}

	/**
	 * Output goes to the file when one is given, else into the details. A non-zero exit fails.
	 */
	private static CMDResult run(File output, String... command) throws Exception {
		// stderr is merged into stdout, so with a file both streams land in it, and without one
		// both end up in details.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		if (output != null) {
			// Once output is redirected to a file, the process input stream is at end at once and
			// the loop below reads nothing.
			builder.redirectOutput(output);
		}
		Process process = builder.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] buffer = new byte[4096];
		// Draining the output before waitFor keeps a child with large output from blocking on a
		// full pipe.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		String details = out.toString().trim();
		if (process.waitFor() != 0) {
			OperationLoggerFactory.getLogger().error(command[0] + " exit " + process.exitValue() + ": " + details);
			// The key comes from the executable's file name, e.g. a path ending in bin/jstack
			// gives jstackFailed.
			return new CMDResult(false, details, new File(command[0]).getName() + "Failed");
		}
		return new CMDResult(true, output == null ? details : output.getPath(), null);
	}

	/**
	 * jstat -gcutil prints a header line and a value line; details become the value of column O.
	 */
	private static CMDResult oldUsed(CMDResult result) {
		if (!result.isResult()) {
			return result;
		}
		String[] lines = result.getDetails().split("\\r?\\n");
		if (lines.length >= 2) {
			List<String> header = Arrays.asList(lines[0].trim().split("\\s+"));
			String[] values = lines[1].trim().split("\\s+");
			// E.g. header "S0 S1 E O M ..." with values "0.00 45.12 30.50 67,89 ..." finds O at
			// index 3, and the details become 67.89 after the comma becomes a dot.
			int index = header.indexOf("O");
			if (index >= 0 && index < values.length && values[index].matches("\\d+([.,]\\d+)?")) {
				return new CMDResult(true, values[index].replace(',', '.'), null);
			}
		}
		// Fewer than two lines, no O column, or a non-numeric value all fail, with the raw output
		// kept in details.
		return new CMDResult(false, result.getDetails(), "jstatUnreadable");
	}
}
