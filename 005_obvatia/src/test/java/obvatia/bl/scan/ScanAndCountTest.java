package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.customer.DistributionPoint;

import org.junit.jupiter.api.Test;

/**
 * Scans and counts of one distribution point are found again in a list, whatever their counts.
 */
class ScanAndCountTest {

	@Test
	void sameDistributionPointIsFound() {
		List<ScanAndCount> list = new ArrayList<>();
		list.add(new ScanAndCount(new DistributionPoint(5), 1, 2, 3, 4, null, null));

		// Only the distribution point decides equality and hash code, so a scan with quite
		// different counts still finds the first entry.
		ScanAndCount again = new ScanAndCount(new DistributionPoint(5), 0, 0, 7, 0, null, null);
		assertEquals(0, list.indexOf(again));
		assertEquals(list.get(0).hashCode(), again.hashCode());
		// A different distribution point does not match, even with the same counts.
		assertNotEquals(list.get(0), new ScanAndCount(new DistributionPoint(6), 1, 2, 3, 4, null, null));
	}
}
