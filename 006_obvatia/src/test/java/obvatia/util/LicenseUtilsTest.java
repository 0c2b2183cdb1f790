/*
 * Checks that LicenseUtils reads the format of a licence file name but refuses, with
 * InvalidLicenseException, to decode, parse or encode any licence.
 */
package obvatia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.InvalidLicenseException;

import org.junit.jupiter.api.Test;

/**
 * No licence is accepted and none is made.
 */
class LicenseUtilsTest {

	@Test
	void wellNamedLicenceIsStillRefused() {
		String fileName = "License_PROD_Main_202401311530.ACME";
		// This name is recognised as format 2, yet its licence data is refused below.
		assertEquals(2, LicenseUtils.getLicenseFileNameFormat(fileName));
		assertThrows(InvalidLicenseException.class,
				() -> LicenseUtils.decodeLicense(new byte[] { 1, 2, 3 }, ExceptionHandlerBase.getErrorLog()));
		assertThrows(InvalidLicenseException.class,
				() -> LicenseUtils.parseLicenseData(fileName, "any", "", 1, "DB", false, new StringBuilder()));
		assertThrows(InvalidLicenseException.class, () -> LicenseUtils.encodeLicense("any", ExceptionHandlerBase.getErrorLog()));
	}

	@Test
	void otherFileNamesHaveFormatZero() {
		// A name outside the licence naming gets format 0.
		assertEquals(0, LicenseUtils.getLicenseFileNameFormat("lic.key"));
	}
}
