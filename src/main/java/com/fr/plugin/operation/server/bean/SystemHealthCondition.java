/*
 * Constants are declared in rising score order, so ordinal and score grow together.
 */
package com.fr.plugin.operation.server.bean;

/**
 * 健康状况及其内存分数阈值
 */
public enum SystemHealthCondition {
	NORMAL(0), HIGH(80), DANGER(90), TERRIBLE(95);

	private final int score;

	SystemHealthCondition(int score) {
		this.score = score;
	}

	public int getScore() {
		return score;
	}
}
