/*
 * Runs one pass of the heartbeat handler with no heartbeat received, against an FR started with 1
 * MB. It expects a .hprof heap dump in the log directory and expects FR to end, because the
 * restart command is plain kill. Class teardown stops FR in case an assertion fails first.
 */
package com.fr.plugin.operation.server.core.help;

import com.fr.plugin.operation.FrStandIn;
import com.fr.plugin.operation.server.info.OperationInfoManager;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Job 4: no heartbeat within the monitor window of the default FineDB.
 */
public class HeartBeatServiceTest {

	private static String fr;

	@AfterClass
	public static void stopFr() throws Exception {
		FrStandIn.stop(fr);
	}

	@Test
	public void lostHeartbeatDumpsAndRestartsFr() throws Exception {
		File logs = FrStandIn.logDir(getClass());
		fr = FrStandIn.start(logs, FrStandIn.freePort(), 1);
		OperationInfoManager.setFrServerPid(fr);
		System.setProperty("operation.restart.command", "kill");

		HeartBeatService.getHandler().run();

		assertTrue(FrStandIn.has(logs, ".hprof"));
		FrStandIn.awaitFrGone();
	}
}
