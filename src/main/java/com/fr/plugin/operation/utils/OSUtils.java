/*
 * Computed once at class load by a case-insensitive prefix check on os.name.
 */
package com.fr.plugin.operation.utils;

/**
 * 操作系统判断
 */
public class OSUtils {

	public static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().startsWith("windows");

	private OSUtils() {
	}
}
