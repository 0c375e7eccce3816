/*
 * Starts FR holding 50 MB, registers its pid and sets kill as the restart command, then sends the
 * same loadScore 99 heartbeat twice. Each call must answer "memory". After the second call, the
 * crash flag must be set, a jstack_ file and a .hprof file must exist, FR's output must contain
 * message=265, and FR must end.
 */
package com.fr.plugin.operation.server.core.process;

import com.fr.plugin.operation.FrStandIn;
import com.fr.plugin.operation.server.info.OperationInfoManager;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 3: a second TERRIBLE reading within 60 s against an FR whose old generation is full.
 */
public class FineProcessManagerTest {

	private static String fr;

	@AfterClass
	public static void stopFr() throws Exception {
		FrStandIn.stop(fr);
	}

	@Test
	public void secondTerribleReadingDumpsNotifiesAndRestartsFr() throws Exception {
		File logs = FrStandIn.logDir(getClass());
		int port = FrStandIn.freePort();
		fr = FrStandIn.start(logs, port, 50);
		OperationInfoManager.setFrServerPid(fr);
		System.setProperty("operation.restart.command", "kill");
		// The url points at FR's own port, so any request sent to that url is printed into fr.out.
		String message = "url,http://localhost:" + port + "/fr,cpu,0.5,loadScore,99,vmMax,67108864,userConfig,root,releaseOpen,false";

		assertEquals("memory", FineProcessManager.getManager().getFineProcessMessage4Analysis(message));
		assertEquals("memory", FineProcessManager.getManager().getFineProcessMessage4Analysis(message));

		assertTrue(OperationInfoManager.isCrash());
		assertTrue(FrStandIn.has(logs, "jstack_"));
		assertTrue(FrStandIn.has(logs, ".hprof"));
		assertTrue(FrStandIn.read(new File(logs, "fr.out")).contains("message=265"));
		FrStandIn.awaitFrGone();
	}
}
