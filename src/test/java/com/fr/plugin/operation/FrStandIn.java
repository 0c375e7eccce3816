/*
 * Helpers for integration tests that run the operation server against a separately started FR
 * script. A test calls logDir to get an empty per-class folder and point operation.log.path at it.
 * It then calls start to launch the script and wait until fr.out reports that it is serving, and
 * calls stop at the end. await and post poll every half second and give up after a bounded number
 * of tries.
 */
package com.fr.plugin.operation;

import com.fr.plugin.operation.server.core.process.SystemSupervisor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

/**
 * Test help: a log folder per test class, the FR stand-in (stubs/start-fr.sh) as FR, and waiting.
 */
public final class FrStandIn {

	private FrStandIn() {
	}

	public static File logDir(Class<?> test) throws Exception {
		File dir = new File("target/test-logs", test.getSimpleName());
		dir.mkdirs();
		for (File file : dir.listFiles()) {
			Files.delete(file.toPath());
		}
		// Must be set before the server uses it; PathUtil reads the property on each call.
		System.setProperty("operation.log.path", dir.getPath());
		return dir;
	}

	/**
	 * Starts the stand-in holding mb megabytes and returns its pid once it serves.
	 */
	public static String start(File logs, int port, int mb) throws Exception {
		ProcessBuilder builder = new ProcessBuilder("stubs/start-fr.sh");
		builder.environment().put("OPERATION_LOG_PATH", logs.getPath());
		builder.environment().put("FR_PORT", String.valueOf(port));
		builder.environment().put("FR_MB", String.valueOf(mb));
		Process process = builder.start();
		// The script must print the pid as its first line of output.
		String pid = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine().trim();
		process.waitFor();
		final File out = new File(logs, "fr.out");
		await(new Condition() {
			public boolean holds() throws Exception {
				return read(out).contains("FR stand-in on port");
			}
		});
		return pid;
	}

	public static void stop(String pid) throws Exception {
		new ProcessBuilder("kill", pid).start().waitFor();
	}

	public static void awaitFrGone() throws Exception {
		await(new Condition() {
			public boolean holds() {
				return !SystemSupervisor.getSupervisor().hasFR();
			}
		});
	}

	public static int freePort() throws Exception {
		// Port 0 lets the OS pick an unused port, and the socket is closed so the caller can bind
		// that port.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/**
	 * finedb.url of a fresh in-memory table operationConfig holding the given rows.
	 */
	public static void config(String rows) {
		// E.g. config("('dump', 1)") appends an insert after the create; H2 needs the escaped \;
		// between statements in INIT, and an empty string creates the table with no rows.
		System.setProperty("finedb.url", "jdbc:h2:mem:test;NON_KEYWORDS=VALUE;INIT=create table operationConfig(name varchar(64), value int)"
				+ (rows.isEmpty() ? "" : "\\;insert into operationConfig values " + rows));
	}

	public static String read(File file) throws Exception {
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}

	public static boolean has(File dir, String part) {
		for (String name : dir.list()) {
			if (name.contains(part)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Posts the body, retrying while the server is not yet up, and returns the reply.
	 */
	public static String post(String url, String body) throws Exception {
		for (int attempt = 0; ; attempt++) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
				// The \A delimiter makes next return the whole body as one token; an empty body
				// throws NoSuchElementException.
				return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
			} catch (java.net.ConnectException e) {
				// Makes up to 62 attempts with half a second between them, about 30 seconds; only
				// refused connections are retried, and other errors propagate at once.
				if (attempt > 60) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	public static void await(Condition condition) throws Exception {
		for (int i = 0; i < 120 && !condition.holds(); i++) {
			Thread.sleep(500);
		}
		// Checks once more after the last sleep, so a condition that becomes true at the very end
		// still passes.
		if (!condition.holds()) {
			throw new AssertionError("timed out");
		}
	}

	/**
	 * What a test waits for.
	 */
	public interface Condition {
		boolean holds() throws Exception;
	}
}
