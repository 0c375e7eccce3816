/*
 * Keeps only the most recent non-null user configuration string; a null report leaves the previous
 * value, and the volatile field makes updates visible to other threads.
 */
package com.fr.plugin.operation.server.core.process;

/**
 * 保存 FR 上报的最新用户配置
 */
public class ProcessUserSyncService {

	private static final ProcessUserSyncService INSTANCE = new ProcessUserSyncService();
	private volatile String userConfig;

	private ProcessUserSyncService() {
	}

	public static ProcessUserSyncService getInstance() {
		return INSTANCE;
	}

	public void syncProcessUserInfo(String userConfig) {
		if (userConfig != null) {
			this.userConfig = userConfig;
		}
	}
}
