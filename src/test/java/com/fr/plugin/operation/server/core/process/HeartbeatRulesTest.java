package com.fr.plugin.operation.server.core.process;

import com.fr.plugin.operation.FrStandIn;
import com.fr.plugin.operation.server.bean.LimitQueue;
import com.fr.plugin.operation.server.bean.ScoreBean;
import com.fr.plugin.operation.server.info.OperationInfoManager;
import com.fr.plugin.operation.service.ProcessService;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The heartbeat rules. FR's pid is not running, so jstat fails and the reported loadScore alone
 * decides the condition.
 */
public class HeartbeatRulesTest {

	private static final FineProcessManager MANAGER = FineProcessManager.getManager();
	private static final String PID = ProcessService.getPID();

	@BeforeClass
	public static void setUp() throws Exception {
		FrStandIn.logDir(HeartbeatRulesTest.class);
		OperationInfoManager.setFrServerPid("99999999");
	}

	@Test
	public void aBrokenOrEmptyMessageStillGetsThePid() {
		assertEquals(PID, MANAGER.getFineProcessMessage4Analysis("url,u,cpu,0.5,loadScore,30,vmMax,big"));
		assertEquals(PID, MANAGER.getFineProcessMessage4Analysis(""));
		assertEquals(PID, MANAGER.getFineProcessMessage4Analysis("url,u,loadScore,30,userConfig,"));
	}

	@Test
	public void terribleFrom95AndOnlyASecondWithin60sRunsGcAnalysis() throws Exception {
		assertEquals(PID, MANAGER.getFineProcessMessage4Analysis("loadScore,94"));
		assertEquals("memory", MANAGER.getFineProcessMessage4Analysis("loadScore,95"));

		Field queue = FineProcessManager.class.getDeclaredField("QUEUE");
		queue.setAccessible(true);
		LimitQueue<ScoreBean> scores = (LimitQueue<ScoreBean>) queue.get(null);
		ScoreBean queued = scores.getSolveEx(0);
		Field createTime = ScoreBean.class.getDeclaredField("createTime");
		createTime.setAccessible(true);
		createTime.setLong(queued, System.currentTimeMillis() - 61000L);
		assertEquals("memory", MANAGER.getFineProcessMessage4Analysis("loadScore,95"));

		// The second reading within 60 s runs the GC analysis. It cannot attach to the missing FR,
		// so it reads the GC log, which is absent here: no pressure, and the queue is cleared.
		assertEquals("memory", MANAGER.getFineProcessMessage4Analysis("loadScore,95"));
		assertTrue(scores.isEmpty());
	}
}
