/*
 * Takes a heap dump of the monitored server with the command named by mark(), wrapped in guards.
 * beforeExecute refuses when the server process is gone or a dump started less than 15 minutes
 * ago, and with releaseOpen set it also requires high memory load from the GC analyzer.
 * executeService requires the DUMP function and enough free disk space before running the command.
 * afterExecute records the outcome as a DUMP metric. FineProcessManager sets releaseOpen and the
 * Xmx used for the disk check from each status message.
 */
package com.fr.plugin.operation.server.core.service;

import com.fr.plugin.operation.logger.OperationLoggerFactory;
import com.fr.plugin.operation.server.bean.CMDResult;
import com.fr.plugin.operation.server.bean.MetricBean;
import com.fr.plugin.operation.server.core.cmd.CommandExecutor;
import com.fr.plugin.operation.server.core.memory.GcAnalyzerFactory;
import com.fr.plugin.operation.server.core.process.SystemSupervisor;
import com.fr.plugin.operation.server.fun.FunctionHolder;
import com.fr.plugin.operation.server.fun.FunctionType;
import com.fr.plugin.operation.server.info.OperationInfoManager;
import com.fr.plugin.operation.server.log.FineLogCleaner;
import com.fr.plugin.operation.server.metric.MetricRecorder;
import com.fr.plugin.operation.utils.PathUtil;

import java.io.File;

public class DumpService extends BaseService {
    private static final DumpService SERVICE = new DumpService();

    /**
     * Fifteen minutes in milliseconds between accepted dumps.
     */
    private static final long DUMP_INTERVAL = 15 * 60 * 1000;

    /**
     * Zero means no dump yet, so the first request always passes the interval check.
     */
    private long lastDumpTime = 0L;

    /**
     * False until a status message in FineProcessManager sets it.
     */
    private boolean releaseOpen = false;

    private DumpService() {
    }

    public static DumpService getInstance() {
        return SERVICE;
    }

    @Override
    protected boolean beforeExecute(MetricBean bean) {
        if (!SystemSupervisor.getSupervisor().hasFR()) {
            OperationLoggerFactory.getLogger().debug("FR is not alive, not dump");
            bean.setResult(false);
            bean.setReason("processMiss");
            return false;
        }
        // Synchronized on the singleton so two concurrent requests cannot both pass the interval
        // check.
        synchronized (SERVICE) {
            if (this.lastDumpTime == 0L || System.currentTimeMillis() - this.lastDumpTime >= DUMP_INTERVAL) {
                // Recorded before the releaseOpen test, so a request refused for low memory load
                // still starts a new 15-minute wait.
                this.lastDumpTime = System.currentTimeMillis();
            } else {
                bean.setResult(false);
                bean.setReason("dumpMuch");
                return false;
            }
        }
        if (releaseOpen) {
            //开启releaseOpen时，只在内存占用率过高的时候采集dump
            return GcAnalyzerFactory.getAnalyzer().isMemoryLoadHigh();
        }
        // When releaseOpen refuses the dump, the bean's result and reason are left unset.
        return true;
    }

    @Override
    protected void executeService(MetricBean bean, Object... args) {
        if (FunctionHolder.getInstance().hasFunction(FunctionType.DUMP)) {
            try {
                File file = new File(PathUtil.getLogPath());
                if (!file.exists()) {
                    file.mkdirs();
                }
                long xmx = OperationInfoManager.getFrServerRuntimeInfo().getXmx();
                // A dump is taken to be up to Xmx in size, so twice Xmx must be free; e.g. Xmx of
                // 4 GiB needs 8 GiB free. With Xmx still 0, the check always passes.
                if (file.getFreeSpace() < 2 * xmx) {
                    //剩余空间少于2次dump的体积时，清除过期的log
                    FineLogCleaner.getCleaner().cleanExpiredLog();
                    if (file.getFreeSpace() < 2 * xmx) {
                        bean.setResult(false);
                        bean.setReason("diskSpreeNotEnough");
                        return;
                    }
                }
            } catch (Exception e) {
                // Any failure while checking the directory is reported with the same reason as too
                // little space.
                OperationLoggerFactory.getLogger().error(e.getMessage(), e);
                bean.setResult(false);
                bean.setReason("diskSpreeNotEnough");
                return;
            }
            CMDResult result = CommandExecutor.call(mark());
            bean.setResult(result.isResult());
            bean.setReason(result.getReason());
        } else {
            bean.setResult(false);
            bean.setReason("withoutFunction");
            // Without the DUMP function, a histogram command still runs, but its result is not
            // recorded in the bean.
            CommandExecutor.call("jmapHisto");
        }
    }

    @Override
    protected void afterExecute(MetricBean bean) {
        MetricRecorder.getRecorder().simpleMetricResolve(FunctionType.DUMP, bean);
    }

    @Override
    public String mark() {
        return "jmap";
    }

    public void setReleaseOpen(boolean releaseOpen) {
        this.releaseOpen = releaseOpen;
    }
}
