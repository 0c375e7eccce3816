/*
 * Logs the loss of the watched FR process and ends this JVM with status 0; System.exit first runs
 * registered shutdown hooks, such as the one OperationServer adds.
 */
package com.fr.plugin.operation.server.core.process;

import com.fr.plugin.operation.logger.OperationLoggerFactory;
import com.fr.plugin.operation.server.info.OperationInfoManager;

/**
 * FR 进程消失时结束运维服务；重启后的 FR 会启动自己的运维服务
 */
public class FineProcessExitHandler {

	private static final FineProcessExitHandler HANDLER = new FineProcessExitHandler();

	private FineProcessExitHandler() {
	}

	public static FineProcessExitHandler getHandler() {
		return HANDLER;
	}

	public void handleProcessExit() {
		OperationLoggerFactory.getLogger().error("FR process " + OperationInfoManager.getFrServerPid() + " is gone, operation server exits");
		System.exit(0);
	}
}
