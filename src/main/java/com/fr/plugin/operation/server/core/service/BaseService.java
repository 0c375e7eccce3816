/*
 * execute runs executeService only when beforeExecute returns true, and calls afterExecute even if
 * executeService throws.
 */
package com.fr.plugin.operation.server.core.service;

import com.fr.plugin.operation.server.bean.CMDResult;
import com.fr.plugin.operation.server.bean.MetricBean;
import com.fr.plugin.operation.server.core.cmd.CommandExecutor;

/**
 * A service runs its command between beforeExecute and afterExecute and reports the result.
 */
public abstract class BaseService {

	public boolean execute(Object... args) {
		MetricBean bean = new MetricBean();
		try {
			// A false from beforeExecute skips the command, so execute returns the bean's default
			// result, false.
			if (beforeExecute(bean)) {
				executeService(bean, args);
			}
		} finally {
			afterExecute(bean);
		}
		// If executeService throws, afterExecute still runs and the exception propagates in place
		// of this return.
		return bean.isResult();
	}

	protected boolean beforeExecute(MetricBean bean) {
		return true;
	}

	protected void executeService(MetricBean bean, Object... args) {
		CMDResult result = CommandExecutor.call(mark());
		bean.setResult(result.isResult());
		bean.setReason(result.getReason());
	}

	protected void afterExecute(MetricBean bean) {
	}

	public abstract String mark();
}
