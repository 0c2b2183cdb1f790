package obvatia.callback;

/**
 * The client side of the callbacks. The callback objects of the processes a client follows live
 * on the application server; after the client reconnected (possibly to another server) what the
 * old server held is gone, so whoever follows a process checks here whether a reconnect happened
 * since it last looked.
 */
public final class CallbackManagerLocal {

	private static final CallbackManagerLocal INSTANCE = new CallbackManagerLocal();

	/**
	 * Counts the reconnects of this client.
	 */
	private volatile long reconnectCount;

	private CallbackManagerLocal() {
	}

	public static CallbackManagerLocal getInstance() {
		return INSTANCE;
	}

	/**
	 * Records that the client has reconnected to an application server.
	 */
	public synchronized void setReconnected() {
		// ++ on a volatile is not atomic; synchronized keeps concurrent reconnects from losing a
		// count.
		reconnectCount++;
	}

	/**
	 * @return the number of reconnects so far; a follower compares it with the number it saw
	 *         before
	 */
	public long getReconnectCount() {
		// Read without the lock: volatile makes the long read whole and see the latest increment.
		return reconnectCount;
	}
}
