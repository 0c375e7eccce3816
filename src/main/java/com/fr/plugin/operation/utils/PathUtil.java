/*
 * The property is read on every call, so a change takes effect at once.
 */
package com.fr.plugin.operation.utils;

/**
 * 日志目录：系统属性 operation.log.path，默认工作目录下的 logs
 */
public class PathUtil {

	private PathUtil() {
	}

	public static String getLogPath() {
		return System.getProperty("operation.log.path", "logs");
	}
}
