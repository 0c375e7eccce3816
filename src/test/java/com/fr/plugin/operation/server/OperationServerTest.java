/*
 * Starts OperationServer in its own JVM against an FR process and checks it over HTTP and by its
 * exit. Class setup starts FR with 1 MB, plants an old file in the log directory, picks a free
 * port and launches the server with that port, the log path and FR's id. Class teardown destroys
 * both processes. NAME_ASCENDING makes a_ run before b_, which must come last because it stops FR.
 */
package com.fr.plugin.operation.server;

import com.fr.plugin.operation.FrStandIn;
import com.fr.plugin.operation.server.core.cmd.CommandExecutor;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 1, 2 and 5: the real start in a child JVM, a heartbeat over HTTP, and the end once FR is gone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OperationServerTest {

	/**
	 * Static so that the class setup, both tests and the class teardown share one FR and one
	 * server.
	 */
	private static File logs;
	private static String fr;
	private static int port;
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		logs = FrStandIn.logDir(OperationServerTest.class);
		fr = FrStandIn.start(logs, FrStandIn.freePort(), 1);
		File expired = new File(logs, "expired.txt");
		expired.createNewFile();
		// Dated eight days back so it counts as expired; a_ waits for the server to delete it.
		expired.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8));
		port = FrStandIn.freePort();
		// The child uses this JVM's java binary and classpath, gets port and log path as system
		// properties, and writes its merged stdout and stderr to server.out in the log directory.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Doperation.port=" + port, "-Doperation.log.path=" + logs.getPath(), OperationServer.class.getName(), fr)
				.redirectErrorStream(true).redirectOutput(new File(logs, "server.out")).start();
	}

	@AfterClass
	public static void stopAll() throws Exception {
		server.destroy();
		FrStandIn.stop(fr);
	}

	@Test
	public void a_heartbeatIsAnsweredWithTheServersPidAndExpiredLogsAreCleaned() throws Exception {
		// The heartbeat body is result= followed by one comma-separated list of alternating keys
		// and values.
		String reply = FrStandIn.post("http://localhost:" + port + "/",
				"result=url,http://localhost:1/fr,cpu,0.5,loadScore,30,vmMax,67108864,userConfig,root,releaseOpen,false");
		String jps = CommandExecutor.call("jps").getDetails();
		// jps prints each JVM as its pid and main class, so finding "<reply> OperationServer"
		// shows the reply is the server's own pid.
		assertTrue(reply + " in " + jps, jps.contains(reply + " OperationServer"));
		FrStandIn.await(new FrStandIn.Condition() {
			public boolean holds() {
				return !new File(logs, "expired.txt").exists();
			}
		});
		assertTrue(new File(logs, "fr.out").exists());
	}

	@Test
	public void b_healthCheckEndsTheServerWhenFrIsGone() throws Exception {
		FrStandIn.stop(fr);
		// The server has up to 50 s to notice FR is gone and must exit with status 0.
		assertTrue(server.waitFor(50, TimeUnit.SECONDS));
		assertEquals(0, server.exitValue());
	}
}
