/*
 * Acts as the heartbeat endpoint for the monitored FR process and watches for the heartbeat
 * stopping. Each request is answered with an analysis reply and stamps the receive time. The first
 * request starts a one-thread scheduler that calls run() every 45 seconds. When the gap since the
 * last request exceeds the configured monitor minutes, the server is marked as crashed. Then, if
 * the FR process is present, it is dumped and possibly restarted; otherwise a missing-process
 * check runs. stop() drops the scheduler so that the next request starts it again.
 */
package com.fr.plugin.operation.server.core.help;

import com.fr.plugin.operation.concurrent.NamedThreadFactory;
import com.fr.plugin.operation.logger.OperationLoggerFactory;
import com.fr.plugin.operation.server.config.FineDB;
import com.fr.plugin.operation.server.core.process.FineProcessManager;
import com.fr.plugin.operation.server.core.process.SystemSupervisor;
import com.fr.plugin.operation.server.core.service.ServiceFactory;
import com.fr.plugin.operation.server.info.OperationCondition;
import com.fr.plugin.operation.server.info.OperationInfoManager;
import com.fr.plugin.operation.web.HttpAnalysisService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 心跳服务
 * 超过配置的监控时长未收到连接时，诊断处理并重启
 */
public class HeartBeatService implements Runnable{
	
	/**
	 * Request handling and the dump/restart steps share this lock, so a heartbeat is not answered
	 * while recovery is running.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Stays true until the first request starts the scheduler, and stop() sets it back to true.
	 */
	private static volatile boolean first_connect = true;
	/** 心跳检测间隔（秒）*/
	private static final int check_interval = 45;
	
	private static ScheduledExecutorService schedule;
	/**
	 * Millisecond time of the last heartbeat; it is written by request threads and read by the
	 * scheduler thread.
	 */
	private static volatile long lastReceiveTime = 0;
	
	private static final HeartBeatService handler = new HeartBeatService();

	private HeartBeatService() {
	}
	
	public static HeartBeatService getHandler() {
		return handler;
	}

	/**
	 * 连接，并解析接收到的消息
	 */
	public void connectAndAnalysisMessage(HttpServletRequest request, HttpServletResponse response) {
		synchronized (LOCK) {
			// The reply is built by the process manager from the payload parsed out of the
			// request, and it is written before the receive time is stamped.
			HttpAnalysisService.writeResultToResponse(request, response, FineProcessManager.getManager().getFineProcessMessage4Analysis(HttpAnalysisService.getResultInRequest(request)));
			lastReceiveTime = System.currentTimeMillis();
			if (first_connect) {
				OperationLoggerFactory.getLogger().info("update information");
				// start() itself skips the work when a scheduler already exists, so calling it
				// under the lock creates at most one scheduler.
				start();
				first_connect = false;
			}
		}
	}
	
	
	@Override
	public void run() {
		// The configured timeout in minutes; for example, 3 gives a needPeriod of 180000 ms, which
		// a 45-second check notices at most about 45 s late.
		int times = FineDB.getInstance().getInt("operationConfig","monitor");
		long period = System.currentTimeMillis() - lastReceiveTime;
		long needPeriod = 1000L * 60 * times;
		if(period > needPeriod){
			OperationInfoManager.getOperationServerRuntimeInfo().setRuntimeCondition(OperationCondition.CRASH);
			// Restamping makes the next timeout measure from now, so a dead process is handled
			// once per timeout rather than on every 45-second check.
			lastReceiveTime = System.currentTimeMillis();
			OperationLoggerFactory.getLogger().error("Lost connect with FR");
			if (SystemSupervisor.getSupervisor().hasFR()) {
				synchronized (LOCK) {
					// The CPU rate is compared as a fraction, so a thread dump is taken only above
					// 85% load.
					if(SystemSupervisor.getSupervisor().getSystemCpuRate() > 0.85){
						ServiceFactory.getService("jstack").execute(true);
					}
					// The restart runs only when the jmap service reports success.
					if (ServiceFactory.getService("jmap").execute()) {
						ServiceFactory.getService("restart").execute();
					}
				}
			} else {
				SystemSupervisor.getSupervisor().processMissCheck();
			}
		}
	}

	/**
	 * 停止开启的服务
	 */
	public void stop() {
		try {
			if (schedule != null){
				schedule.shutdownNow();
			}
		} catch (Exception err) {
			OperationLoggerFactory.getLogger().error(err.getMessage(), err);
		}
		// Cleared even if the shutdown threw, so that a later start() builds a new scheduler.
		schedule = null;
		first_connect = true;
	}

	/**
	 * 启动后台服务
	 */
	public void start(){
		if (schedule == null) {
			// Without this stamp, a lastReceiveTime of 0 would make the immediate first run see a
			// gap of decades and treat the process as crashed.
			lastReceiveTime = System.currentTimeMillis();
			schedule = Executors
					.newScheduledThreadPool(1, new NamedThreadFactory(
							HeartBeatService.class));
			// The initial delay is 0, so the first check runs at once; the later checks are spaced
			// 45 seconds apart.
			schedule.scheduleAtFixedRate(getHandler(), 0, check_interval,
					TimeUnit.SECONDS);
		}
	}

}
