/*
 * Mutable holder for one status report from the FR process. Nothing is validated, and each field
 * keeps its Java default (null, 0, 0.0) until its setter runs.
 */
package com.fr.plugin.operation.server.bean;

/**
 * FR 进程上报的状态
 */
public class FineProcessBean {

	/**
	 * os, cpuRate and currentTime have setters but no getters; toString is the only code here that
	 * reads them back.
	 */
	private String os;
	private String url;
	private double cpuRate;
	private int loadScore;
	private long vmMemoryMax;
	private long currentTime;
	private SystemHealthCondition systemHealthyCondition;

	public void setOS(String os) {
		this.os = os;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setCpuRate(double cpuRate) {
		this.cpuRate = cpuRate;
	}

	public int getLoadScore() {
		return loadScore;
	}

	public void setLoadScore(int loadScore) {
		this.loadScore = loadScore;
	}

	public long getVmMemoryMax() {
		return vmMemoryMax;
	}

	public void setVmMemoryMax(long vmMemoryMax) {
		this.vmMemoryMax = vmMemoryMax;
	}

	public void setCurrentTime(long currentTime) {
		this.currentTime = currentTime;
	}

	public SystemHealthCondition getSystemHealthyCondition() {
		return systemHealthyCondition;
	}

	public void setSystemHealthyCondition(SystemHealthCondition systemHealthyCondition) {
		this.systemHealthyCondition = systemHealthyCondition;
	}

	@Override
	public String toString() {
		// Fields that were never set print as null or 0, so a partial report still yields one
		// complete log line.
		return "FineProcessBean{os=" + os + ", url=" + url + ", cpuRate=" + cpuRate + ", loadScore=" + loadScore
				+ ", vmMemoryMax=" + vmMemoryMax + ", currentTime=" + currentTime
				+ ", systemHealthyCondition=" + systemHealthyCondition + "}";
	}
}
