/*
 * Records a service run as one info line in the shared FineOperation log, giving the function, the
 * result and the reason; nothing is stored.
 */
package com.fr.plugin.operation.server.metric;

import com.fr.plugin.operation.logger.OperationLoggerFactory;
import com.fr.plugin.operation.server.bean.MetricBean;
import com.fr.plugin.operation.server.fun.FunctionType;

/**
 * 功能执行记录
 */
public class MetricRecorder {

	private static final MetricRecorder RECORDER = new MetricRecorder();

	private MetricRecorder() {
	}

	public static MetricRecorder getRecorder() {
		return RECORDER;
	}

	public void simpleMetricResolve(FunctionType type, MetricBean bean) {
		OperationLoggerFactory.getLogger().info("metric function: " + type + ", result: " + bean.isResult() + ", reason: " + bean.getReason());
	}
}
