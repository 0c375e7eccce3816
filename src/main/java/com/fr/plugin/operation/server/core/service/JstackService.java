/*
 * Singleton whose mark makes CommandExecutor write the FR process's thread stacks to a jstack_
 * file.
 */
package com.fr.plugin.operation.server.core.service;

/**
 * 线程栈采集
 */
public class JstackService extends BaseService {

	private static final JstackService SERVICE = new JstackService();

	private JstackService() {
	}

	public static JstackService getInstance() {
		return SERVICE;
	}

	@Override
	public String mark() {
		return "jstack";
	}
}
