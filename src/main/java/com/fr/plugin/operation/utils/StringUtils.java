/*
 * Null and the empty string count as empty; a string of spaces does not.
 */
package com.fr.plugin.operation.utils;

/**
 * 字符串工具
 */
public class StringUtils {

	private StringUtils() {
	}

	public static boolean isNotEmpty(String str) {
		return str != null && str.length() > 0;
	}
}
