/*
 * Deletes regular files in the log folder last changed more than seven days ago and leaves
 * subfolders alone. doCleanJob starts one daemon scheduler, once; it runs a first pass at once and
 * then one every 24 hours. run catches every exception, because one escaping exception would
 * cancel all later runs of a fixed-rate task.
 */
package com.fr.plugin.operation.server.log;

import com.fr.plugin.operation.concurrent.NamedThreadFactory;
import com.fr.plugin.operation.logger.OperationLoggerFactory;
import com.fr.plugin.operation.utils.PathUtil;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 清理日志目录中超过 7 天的文件
 */
public class FineLogCleaner implements Runnable {

	private static final long EXPIRE = TimeUnit.DAYS.toMillis(7);
	private static final FineLogCleaner CLEANER = new FineLogCleaner();
	private ScheduledExecutorService service = null;

	private FineLogCleaner() {
	}

	public static FineLogCleaner getCleaner() {
		return CLEANER;
	}

	public void cleanExpiredLog() {
		File[] files = new File(PathUtil.getLogPath()).listFiles();
		// listFiles gives null when the folder is missing or unreadable, which leaves nothing to
		// clean.
		if (files == null) {
			return;
		}
		long deadline = System.currentTimeMillis() - EXPIRE;
		for (File file : files) {
			// A file that cannot be deleted is only warned about and is tried again on the next
			// daily pass.
			if (file.isFile() && file.lastModified() < deadline && !file.delete()) {
				OperationLoggerFactory.getLogger().warn("can not delete " + file);
			}
		}
	}

	/**
	 * Cleans now, then once a day, on its own thread; later calls do nothing.
	 */
	public synchronized void doCleanJob() {
		if (service == null) {
			service = Executors.newScheduledThreadPool(1, new NamedThreadFactory(FineLogCleaner.class));
			service.scheduleAtFixedRate(this, 0, 1, TimeUnit.DAYS);
		}
	}

	@Override
	public void run() {
		try {
			cleanExpiredLog();
		} catch (Exception e) {
			OperationLoggerFactory.getLogger().error(e.getMessage(), e);
		}
	}
}
