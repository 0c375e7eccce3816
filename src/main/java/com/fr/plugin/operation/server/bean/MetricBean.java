/*
 * Filled during BaseService.execute; result stays false and reason null unless executeService sets
 * them.
 */
package com.fr.plugin.operation.server.bean;

/**
 * 服务执行记录
 */
public class MetricBean {

	private boolean result;
	private String reason;

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
