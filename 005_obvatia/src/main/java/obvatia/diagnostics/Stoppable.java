package obvatia.diagnostics;

/**
 * Something running that can be told to stop, e.g. a diagnostics session when its time is up.
 */
public interface Stoppable {

	/**
	 * DiagnosticsThread calls this from its own thread once the maximum duration has passed.
	 */
	void stop();
}
