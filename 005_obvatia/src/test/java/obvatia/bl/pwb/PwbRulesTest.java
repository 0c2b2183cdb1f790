/*
 * Checks two batch rules: when a batch counts as full against a maximum, and which code a batch
 * shows for production.
 */
package obvatia.bl.pwb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Residential batches: when a batch is full and which code it shows.
 */
class PwbRulesTest {

	@Test
	void batchIsFullAtMaximumWashesAndNeverWithoutMaximum() {
		Batch batch = new Batch(1);
		batch.setCountDelNote(1000);
		// With the count at 1000 a maximum of 1000 is reached, 1001 is not yet, and a maximum of 0
		// never makes the batch full.
		assertTrue(batch.isBatchFull(1000));
		assertFalse(batch.isBatchFull(1001));
		assertFalse(batch.isBatchFull(0));
	}

	@Test
	void productionCodeIsBatchCodeOnlyWhenUsed() {
		Batch batch = new Batch(1);
		batch.setBatchNumber(42);
		batch.setBatchCode("B-7");
		assertEquals("B-7", batch.getBatchProductionCode(1));
		assertEquals("42", batch.getBatchProductionCode(0));
		// An empty batch code falls back to the batch number even when the code is asked for.
		batch.setBatchCode("");
		assertEquals("42", batch.getBatchProductionCode(1));
	}
}
