package obvatia.bl.session;

import obvatia.proxy.DTOResumableMethod;
import obvatia.proxy.RemoteInvocation;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs one resumable remote invocation on a thread of its own. When the run has ended the
 * invocation stays in the map of running invocations for RETENTION_MINUTES more, so a client
 * that lost its connection meanwhile can still fetch the result by invoking again; then it is
 * removed.
 */
public class ABSMonitoredSingleThreadExecutor extends ThreadPoolExecutor {

	public static final int RETENTION_MINUTES = 10;

	/**
	 * The cleaner thread is a daemon and is shared by all executors, so it does not keep the JVM
	 * running.
	 */
	private static final ScheduledExecutorService cleaner = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "resumable-invocations-cleaner");
		thread.setDaemon(true);
		return thread;
	});

	private final RemoteInvocation remoteInvocation;
	private final Map<RemoteInvocation, DTOResumableMethod> invocations;

	public ABSMonitoredSingleThreadExecutor(RemoteInvocation remoteInvocation, Map<RemoteInvocation, DTOResumableMethod> invocations,
			ThreadFactory threadFactory) {
		// Exactly one thread runs the tasks, and further tasks wait in an unbounded queue.
		super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), threadFactory);
		this.remoteInvocation = remoteInvocation;
		this.invocations = invocations;
	}

	@Override
	protected void terminated() {
		super.terminated();
		// terminated runs once the executor is shut down and its tasks have ended. The
		// invocation's entry is removed RETENTION_MINUTES after that.
		cleaner.schedule(() -> invocations.remove(remoteInvocation), RETENTION_MINUTES, TimeUnit.MINUTES);
	}
}
