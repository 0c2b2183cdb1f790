/*
 * Checks that PrintJob splits a file name of the form type_workstation_date_time.TXT into job
 * type, owner code and timestamp.
 */
package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class PrintJobTest {

	@Test
	void readsJobTypeWorkstationAndTimeFromTheFileName() {
		// The time part uses dashes in place of colons: 14-30-15.123 becomes 14:30:15.123.
		PrintJob job = new PrintJob("PRINTERTEST_WS01_2024-03-05_14-30-15.123.TXT");
		assertEquals("PRINTERTEST", job.getJobtype());
		assertEquals("WS01", job.getOwnerCode());
		assertEquals(Timestamp.valueOf("2024-03-05 14:30:15.123"), job.getTimestamp());
	}

	@Test
	void leavesEverythingNullForAForeignFileName() {
		// A name without the expected parts leaves all three fields null instead of throwing.
		PrintJob job = new PrintJob("notes.txt");
		assertNull(job.getJobtype());
		assertNull(job.getOwnerCode());
		assertNull(job.getTimestamp());
	}
}
