package obvatia.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * A diagnostics session is stopped when its time is up, and not when it was stopped before.
 */
class DiagnosticsThreadTest {

	@Test
	void stopsSessionAfterMaximumDurationOnly() throws Exception {
		AtomicInteger stops = new AtomicInteger();
		// With 0 as the first argument the time is up at once, so the stop action runs exactly
		// once.
		DiagnosticsThread timedOut = new DiagnosticsThread(0, stops::incrementAndGet, "t1");
		timedOut.start();
		timedOut.join(5000);
		assertEquals(1, stops.get());

		DiagnosticsThread stoppedBefore = new DiagnosticsThread(60, stops::incrementAndGet, "t2");
		stoppedBefore.start();
		// requestStop before the time is up means the stop action is not run, so the count stays
		// 1.
		stoppedBefore.requestStop();
		stoppedBefore.join(5000);
		assertEquals(1, stops.get());
	}
}
