package obvatia.diagnostics;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Limits the duration of a diagnostics session: when the maximum duration has passed without the
 * session being stopped before, it stops the session.
 */
public class DiagnosticsThread extends Thread {

	private static final Logger logger = LogManager.getLogger();

	/**
	 * In seconds, as run() sleeps with TimeUnit.SECONDS.
	 */
	private final long maximumDuration;
	private final Stoppable stoppable;
	/**
	 * Volatile, so the watch thread sees a stop requested from another thread.
	 */
	private volatile boolean stopRequested;

	/**
	 * @param maximumDuration seconds after which the session is stopped
	 * @param stoppable the session
	 * @param name name of the thread
	 */
	public DiagnosticsThread(long maximumDuration, Stoppable stoppable, String name) {
		super(name);
		this.maximumDuration = maximumDuration;
		this.stoppable = stoppable;
		// Daemon, so a waiting watch thread never keeps the JVM from exiting.
		setDaemon(true);
	}

	/**
	 * Tells the thread that the session was stopped, so it ends without stopping it.
	 */
	public void requestStop() {
		// Set before interrupting, so the catch in run() can tell this stop from any other
		// interrupt.
		stopRequested = true;
		interrupt();
	}

	@Override
	public void run() {
		try {
			TimeUnit.SECONDS.sleep(maximumDuration);
		} catch (InterruptedException e) {
			if (stopRequested) {
				return;
			}
			// An interrupt not caused by requestStop restores the flag and falls through, so the
			// session is stopped early.
			Thread.currentThread().interrupt();
		}
		// Also covers a requestStop that comes after the sleep ended normally.
		if (!stopRequested) {
			logger.info(getName() + ": maximum duration of " + maximumDuration + " seconds reached, stopping");
			stoppable.stop();
		}
	}
}
