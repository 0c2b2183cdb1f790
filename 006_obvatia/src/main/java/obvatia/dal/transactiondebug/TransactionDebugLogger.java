package obvatia.dal.transactiondebug;

import obvatia.dal.Transaction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes what the transactions do on their connections to the "transactiondebug" log, when the
 * server setting TransactionDebug switches it on.
 */
public final class TransactionDebugLogger {

	private static final TransactionDebugLogger instance = new TransactionDebugLogger();
	private static final Logger logger = LogManager.getLogger("transactiondebug");

	/**
	 * The flag may be set on one thread and read by all transaction threads. volatile makes a
	 * change visible to them without locking.
	 */
	private volatile boolean enabled;

	private TransactionDebugLogger() {
	}

	public static TransactionDebugLogger getInstance() {
		return instance;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void log(Transaction transaction, String operation) {
		if (enabled) {
			// The thread name lets interleaved transactions be told apart in the log.
			logger.info("{} {} on thread {}", transaction.getUniqueID(), operation, Thread.currentThread().getName());
		}
	}
}
