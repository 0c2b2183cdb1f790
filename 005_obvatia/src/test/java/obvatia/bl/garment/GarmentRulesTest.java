/*
 * Checks two garment rules: which quality grade is the default for a customer given a reason code,
 * and ProductSizePriceWole used as a hash map key for counting lines.
 */
package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.HashMap;
import java.util.Map;

import obvatia.bl.customer.Customer;

import org.junit.jupiter.api.Test;

/**
 * Garment rules: default grade, price/size keys for cost center lines.
 */
class GarmentRulesTest {

	@Test
	void defaultGradeIsFirstIssueGradeOnlyForFirstIssue() {
		QualityGrade firstIssue = new QualityGrade(1);
		QualityGrade normal = new QualityGrade(2);
		Customer customer = new Customer(3);
		customer.setFirstIssueGrade(firstIssue);
		customer.setQualityGrade(normal);
		ReasonCode first = new ReasonCode(4);
		first.setFirstIssue(true);
		// A reason code marked first issue gives the customer's first-issue grade; any other
		// reason code gives the customer's normal grade.
		assertSame(firstIssue, QualityGrade.determineDefaultGrade(1, 1, customer, null, first));
		assertSame(normal, QualityGrade.determineDefaultGrade(1, 1, customer, null, new ReasonCode(5)));
		// Without a customer there is no grade to take, so the result is null.
		assertNull(QualityGrade.determineDefaultGrade(1, 1, null, null, first));
	}

	@Test
	void productSizePriceIsAMapKey() {
		Map<ProductSizePriceWole, Integer> lines = new HashMap<>();
		lines.put(new ProductSizePriceWole(1, 2, 9.5, 3), 1);
		// An equal key merges into the existing entry and its count becomes 2; the key that
		// differs only in price, 9.75, starts its own entry, so the map ends with two keys.
		lines.merge(new ProductSizePriceWole(1, 2, 9.5, 3), 1, Integer::sum);
		lines.merge(new ProductSizePriceWole(1, 2, 9.75, 3), 1, Integer::sum);
		assertEquals(2, lines.get(new ProductSizePriceWole(1, 2, 9.5, 3)));
		assertEquals(2, lines.size());
	}
}
