/*
 * Checks that SystemSettingMin turns a SystemSetting's stored text into a value of its data type,
 * and gives null when the text does not fit.
 */
package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class SystemSettingMinTest {

	/**
	 * Builds a setting with a fixed name; only the text and data type vary between cases.
	 */
	private static SystemSetting setting(String value, int dataType) {
		SystemSetting ss = new SystemSetting();
		ss.setName("TEST");
		ss.setValue(value);
		ss.setDataType(dataType);
		return ss;
	}

	@Test
	void convertsTheStoredTextToTheSettingsType() {
		assertEquals(Boolean.TRUE, new SystemSettingMin(null, setting("Y", SystemSetting.DATATYPE_BOOLEAN)).getValue());
		// Surrounding spaces are trimmed before parsing, so " 42 " gives Integer 42, and Y reads
		// as true.
		assertEquals(42, new SystemSettingMin(null, setting(" 42 ", SystemSetting.DATATYPE_INTEGER)).getValue());
	}

	@Test
	void textNotFittingTheTypeGivesNoValue() {
		assertNull(new SystemSettingMin(null, setting("maybe", SystemSetting.DATATYPE_BOOLEAN)).getValue());
		// x1 is not a number, so the long setting has no value.
		assertNull(new SystemSettingMin(null, setting("x1", SystemSetting.DATATYPE_LONG)).getValue());
	}
}
