/*
 * Hands out one shared slf4j logger named FineOperation, so every class here writes to the same
 * log channel.
 */
package com.fr.plugin.operation.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 运维日志
 */
public class OperationLoggerFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger("FineOperation");

	private OperationLoggerFactory() {
	}

	public static Logger getLogger() {
		return LOGGER;
	}
}
