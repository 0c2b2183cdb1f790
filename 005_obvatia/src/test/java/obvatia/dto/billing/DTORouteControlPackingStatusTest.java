package obvatia.dto.billing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The packing note counters of a route decide its packing status.
 */
class DTORouteControlPackingStatusTest {

	@Test
	void onlySelectedCountersCount() {
		DTORouteControlPackingStatus status = new DTORouteControlPackingStatus(-1L);
		status.updateCounters(0, 0, 0, 0, 3);

		// Only cancelled packing notes: none of the first four counters is set.
		assertFalse(status.hasCounters(true, true, true, true, false));
		// A counter counts only if it is selected; here only the fifth is set.
		assertTrue(status.hasCounters(false, false, false, false, true));

		// updateCounters replaces all five counters, so the earlier 3 on the fifth counter is
		// gone.
		status.updateCounters(0, 2, 0, 0, 0);
		assertTrue(status.hasCounters(false, true, false, false, false));
		assertFalse(status.hasCounters(true, false, true, true, true));
	}
}
