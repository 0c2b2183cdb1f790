/*
 * Checks what a process reports through its callback object: progress bar counts, messages queued
 * for a listener, and the start, end and cancel flags.
 */
package obvatia.callback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * What a process reports on its callback object, as a listener takes it.
 */
class CallbackObjectTest {

	@Test
	void messagesAreTakenOnceAndBarsCount() {
		CallbackObject callback = new CallbackObject("run-1");
		callback.startProcess();
		callback.setNoOfUnitsBar(3);
		callback.incrementBar();
		callback.incrementBar();
		callback.setMessage("started");
		callback.setErrorMessage("customer 12 failed");

		// takeMessages hands over the queued messages in order and empties the queue, so a second
		// call gets none.
		List<CallbackObject.Message> messages = callback.takeMessages();
		assertEquals(2, messages.size());
		assertEquals(CallbackObject.MESSAGE_ERROR, messages.get(1).getType());
		assertTrue(callback.takeMessages().isEmpty());
		assertEquals(2, callback.getCurrentNoOfUnitsBar());

		callback.setNoOfUnitsBar(5);
		// Setting a new number of units resets the current bar count to 0.
		assertEquals(0, callback.getCurrentNoOfUnitsBar());
	}

	@Test
	void restartForgetsEndAndCancel() {
		CallbackObject callback = new CallbackObject();
		callback.cancelProcess();
		callback.endProcess();
		// startProcess clears both the cancelled and the ended flag that were set before.
		callback.startProcess();
		assertFalse(callback.isProcessCancelled());
		assertFalse(callback.isProcessEnded());
	}
}
