/*
 * Immutable outcome of one external command: success flag, captured output or written file path,
 * and a short failure key, which CommandExecutor leaves null on success.
 */
package com.fr.plugin.operation.server.bean;

/**
 * 命令执行结果
 */
public class CMDResult {

	private final boolean result;
	private final String details;
	private final String reason;

	public CMDResult(boolean result, String details, String reason) {
		this.result = result;
		this.details = details;
		this.reason = reason;
	}

	public boolean isResult() {
		return result;
	}

	public String getDetails() {
		return details;
	}

	public String getReason() {
		return reason;
	}
}
