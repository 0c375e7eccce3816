/*
 * Static state shared by every thread of this server: the watched FR pid, a crash flag, and one
 * runtime-info object each for this server and for FR. main sets the pid before the HTTP server
 * starts; until then readers get null.
 */
package com.fr.plugin.operation.server.info;

/**
 * Process-wide state of the operation server and of the FR process it guards.
 */
public class OperationInfoManager {

	private static final OperationServerRuntimeInfo OPERATION_INFO = new OperationServerRuntimeInfo();
	private static final FrServerRuntimeInfo FR_INFO = new FrServerRuntimeInfo();
	/**
	 * The flag is one-way: setIsCrash sets it, and nothing here clears it.
	 */
	private static volatile boolean crash = false;
	private static volatile String frServerPid;

	private OperationInfoManager() {
	}

	public static OperationServerRuntimeInfo getOperationServerRuntimeInfo() {
		return OPERATION_INFO;
	}

	public static FrServerRuntimeInfo getFrServerRuntimeInfo() {
		return FR_INFO;
	}

	public static boolean isCrash() {
		return crash;
	}

	public static void setIsCrash() {
		crash = true;
	}

	/**
	 * Tests the calling thread's own interrupt flag without clearing it, unlike
	 * Thread.interrupted().
	 */
	public static boolean isBeInterrupt() {
		return Thread.currentThread().isInterrupted();
	}

	public static String getFrServerPid() {
		return frServerPid;
	}

	public static void setFrServerPid(String pid) {
		frServerPid = pid;
	}

	/**
	 * 运维服务运行信息
	 */
	public static class OperationServerRuntimeInfo {
		private volatile OperationCondition runtimeCondition;

		public void setRuntimeCondition(OperationCondition runtimeCondition) {
			this.runtimeCondition = runtimeCondition;
		}
	}

	/**
	 * FR 运行信息
	 */
	public static class FrServerRuntimeInfo {
		private volatile long xmx;

		public long getXmx() {
			return xmx;
		}

		public void setXmx(long xmx) {
			this.xmx = xmx;
		}
	}
}
