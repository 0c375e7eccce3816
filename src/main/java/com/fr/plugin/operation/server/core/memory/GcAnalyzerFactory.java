/*
 * Chooses the GC log analyzer when it holds GC messages, and otherwise falls back to the JMX event
 * analyzer.
 */
package com.fr.plugin.operation.server.core.memory;

/**
 * Gc分析器工厂
 */
public class GcAnalyzerFactory {
	
	private GcAnalyzerFactory() {
	}

	public static JvmGcAnalyzer getAnalyzer() {
		if (GcLogAnalyzer.getAnalyzer().hasGcMessages()) {
			return GcLogAnalyzer.getAnalyzer();
		} else {
			return GcEventAnalyzer.getAnalyzer();
		} 
	}

}
