/*
 * Immutable score snapshot stamped with wall-clock milliseconds when constructed; only the
 * creation time can be read back from outside.
 */
package com.fr.plugin.operation.server.bean;

/**
 * 一次高内存分数，带创建时间
 */
public class ScoreBean {

	private final String type;
	private final SystemHealthCondition condition;
	private final boolean hasUpload;
	private final double loadScore;
	private final double oldUsed;
	private final long createTime = System.currentTimeMillis();

	public ScoreBean(String type, SystemHealthCondition condition, boolean hasUpload, double loadScore, double oldUsed) {
		this.type = type;
		this.condition = condition;
		this.hasUpload = hasUpload;
		this.loadScore = loadScore;
		this.oldUsed = oldUsed;
	}

	public long getCreateTime() {
		return createTime;
	}
}
