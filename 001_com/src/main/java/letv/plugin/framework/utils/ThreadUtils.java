/*
 * Runs submitted tasks one at a time on one shared background thread, in submission order.
 */
package letv.plugin.framework.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
	private static final ExecutorService sSingleThread = Executors.newSingleThreadExecutor();

	/**
	 * 在同一个后台线程中依次执行
	 */
	public static void startRunInSingleThread(Runnable runnable) {
		sSingleThread.execute(runnable);
	}
}
