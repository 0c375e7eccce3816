/*
 * Starts FR holding 50 MB and registers its pid. The analyzer from GcAnalyzerFactory must then
 * report a high memory load and leave no JMX client thread behind. After FR is stopped, one more
 * analysis must make the factory hand out the GcLogAnalyzer singleton.
 */
package com.fr.plugin.operation.server.core.memory;

import com.fr.plugin.operation.FrStandIn;
import com.fr.plugin.operation.server.info.OperationInfoManager;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Job 7: GC analysis of an FR whose old generation is full, and the fall-back to its gc.log.
 */
public class GcEventAnalyzerTest {

	private static String fr;

	@AfterClass
	public static void stopFr() throws Exception {
		FrStandIn.stop(fr);
	}

	@Test
	public void fullOldGenerationIsHighAndAGoneJvmFallsBackToTheGcLog() throws Exception {
		File logs = FrStandIn.logDir(getClass());
		fr = FrStandIn.start(logs, FrStandIn.freePort(), 50);
		OperationInfoManager.setFrServerPid(fr);

		GcAnalyzerFactory.getAnalyzer().analysisGcInfo();
		assertTrue(GcAnalyzerFactory.getAnalyzer().isMemoryLoadHigh());
		// A leftover thread with this name would show that analysisGcInfo left its connection
		// open.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// each open JMX connection keeps one
			assertFalse(thread.getName().startsWith("JMX client heartbeat"));
		}

		FrStandIn.stop(fr);
		FrStandIn.awaitFrGone();
		// FR is gone, so this run cannot read it live and must switch the factory to the log-based
		// analyzer, which assertSame checks by identity.
		GcAnalyzerFactory.getAnalyzer().analysisGcInfo();
		assertSame(GcLogAnalyzer.getAnalyzer(), GcAnalyzerFactory.getAnalyzer());
	}
}
