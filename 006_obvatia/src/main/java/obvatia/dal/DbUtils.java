/*
 * Closes each given resource in argument order and skips nulls; a failing close is only logged as
 * a warning, never thrown.
 */
package obvatia.dal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Closes JDBC resources quietly, in the order given, e.g. close(rs, stmt).
 */
public final class DbUtils {

	private static final Logger logger = LogManager.getLogger();

	private DbUtils() {
	}

	public static void close(AutoCloseable... resources) {
		for (AutoCloseable resource : resources) {
			if (resource == null) {
				continue;
			}
			try {
				resource.close();
			} catch (Exception e) {
				// Catching per resource lets the later resources still close after one of them
				// fails.
				logger.warn("Closing {} failed: {}", resource.getClass().getSimpleName(), e.getMessage());
			}
		}
	}
}
