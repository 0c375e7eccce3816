/*
 * Registry filled once at class load and keyed by each service's mark; an unknown mark gives null,
 * and a duplicate mark would replace the earlier entry.
 */
package com.fr.plugin.operation.server.core.service;

import java.util.HashMap;
import java.util.Map;

/**
 * 按标记取服务
 */
public class ServiceFactory {

	private static final Map<String, BaseService> SERVICES = new HashMap<String, BaseService>();

	static {
		BaseService[] services = {JstackService.getInstance(), DumpService.getInstance(), RestartService.getInstance()};
		for (BaseService service : services) {
			SERVICES.put(service.mark(), service);
		}
	}

	private ServiceFactory() {
	}

	public static BaseService getService(String mark) {
		return SERVICES.get(mark);
	}
}
