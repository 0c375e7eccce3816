package com.fr.plugin.operation.server.fun;

/**
 * 可开关的运维功能，名称即 operationConfig 中的行名
 */
public enum FunctionType {
	DUMP
}
