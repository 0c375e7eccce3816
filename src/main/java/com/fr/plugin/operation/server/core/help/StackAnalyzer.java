/*
 * Singleton that takes thread dumps with a rate limit: when the server is not marked as crashed,
 * it runs the jstack service at most once every five minutes. Requests that come too soon are only
 * logged at debug level.
 */
package com.fr.plugin.operation.server.core.help;

import com.fr.plugin.operation.logger.OperationLoggerFactory;
import com.fr.plugin.operation.server.core.service.ServiceFactory;
import com.fr.plugin.operation.server.info.OperationInfoManager;

/**
 * 堆栈分析
 */
public class StackAnalyzer {
	
	/**
	 * 5 × 1000 × 60 = 300000 ms between dumps.
	 */
	private static final long RESTRICTION = 5 * 1000 * 60L;
	
	private static final StackAnalyzer ANALYZER = new StackAnalyzer();
	
	/**
	 * Starts at 0, so the first request always prints.
	 */
	private long latestPrintTime = 0;

	private StackAnalyzer() {
	}
	
	public static StackAnalyzer getAnalyzer() {
		return ANALYZER;
	}
	
	public void stackAnalysis(){
		// While the crash state is set, only a warning is logged and no dump is taken.
		if (OperationInfoManager.isCrash()) {
			OperationLoggerFactory.getLogger().warn("crash handle");
		} else {
			printStacks();
		}
	}

	private void printStacks(){
		if (System.currentTimeMillis() - latestPrintTime >= RESTRICTION) {
			latestPrintTime = System.currentTimeMillis();
			ServiceFactory.getService("jstack").execute(true);
		} else {
			OperationLoggerFactory.getLogger().debug("print stacks too much");
		}
	}

}
