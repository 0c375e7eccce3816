/*
 * Turns each status message from the monitored server process into a memory health grade and, when
 * high memory pressure repeats, drives crash recovery. getFineProcessMessage4Analysis parses the
 * message into the shared static bean. calculateSystemCondition then blends the reported load
 * score with the jstat figure, grades the result, and uses a one-slot queue of high scores to tell
 * a single spike from a repeated one. A repeated high reading that GC analysis confirms stops the
 * operation services, marks a crash, collects a thread stack and a heap dump, and then restarts.
 * The message path locks the manager, while queue pruning locks the queue itself.
 */
package com.fr.plugin.operation.server.core.process;

import com.fr.plugin.operation.logger.OperationLoggerFactory;
import com.fr.plugin.operation.server.bean.CMDResult;
import com.fr.plugin.operation.server.bean.FineProcessBean;
import com.fr.plugin.operation.server.bean.LimitQueue;
import com.fr.plugin.operation.server.bean.ScoreBean;
import com.fr.plugin.operation.server.bean.SystemHealthCondition;
import com.fr.plugin.operation.server.core.cmd.CommandExecutor;
import com.fr.plugin.operation.server.core.help.FrConnector;
import com.fr.plugin.operation.server.core.help.HeartBeatService;
import com.fr.plugin.operation.server.core.help.ServiceManager;
import com.fr.plugin.operation.server.core.memory.GcAnalyzerFactory;
import com.fr.plugin.operation.server.core.service.DumpService;
import com.fr.plugin.operation.server.core.service.ServiceFactory;
import com.fr.plugin.operation.server.info.OperationCondition;
import com.fr.plugin.operation.server.info.OperationInfoManager;
import com.fr.plugin.operation.server.message.MessageHelper;
import com.fr.plugin.operation.service.ProcessService;
import com.fr.plugin.operation.utils.OSUtils;
import com.fr.plugin.operation.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class FineProcessManager {
    /**
     * Sized to one entry, so a second high score offered while the first is still queued is
     * rejected, and that rejection is what starts recovery.
     */
    private static final LimitQueue<ScoreBean> QUEUE = new LimitQueue<ScoreBean>(1);
    /**
     * Age in milliseconds, one minute, after which removeInvalidCondition discards a queued high
     * score.
     */
    private static final long VALID = 60000L;
    /**
     * Minimum gap, five minutes, between two jstack collections during recovery.
     */
    private static final long LOG_RESTRICTION = 300000L;
    private static final FineProcessManager MANAGER = new FineProcessManager();
    /**
     * Shared snapshot of the last reported values and grade; created once in init and overwritten
     * field by field by each message.
     */
    private static FineProcessBean bean;
    /**
     * Zero until the first jstack, so the first recovery always passes the five-minute check.
     */
    private long latestLogTime = 0L;

    private FineProcessManager() {
        init();
    }

    public static FineProcessManager getManager() {
        return MANAGER;
    }

    private void init(){
        if (bean == null) {
            bean = new FineProcessBean();
            String osName;
            if (OSUtils.IS_WINDOWS) {
                osName = "windows";
            } else {
                osName = "linux";
            }
            bean.setOS(osName);
        }
    }

    /**
     * Returns "memory" when the grade is TERRIBLE, otherwise the value of ProcessService.getPID(),
     * or "error" if either lookup throws. A null or empty message skips parsing, so grading relies
     * on jstat, or on the bean's earlier loadScore if jstat fails.
     */
    public synchronized String getFineProcessMessage4Analysis(String message){
        boolean hasUpload = false;
        Map<String, String> map = analysisMessage(message);
        try {
            if (!map.isEmpty()) {
                // Set before any field is parsed, so a message that fails partway still counts as
                // an upload.
                hasUpload = true;
                //正常逻辑，收到管道消息，解析并存入对象
                bean.setUrl(map.get("url"));
                FrConnector.getConnector().init(bean.getUrl());
                // A missing or non-positive cpu field falls back to the system-wide CPU load
                // fraction from SystemSupervisor.
                if (map.get("cpu") != null && Double.parseDouble(map.get("cpu")) > 0) {
                    bean.setCpuRate(Double.parseDouble(map.get("cpu")));
                } else {
                    bean.setCpuRate(SystemSupervisor.getSupervisor().getSystemCpuRate());
                }
                // loadScore and vmMax must be numeric; a bad value throws here and leaves the
                // remaining fields at their previous values.
                bean.setLoadScore(Integer.parseInt(map.get("loadScore")));
                bean.setVmMemoryMax(Long.parseLong(map.get("vmMax")));
                ProcessUserSyncService.getInstance().syncProcessUserInfo(map.get("userConfig"));
                // Hands the releaseOpen flag to DumpService, where it makes heap dumps depend on
                // high memory load.
                DumpService.getInstance().setReleaseOpen(Boolean.parseBoolean(map.get("releaseOpen")));
                // The recorded Xmx is what DumpService uses to size its free-disk check.
                OperationInfoManager.getFrServerRuntimeInfo().setXmx(bean.getVmMemoryMax());
            }
        } catch (Exception e) {
            OperationLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        // Stamped even without an upload, so the bean's time tracks the latest grading, not the
        // latest message.
        bean.setCurrentTime(System.currentTimeMillis());

        calculateSystemCondition(hasUpload);

        try {
            if (bean.getSystemHealthyCondition().equals(SystemHealthCondition.TERRIBLE)) {
                OperationLoggerFactory.getLogger().info(bean.toString());
                return "memory";
            } else {
                return ProcessService.getPID();
            }
        } catch (Exception e) {
            OperationLoggerFactory.getLogger().error(e.getMessage(), e);
            OperationLoggerFactory.getLogger().error("restart FineOperation");
            return "error";
        }
    }

    private synchronized void calculateSystemCondition(boolean hasUpload) {
        // jstat details are read as a percentage, e.g. "85.3" gives oldUsed 0.853; -1 is kept when
        // the call fails.
        CMDResult result = CommandExecutor.call("jstat");
        double oldUsed = -1;
        if (result.isResult()) {
            oldUsed = Double.parseDouble(result.getDetails()) / 100;
        }
        double loadScore = bean.getLoadScore();
        double memoryRate = getMemoryRate(oldUsed, loadScore, hasUpload);
        SystemHealthCondition condition = getCurrentCondition(memoryRate);
        if (condition.equals(SystemHealthCondition.TERRIBLE)) {
            OperationLoggerFactory.getLogger().info("hasUpload: " + hasUpload);
            OperationLoggerFactory.getLogger().info("jstat oldUsed: " + oldUsed);
        }
        bean.setSystemHealthyCondition(condition);
        // Only grades scoring at least TERRIBLE's score enter the queue; lower grades leave any
        // queued score in place.
        if (condition.getScore() >= SystemHealthCondition.TERRIBLE.getScore()) {
            // Stale entries are pruned only when the process reported, so without uploads a queued
            // score of any age still counts.
            if (hasUpload) {
                removeInvalidCondition();
            }
            ScoreBean scoreBean = new ScoreBean("memory", condition, hasUpload, loadScore, oldUsed);
            bean.setCurrentTime(scoreBean.getCreateTime());
            // A first high score is accepted and only waits; the GC state is checked only when a
            // score is already queued.
            if (!QUEUE.offer(scoreBean)) {
                GcAnalyzerFactory.getAnalyzer().analysisGcInfo();
                if (!GcAnalyzerFactory.getAnalyzer().isMemoryLoadHigh()) {
                    //Full GC但是GC后内存充足，不留时间
                    QUEUE.clear();
                    return;
                }
                // From here the operation side treats the server as crashed, so heartbeat and
                // services stop before diagnostics run.
                HeartBeatService.getHandler().stop();
                ServiceManager.getManager().stopAllService();
                OperationInfoManager.getOperationServerRuntimeInfo().setRuntimeCondition(OperationCondition.CRASH);
                OperationInfoManager.setIsCrash();
                // jstack runs only if more than five minutes have passed since the last one; the
                // interrupt checks return without clearing the queue.
                if (System.currentTimeMillis() - latestLogTime > LOG_RESTRICTION) {
                    if (OperationInfoManager.isBeInterrupt()) {
                        return;
                    }
                    ServiceFactory.getService("jstack").execute(true);
                    latestLogTime = System.currentTimeMillis();
                } else {
                    OperationLoggerFactory.getLogger().error("can not collect log in 5 min");
                }
                if (OperationInfoManager.isBeInterrupt()) {
                    return;
                }
                // The message with code 265 and the restart follow only a successful jmap run;
                // otherwise the queue is still cleared, so the next high score starts over.
                if (ServiceFactory.getService("jmap").execute()) {
                    MessageHelper.getHelper().sendMessages("265");
                    ServiceFactory.getService("restart").execute();
                }
                QUEUE.clear();
            }
        }
    }

    /**
     * Example: loadScore 70 and oldUsed 0.853 with an upload give min(70, 85.3) = 70; without an
     * upload 85.3; with oldUsed -1, just 70.
     */
    private double getMemoryRate(double oldUsed, double loadScore, boolean hasUpload) {
        int percent = 100;
        if (oldUsed == -1) {
            return loadScore;
        }
        if (hasUpload) {
            //取报告的内存使用率和jstat内存使用率中较小的那一个
            return Math.min(loadScore, percent * oldUsed);
        }
        //没有报告时全量使用jstat原始数据
        return percent * oldUsed;
    }

    /**
     * Drops the queued score once it is older than VALID, so two high readings more than a minute
     * apart do not escalate.
     */
    public void removeInvalidCondition() {
        synchronized (QUEUE) {
            ScoreBean queuedScore = QUEUE.getSolveEx(0);
            if (queuedScore != null && System.currentTimeMillis() - queuedScore.getCreateTime() > VALID) {
                QUEUE.remove(0);
            }
        }
    }

    /**
     * Thresholds are the enum scores checked from HIGH upward; any rate below HIGH's score is
     * NORMAL.
     */
    private SystemHealthCondition getCurrentCondition(double memoryRate) {
        if (memoryRate >= SystemHealthCondition.HIGH.getScore()) {
            if (memoryRate >= SystemHealthCondition.DANGER.getScore()) {
                if (memoryRate >= SystemHealthCondition.TERRIBLE.getScore()) {
                    return SystemHealthCondition.TERRIBLE;
                } else {
                    return SystemHealthCondition.DANGER;
                }
            } else {
                return SystemHealthCondition.HIGH;
            }
        } else {
            return SystemHealthCondition.NORMAL;
        }
    }

    /**
     * Expects alternating keys and values with an even number of comma-separated parts, e.g.
     * "cpu,0.4,loadScore,70" maps cpu to 0.4 and loadScore to 70. The -1 limit keeps trailing
     * empty values, and a repeated key keeps its last value.
     */
    private Map<String, String> analysisMessage(String message) {
        Map<String, String> map = new HashMap<String, String>();
        if (StringUtils.isNotEmpty(message)) {
            String[] parts = message.split(",", -1);
            for (int index = 0; index < parts.length; index += 2) {
                map.put(parts[index], parts[index + 1]);
            }
        }
        return map;
    }
}
