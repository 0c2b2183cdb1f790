/*
 * Checks the result codes of checkIfValidPhoneFax: VALID when the number fits a mask, INVALID when
 * it does not fit or is empty, and NO_DEFINITION when the list of definitions is empty.
 */
package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Phone and fax numbers checked against the national or international masks of a country.
 */
class PhoneFaxDefinitionTest {

	@Test
	void numberMustFitAMask() {
		PhoneFaxDefinition definition = new PhoneFaxDefinition(1);
		definition.setNationalMask("0## ### ####");
		definition.setInternationalMask("+31 ## ### ####");
		assertEquals(PhoneFaxDefinition.VALID,
				PhoneFaxDefinition.checkIfValidPhoneFax(Arrays.asList(definition), true, "020 123 4567", false));
		// The same number fails once the boolean is false, so that flag decides which of the two
		// masks the number is held against; it fits only the national one.
		assertEquals(PhoneFaxDefinition.INVALID,
				PhoneFaxDefinition.checkIfValidPhoneFax(Arrays.asList(definition), false, "020 123 4567", false));
		assertEquals(PhoneFaxDefinition.NO_DEFINITION,
				PhoneFaxDefinition.checkIfValidPhoneFax(Collections.emptyList(), true, "020 123 4567", false));
		assertEquals(PhoneFaxDefinition.INVALID,
				PhoneFaxDefinition.checkIfValidPhoneFax(Arrays.asList(definition), true, "", false));
	}
}
