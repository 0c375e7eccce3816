/*
 * Singleton that starts and stops the monitoring pieces as a group. Starting cleans logs and then
 * runs the health check, while the heartbeat scheduler starts on the first heartbeat request. Any
 * exception is logged, and a failure in the first step of either method skips the step after it.
 */
package com.fr.plugin.operation.server.core.help;

import com.fr.plugin.operation.logger.OperationLoggerFactory;
import com.fr.plugin.operation.server.core.process.SystemSupervisor;
import com.fr.plugin.operation.server.log.FineLogCleaner;

/**
 * 总体服务启停控制
 */
public class ServiceManager {
		
	private static final ServiceManager MANAGER = new ServiceManager();

	private ServiceManager() {
	}

	public static ServiceManager getManager(){
		return MANAGER;
	}
	
	/**
	 * 启动所有服务
	 */
	public void startAllService() {
		try {
			FineLogCleaner.getCleaner().doCleanJob();
			SystemSupervisor.getSupervisor().systemHealthCheck();
		} catch (Exception err) {
			OperationLoggerFactory.getLogger().error(err.getMessage(), err);
		}
	}
	
	/**
	 * 停止服务
	 */
	public void stopAllService() {
		try {
			HeartBeatService.getHandler().stop();
			SystemSupervisor.getSupervisor().stopPartCheck();
		} catch (Exception err) {
			OperationLoggerFactory.getLogger().error(err.getMessage(), err);
		}
	}
	
}
