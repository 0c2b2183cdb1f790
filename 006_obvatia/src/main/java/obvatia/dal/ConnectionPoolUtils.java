package obvatia.dal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The transactions handed out and not yet given back, by their unique ID.
 */
public final class ConnectionPoolUtils {

	/**
	 * A concurrent map, so threads may add and remove at once. Adding an ID already present
	 * replaces its entry.
	 */
	private static final Map<String, Transaction> transPool = new ConcurrentHashMap<>();

	private ConnectionPoolUtils() {
	}

	public static void addInTransPool(String uniqueID, Transaction trans) {
		transPool.put(uniqueID, trans);
	}

	public static void removeFromTransPool(String uniqueID) {
		transPool.remove(uniqueID);
	}

	public static void clearTransPool() {
		transPool.clear();
	}

	public static int getTransPoolSize() {
		return transPool.size();
	}
}
