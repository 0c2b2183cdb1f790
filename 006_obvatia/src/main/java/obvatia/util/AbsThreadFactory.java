package obvatia.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes named threads: the name (or the thread name prefix) followed by a running number, so the
 * threads of a task can be told apart in thread dumps and logs.
 */
public class AbsThreadFactory implements ThreadFactory {

	/**
	 * Atomic because a pool may ask for threads from several threads at once. The first thread's
	 * name ends in "-1".
	 */
	private final AtomicInteger number = new AtomicInteger(1);
	private final String threadNamePrefix;
	private final boolean daemon;

	public AbsThreadFactory(String name) {
		this(name, false);
	}

	public AbsThreadFactory(String name, boolean daemon) {
		this(name, daemon, name);
	}

	/**
	 * @param name             the name of the task
	 * @param daemon           whether the threads may not keep the program alive
	 * @param threadNamePrefix the start of the thread names
	 */
	public AbsThreadFactory(String name, boolean daemon, String threadNamePrefix) {
		this.daemon = daemon;
		// A null prefix falls back to the name. When both are null, the names start with "null".
		this.threadNamePrefix = threadNamePrefix == null ? name : threadNamePrefix;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, threadNamePrefix + "-" + number.getAndIncrement());
		thread.setDaemon(daemon);
		return thread;
	}
}
