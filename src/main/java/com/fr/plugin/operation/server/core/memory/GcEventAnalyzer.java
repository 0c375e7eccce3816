/*
 * Judges the FR server's memory load from its garbage-collector MXBeans, which are read over a
 * local JMX connection. visitMxBean attaches to the server's pid, gets or starts its management
 * agent, connects, and returns bean proxies. analysisGcInfo reads the JVM start time once and
 * takes each collector's last GC info. It labels the parallel young and old collectors as minor or
 * major, sorts the messages, and passes them to LoadScoreCalculator. If the beans cannot be
 * reached, the GC log analyzer takes over and getGcInfoStatus is set to false. From then on
 * isMemoryLoadHigh also delegates to that analyzer, and the flag is never set back to true.
 */
package com.fr.plugin.operation.server.core.memory;

import com.fr.plugin.operation.logger.OperationLoggerFactory;
import com.fr.plugin.operation.server.core.help.JvmAttachService;
import com.fr.plugin.operation.server.info.OperationInfoManager;
import com.fr.plugin.operation.utils.StringUtils;
import com.sun.management.GarbageCollectorMXBean;
import com.sun.management.GcInfo;
import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.PlatformManagedObject;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Gc事件分析
 */
public class GcEventAnalyzer implements JvmGcAnalyzer {

	private static final GcEventAnalyzer ANALYZER = new GcEventAnalyzer();
	/**
	 * Agent property that holds the target JVM's local JMX connector address.
	 */
	private static final String ADDRESS = "com.sun.management.jmxremote.localConnectorAddress";
	private static final String MAJOR_GC = "major gc";
	private static final String MINOR_GC = "minor gc";

	private static final Object LOCK = new Object();

	/**
	 * A value of 0 means the start time has not been read yet, so each analysis retries until a
	 * read succeeds.
	 */
	private volatile long jvmStartTime = 0;
	/**
	 * The connection behind the MXBeans last returned. Their calls go through it, so it is closed
	 * when the next one opens and when an analysis ends.
	 */
	private JMXConnector conn;
	/**
	 * Once this flag is false, load checks use the GC log analyzer for the rest of the singleton's
	 * life.
	 */
	private boolean getGcInfoStatus = true;

	private GcEventAnalyzer() {
	}

	public static GcEventAnalyzer getAnalyzer() {
		return ANALYZER;
	}

	/**
	 * 负载是否过高
	 */
	@Override
	public boolean isMemoryLoadHigh() {
		if (!getGcInfoStatus) {
			OperationLoggerFactory.getLogger().info("used gc log loadScore");
			return GcLogAnalyzer.getAnalyzer().isMemoryLoadHigh();
		}
		// A score of exactly 100 already counts as high load.
		return LoadScoreCalculator.getMemoryLoadScore() >= 100;
	}

	/**
	 * 分析Gc事件
	 */
	@Override
	public void analysisGcInfo() {
		// An unreachable runtime bean leaves the start time unknown; the GC beans below then fail
		// too, and the GC log is used.
		getJvmStartTime();
		OperationLoggerFactory.getLogger().info("get last GcInfo");
		try {
			List<GarbageCollectorMXBean> list = visitMxBean(GarbageCollectorMXBean.class);
			// A null list, rather than an empty one, means the attach or the connection failed.
			if (list == null) {
				GcLogAnalyzer.getAnalyzer().analysisGcInfo();
				OperationLoggerFactory.getLogger().info("get gcInfo failed, used gc log");
				getGcInfoStatus = false;
				return;
			}
			List<GcInfoMessage> gcInfoMessageList = new ArrayList<GcInfoMessage>();
			for (GarbageCollectorMXBean garbageCollectorMXBean : list) {
				GcInfo gcInfo = garbageCollectorMXBean.getLastGcInfo();
				// The message is added to the list before its type is set; only names containing
				// "ps scavenge" or "ps marksweep" are labeled here.
				GcInfoMessage gcInfoMessage = GcInfoMessage.build(jvmStartTime, gcInfo);
				gcInfoMessageList.add(gcInfoMessage);
				if (garbageCollectorMXBean.getName().toLowerCase().contains("ps scavenge")) {
					gcInfoMessage.setGcType(MINOR_GC);
				} else if (garbageCollectorMXBean.getName().toLowerCase().contains("ps marksweep")) {
					gcInfoMessage.setGcType(MAJOR_GC);
				}
			}

			// Messages are sorted in GcInfoMessage's natural order before they are fed to the
			// calculator.
			Collections.sort(gcInfoMessageList);

			for (GcInfoMessage gcInfoMessage : gcInfoMessageList) {
				if (gcInfoMessage.getGcType().equalsIgnoreCase(MINOR_GC)) {
					LoadScoreCalculator.analysisMinorGc(gcInfoMessage);
				} else if (gcInfoMessage.getGcType().equalsIgnoreCase(MAJOR_GC)) {
					LoadScoreCalculator.analysisMajorGc(gcInfoMessage);
				}
			}

		} catch (Exception exe) {
			OperationLoggerFactory.getLogger().error(exe.getMessage(), exe);
		} finally {
			// The connection is closed after every analysis, even a failed one, and the bean
			// proxies returned from it cannot be used after that.
			closeConnector();
		}
	}

	/**
	 * 获取 Jvm 启动时间
	 */
	private void getJvmStartTime() {
		// The start time is cached after the first successful read.
		if (jvmStartTime != 0) {
			return;
		}
		List<RuntimeMXBean> runtimeMXBeans = visitMxBean(RuntimeMXBean.class);
		if (runtimeMXBeans == null) {
			OperationLoggerFactory.getLogger().error("can not get jvmStartTime");
			return;
		}
		// A JVM has a single runtime bean, so this loop assigns the start time once.
		for (RuntimeMXBean runtimeMXBean : runtimeMXBeans) {
			synchronized (LOCK) {
				jvmStartTime = runtimeMXBean.getStartTime();
			}
		}
	}

	private <T extends PlatformManagedObject> List<T> visitMxBean(Class<T> mxBeanInterface) {
		JMXServiceURL jmx = null;
		try {
			// Attach errors are logged and leave jmx null, so the method returns null.
			jmx = getJMXServiceURL(JvmAttachService.attach(OperationInfoManager.getFrServerPid()));
		} catch (Exception e) {
			OperationLoggerFactory.getLogger().error(e.getMessage(), e);
		}
		if (jmx != null) {
			try {
				// The previous connection is closed before it is replaced, because getJvmStartTime
				// and analysisGcInfo each open one.
				closeConnector();
                conn = JMXConnectorFactory.connect(jmx, null);
                return ManagementFactory.getPlatformMXBeans(conn.getMBeanServerConnection(),
                        mxBeanInterface);
			} catch (Exception e) {
				OperationLoggerFactory.getLogger().error(e.getMessage(), e);
			}
		}
		return null;
	}

	private void closeConnector() {
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
				OperationLoggerFactory.getLogger().error(e.getMessage(), e);
			}
			conn = null;
		}
	}

	/**
	 * @param target target jvm that attached
	 */
	private JMXServiceURL getJMXServiceURL(VirtualMachine target)
			throws Exception {
        if (target != null) {
            // If the agent is already running, its published address is reused.
            String connectorAddress = target.getAgentProperties().getProperty(ADDRESS);
            if (StringUtils.isNotEmpty(connectorAddress)) {
                return new JMXServiceURL(connectorAddress);
            }
            // Load agent
            String agent = target.getSystemProperties().getProperty("java.home") + File.separator + "lib" +
                    File.separator + "management-agent.jar";
            // After the agent is loaded, the address is read again; if it is still empty, the
            // method returns null.
            target.loadAgent(agent);
            connectorAddress = target.getAgentProperties().getProperty(ADDRESS);
            if (StringUtils.isNotEmpty(connectorAddress)) {
                return new JMXServiceURL(connectorAddress);
            }
        }
        return null;
    }

}
