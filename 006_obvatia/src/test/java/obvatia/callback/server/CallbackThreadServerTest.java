/*
 * Runs a CallbackThreadServer for a server-side process with a hand-made listener that records
 * each call it receives, in order. The messages are then set on the callback object, and the test
 * waits for the thread to end.
 */
package obvatia.callback.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;
import obvatia.callback.IProgressListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A process run by the server itself is followed through its callback object until it ends.
 */
class CallbackThreadServerTest {

	@Test
	void passesMessagesToListenerUntilProcessEnds() throws Exception {
		List<String> received = new ArrayList<>();
		IProgressListener listener = new IProgressListener() {
			@Override
			public void setMessage(String message) {
				received.add("info:" + message);
			}

			@Override
			public void setErrorMessage(String message) {
				received.add("error:" + message);
			}

			@Override
			public void endProcess() {
				received.add("end");
			}
		};
		CallbackManager manager = new CallbackManager();
		CallbackObject callback = new CallbackObject("export-1");
		// Building the thread registers the callback with the manager under its key "export-1", as
		// the next assertion checks.
		CallbackThreadServer thread = new CallbackThreadServer(listener, callback, true, manager);
		assertEquals(callback, manager.getCallbackObject("export-1"));

		thread.start();
		callback.setMessage("exporting");
		callback.setErrorMessage("file locked");
		callback.endProcess();
		// The join is bounded at ten seconds so that a thread that never sees the end fails the
		// test instead of hanging it.
		thread.join(10000);

		assertEquals(List.of("info:exporting", "error:file locked", "end"), received);
		// Ending the process also removes the callback from the manager.
		assertNull(manager.getCallbackObject("export-1"));
	}
}
