/*
 * CRASH is the only state defined, so a condition that was never set is null.
 */
package com.fr.plugin.operation.server.info;

/**
 * 运维服务运行状态
 */
public enum OperationCondition {
	CRASH
}
