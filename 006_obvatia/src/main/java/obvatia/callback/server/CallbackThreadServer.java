package obvatia.callback.server;

import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;
import obvatia.callback.IProgressListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Follows a process the application server runs itself: registers its callback object with the
 * callback manager and passes what the process reports on it to a progress listener, until the
 * process ends.
 */
public class CallbackThreadServer extends Thread {

	private static final Logger logger = LogManager.getLogger();

	/**
	 * Milliseconds between two looks at the callback object.
	 */
	static final long POLL_INTERVAL = 500;

	private final IProgressListener listener;
	private final CallbackObject callbackObject;
	private final CallbackManager callbackManager;

	/**
	 * @param daemon run as a daemon thread, which does not keep the server's JVM alive
	 */
	public CallbackThreadServer(IProgressListener listener, CallbackObject callbackObject, boolean daemon,
			CallbackManager callbackManager) {
		super("Callback-" + callbackObject.getIdentifier());
		this.listener = listener;
		this.callbackObject = callbackObject;
		this.callbackManager = callbackManager;
		setDaemon(daemon);
		// Registered here, before the thread starts, so a client can find the process at once. It
		// stays registered until run ends.
		callbackManager.register(callbackObject);
	}

	@Override
	public void run() {
		try {
			boolean ended = false;
			while (!ended) {
				// Read before forwarding, so reports made just before the end are still forwarded.
				ended = callbackObject.isProcessEnded();
				forward();
				if (!ended) {
					// No sleep after the last round.
					Thread.sleep(POLL_INTERVAL);
				}
			}
			// Called only when the process ended, not when following was interrupted or failed.
			listener.endProcess();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (RuntimeException e) {
			logger.error("Following process " + callbackObject.getIdentifier() + " failed", e);
		} finally {
			// Unregistered on every way out of run.
			callbackManager.unregister(callbackObject.getIdentifier());
		}
	}

	/**
	 * Passes the bars and the messages reported since the last look to the listener.
	 */
	void forward() {
		listener.setNoOfUnitsBar(callbackObject.getNoOfUnitsBar());
		listener.setCurrentNoOfUnitsBar(callbackObject.getCurrentNoOfUnitsBar());
		listener.setNoOfSubunitsBar(callbackObject.getNoOfSubunitsBar());
		listener.setCurrentNoOfSubunitsBar(callbackObject.getCurrentNoOfSubunitsBar());
		for (CallbackObject.Message message : callbackObject.takeMessages()) {
			switch (message.getType()) {
			case CallbackObject.MESSAGE_WARNING:
				listener.setWarningMessage(message.getText());
				break;
			case CallbackObject.MESSAGE_ERROR:
				listener.setErrorMessage(message.getText());
				break;
			case CallbackObject.MESSAGE_CANCELLED:
				listener.setCancelledMessage(message.getText());
				break;
			// Any other message type is passed on as a plain message.
			default:
				listener.setMessage(message.getText());
				break;
			}
		}
	}
}
