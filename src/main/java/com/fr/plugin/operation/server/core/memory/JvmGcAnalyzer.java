/*
 * In GcLogAnalyzer, isMemoryLoadHigh reflects only what the last analysisGcInfo call fed into the
 * score.
 */
package com.fr.plugin.operation.server.core.memory;

/**
 * Gc分析器
 */
public interface JvmGcAnalyzer {

	boolean isMemoryLoadHigh();

	void analysisGcInfo();
}
