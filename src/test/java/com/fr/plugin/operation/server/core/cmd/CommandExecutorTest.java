/*
 * Runs the JDK-tool commands against this test's own JVM by registering its pid as FR's pid before
 * each test. jstack must leave a jstack_ file in the log directory. restart must fail while
 * operation.restart.command is unset and succeed once it is set. jstat must give an old-generation
 * percentage from 0 to 100, and fail with jstatFailed for a pid that is not running.
 */
package com.fr.plugin.operation.server.core.cmd;

import com.fr.plugin.operation.FrStandIn;
import com.fr.plugin.operation.server.bean.CMDResult;
import com.fr.plugin.operation.server.core.service.ServiceFactory;
import com.fr.plugin.operation.server.info.OperationInfoManager;
import com.fr.plugin.operation.service.ProcessService;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 8 and the JDK tools, with this test's JVM as FR.
 */
public class CommandExecutorTest {

	private File logs;

	@Before
	public void setUp() throws Exception {
		logs = FrStandIn.logDir(getClass());
		OperationInfoManager.setFrServerPid(ProcessService.getPID());
	}

	@Test
	public void jstackSavesAThreadDumpAndRestartRunsTheCommand() throws Exception {
		assertTrue(ServiceFactory.getService("jstack").execute(true));
		assertTrue(FrStandIn.has(logs, "jstack_"));

		assertFalse(ServiceFactory.getService("restart").execute());
		// kill -0 sends no signal, so running this command leaves every process alive, this JVM
		// included.
		System.setProperty("operation.restart.command", "kill -0");
		assertTrue(ServiceFactory.getService("restart").execute());
	}

	@Test
	public void jstatGivesTheOldGenerationPercentAndAFailingToolFails() {
		CMDResult result = CommandExecutor.call("jstat");
		assertTrue(result.isResult());
		double oldUsed = Double.parseDouble(result.getDetails());
		assertTrue(oldUsed >= 0 && oldUsed <= 100);

		// A pid that is expected not to be running, so jstat cannot attach.
		OperationInfoManager.setFrServerPid("99999999");
		result = CommandExecutor.call("jstat");
		assertFalse(result.isResult());
		assertEquals("jstatFailed", result.getReason());
	}
}
