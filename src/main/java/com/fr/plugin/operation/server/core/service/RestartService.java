/*
 * Singleton whose mark makes CommandExecutor run the configured restart command with the FR pid
 * appended.
 */
package com.fr.plugin.operation.server.core.service;

/**
 * 重启 FR
 */
public class RestartService extends BaseService {

	private static final RestartService SERVICE = new RestartService();

	private RestartService() {
	}

	public static RestartService getInstance() {
		return SERVICE;
	}

	@Override
	public String mark() {
		return "restart";
	}
}
