/*
 * Runs DumpService with this JVM registered as FR. The first test takes a heap dump and then
 * expects a second attempt to be refused with dumpMuch. The second test configures only a monitor
 * row, then expects executeService to fail with withoutFunction while still writing a histo_ file.
 * With a pid that is not running, beforeExecute must refuse with processMiss.
 */
package com.fr.plugin.operation.server.core.service;

import com.fr.plugin.operation.FrStandIn;
import com.fr.plugin.operation.server.bean.MetricBean;
import com.fr.plugin.operation.server.info.OperationInfoManager;
import com.fr.plugin.operation.service.ProcessService;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 6, with this test's JVM as FR.
 */
public class DumpServiceTest {

	private File logs;

	@Before
	public void setUp() throws Exception {
		logs = FrStandIn.logDir(getClass());
		OperationInfoManager.setFrServerPid(ProcessService.getPID());
	}

	@After
	public void tearDown() {
		// Clears any finedb.url set during a test so it cannot carry over into the next test.
		System.clearProperty("finedb.url");
	}

	@Test
	public void dumpsTheHeapThenRefusesWithin15Minutes() {
		assertTrue(DumpService.getInstance().execute());
		assertTrue(FrStandIn.has(logs, ".hprof"));

		MetricBean bean = new MetricBean();
		assertFalse(DumpService.getInstance().beforeExecute(bean));
		assertEquals("dumpMuch", bean.getReason());
	}

	@Test
	public void withoutTheDumpRowTakesAHistogramAndRefusesWhenFrIsGone() {
		// Writes a monitor row only, so no dump setting is present.
		FrStandIn.config("('monitor', 3)");
		MetricBean bean = new MetricBean();
		DumpService.getInstance().executeService(bean);
		assertFalse(bean.isResult());
		assertEquals("withoutFunction", bean.getReason());
		assertTrue(FrStandIn.has(logs, "histo_"));

		OperationInfoManager.setFrServerPid("99999999");
		bean = new MetricBean();
		assertFalse(DumpService.getInstance().beforeExecute(bean));
		assertEquals("processMiss", bean.getReason());
	}
}
