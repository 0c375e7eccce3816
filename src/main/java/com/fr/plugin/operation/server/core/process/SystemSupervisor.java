/*
 * Watches the host and the monitored server process from a single scheduled thread.
 * systemHealthCheck starts the schedule once, running this singleton 10 seconds later and then
 * every 30 seconds. Each run checks free physical memory and CPU load while checking is enabled,
 * and always checks that the server's PID is still listed by jps. stopPartCheck turns off only the
 * host checks, while stopCheck ends the schedule.
 */
package com.fr.plugin.operation.server.core.process;

import com.fr.plugin.operation.concurrent.NamedThreadFactory;
import com.fr.plugin.operation.logger.OperationLoggerFactory;
import com.fr.plugin.operation.server.bean.CMDResult;
import com.fr.plugin.operation.server.core.cmd.CommandExecutor;
import com.fr.plugin.operation.server.core.help.StackAnalyzer;
import com.fr.plugin.operation.server.info.OperationCondition;
import com.fr.plugin.operation.server.info.OperationInfoManager;
import com.fr.plugin.operation.utils.StringUtils;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class SystemSupervisor implements Runnable {
    /**
     * 500 MiB; free physical memory below this only logs a warning.
     */
    private static final long PHYSICAL_LIMIT = 500L * 1024L * 1024L;

    /**
     * Guarded by CHECK_LOCK, so stopPartCheck cannot take effect in the middle of a memory and CPU
     * check.
     */
    private boolean check = true;
    private static final Object CHECK_LOCK = new Object();
    private static final SystemSupervisor SUPERVISOR = new SystemSupervisor();
    private ScheduledExecutorService service = null;

    private SystemSupervisor() {
    }

    public static SystemSupervisor getSupervisor() {
        return SUPERVISOR;
    }

    private static final OperatingSystemMXBean MX_BEAN = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);


    public long getPhysicalFreeSize() {
        return MX_BEAN.getFreePhysicalMemorySize();
    }

    public long getTotalPhysicalSize() {
        return MX_BEAN.getTotalPhysicalMemorySize();
    }

    /**
     * Whole-system CPU load as a fraction; FineProcessManager uses it when a message carries no
     * positive cpu value.
     */
    public double getSystemCpuRate() {
        return MX_BEAN.getSystemCpuLoad();
    }

    @Override
    public void run() {
        synchronized (CHECK_LOCK) {
            if (check) {
                physicalMemoryCheck();
                cpuCheck();
            }
        }
        // Outside the lock and the flag, so a lost process is still detected after stopPartCheck.
        processMissCheck();
    }

    private void physicalMemoryCheck() {
        if (getPhysicalFreeSize() < PHYSICAL_LIMIT) {
            OperationLoggerFactory.getLogger().warn("Physical Memory is not enough!");
        }
    }

    public void cpuCheck() {
        // 0.9 means system CPU load above 90 percent.
        if (MX_BEAN.getSystemCpuLoad() > 0.9) {
            //cpu利用率极高时自动记录一次线程栈
            StackAnalyzer.getAnalyzer().stackAnalysis();
        }
    }

    public void processMissCheck() {
        try {
            if (!hasFR()) {
                // 处理进程消失的问题
                FineProcessExitHandler.getHandler().handleProcessExit();
            }
        } catch (Exception e) {
            OperationLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    public void systemHealthCheck() {
        if (service == null) {
            service = Executors.newScheduledThreadPool(1, new NamedThreadFactory(SystemSupervisor.class));
            // The service field blocks a second start; stopCheck resets it so the schedule can be
            // started again.
            service.scheduleAtFixedRate(getSupervisor(), 10, 30, TimeUnit.SECONDS);
        }
    }

    public boolean hasFR() {
        CMDResult result = CommandExecutor.call("jps");
        // A failed jps call or empty output counts as the server being present, so only a listing
        // without the PID marks CRASH.
        if (result.isResult()) {
            String details = result.getDetails();
            String frServerPid = OperationInfoManager.getFrServerPid();
            // jps prints one "pid name" line per JVM, so the pid must stand whole at a line's start.
            if (StringUtils.isNotEmpty(details)
                    && !Pattern.compile("(?m)^" + Pattern.quote(frServerPid) + "\\b").matcher(details).find()) {
                // hasFR also gates DumpService, so a failed presence check there marks the
                // operation server CRASH as well.
                OperationInfoManager.getOperationServerRuntimeInfo().setRuntimeCondition(OperationCondition.CRASH);
                return false;
            }
        }
        return true;
    }

    public void stopPartCheck() {
        synchronized (CHECK_LOCK) {
            check = false;
        }
    }

    public void stopCheck() {
        if (service != null) {
            // shutdownNow interrupts a run in progress; clearing the field lets systemHealthCheck
            // schedule again.
            service.shutdownNow();
            service = null;
        }
    }

}
