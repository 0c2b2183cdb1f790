package obvatia.callback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Holds the callback objects of the processes running on this application server under their
 * identifiers, so that the one who started a process (a client, or a CallbackThreadServer for a
 * process the server runs itself) can follow it.
 */
@Service
public class CallbackManager implements ICallbackManager {

	/**
	 * Concurrent map, because follower threads unregister while clients look up and cancel.
	 */
	private final Map<String, CallbackObject> callbackObjects = new ConcurrentHashMap<>();

	/**
	 * Keeps the callback object under its identifier, replacing one held before.
	 */
	public void register(CallbackObject callbackObject) {
		// A second object with the same identifier replaces the first, which can then no longer be
		// cancelled here.
		callbackObjects.put(callbackObject.getIdentifier(), callbackObject);
	}

	/**
	 * Forgets the callback object with that identifier.
	 */
	public void unregister(String identifier) {
		callbackObjects.remove(identifier);
	}

	@Override
	public CallbackObject getCallbackObject(String identifier) {
		return callbackObjects.get(identifier);
	}

	@Override
	public void cancelProcess(String identifier) {
		CallbackObject callbackObject = callbackObjects.get(identifier);
		// An unknown or already unregistered identifier is ignored.
		if (callbackObject != null) {
			callbackObject.cancelProcess();
		}
	}
}
