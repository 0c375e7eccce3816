/*
 * Without an @ in the name, indexOf gives -1 and substring throws StringIndexOutOfBoundsException.
 */
package com.fr.plugin.operation.service;

import java.lang.management.ManagementFactory;

/**
 * 本进程信息
 */
public class ProcessService {

	private ProcessService() {
	}

	/**
	 * The runtime name is "pid@host".
	 */
	public static String getPID() {
		String name = ManagementFactory.getRuntimeMXBean().getName();
		return name.substring(0, name.indexOf('@'));
	}
}
