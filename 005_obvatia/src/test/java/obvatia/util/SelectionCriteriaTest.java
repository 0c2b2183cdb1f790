/*
 * Checks how conditions are taken out of, counted in and copied from a SelectionCriteria.
 */
package obvatia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Conditions of a filter as the data layer takes them apart.
 */
class SelectionCriteriaTest {

	@Test
	void valuesForFieldAreTakenOutWithTheirCondition() {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("possibleStatuses", 17, List.of(1, 2), 9);
		sc.addCondition("customer", 1, 5L, 9);
		// Taking the values of possibleStatuses also deletes its condition, so customer, added
		// second, moves to index 0.
		assertEquals(List.of(1, 2), sc.getValuesForFieldAndDelete("possibleStatuses"));
		assertEquals(1, sc.getNoConditions());
		assertEquals("customer", sc.getField(0));
	}

	@Test
	void nullChecksBindNoValue() {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("a", 13, null, 9);
		sc.addCondition("b", 1, "x", 10);
		// A condition with a null value binds no variable, so only b counts.
		assertEquals(1, sc.getNoOfConditionsUsedToBindVariables());
	}

	@Test
	void copyDoesNotShareConditions() {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("route", 1, 3L, 9);
		SelectionCriteria copy = (SelectionCriteria) sc.makeCopy();
		copy.getAndRemoveCondition("route");
		assertNull(copy.getConditionForField("route"));
		// The original still holds route after the copy lost it, and the lookup by "ROUTE" finds
		// the field stored as "route".
		assertEquals(3L, sc.getConditionForField("ROUTE").getValue());
	}
}
