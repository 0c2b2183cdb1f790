package obvatia.exceptions;

import java.io.IOException;

/**
 * Thrown while reading an answer when the memory is about to run out; the answer is dropped.
 */
public class OutOfMemoryWarningException extends IOException {

	/**
	 * Being an IOException, it passes through code that already catches or declares IOException.
	 */
	public OutOfMemoryWarningException(String message) {
		super(message);
	}
}
