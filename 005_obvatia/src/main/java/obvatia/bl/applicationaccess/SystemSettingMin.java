package obvatia.bl.applicationaccess;

import java.io.Serializable;

import obvatia.util.MessageQueueThread;

/**
 * The value of a system setting as clients cache it: already converted to the setting's data type
 * (Boolean, Integer, Long, Double, Character or String).
 */
public class SystemSettingMin implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Object value;
	private final boolean usedAsDefault;

	/**
	 * Converts the setting's stored text. A text that does not fit the data type gives a null value
	 * and a line in the error log.
	 */
	public SystemSettingMin(MessageQueueThread errorLog, SystemSetting setting) {
		// This flag is copied whether or not the value converts, so a default marked setting can
		// still carry a null value.
		this.usedAsDefault = setting.isUsedAsDefault();
		Object converted = null;
		String text = setting.getValue();
		// A null stored text gives a null value and writes nothing to the log.
		if (text != null) {
			try {
				// The text is trimmed first, so " 12 " reads as 12 and " y " reads as true.
				converted = convert(text.trim(), setting.getDataType());
			} catch (IllegalArgumentException ex) {
				// With no log the failure is silent and only the null value shows it.
				if (errorLog != null) {
					errorLog.add("System setting " + setting.getName() + " has a value that does not fit its type: " + text);
				}
			}
		}
		this.value = converted;
	}

	private static Object convert(String text, int dataType) {
		switch (dataType) {
		case SystemSetting.DATATYPE_INTEGER:
			return Integer.valueOf(text);
		case SystemSetting.DATATYPE_LONG:
			return Long.valueOf(text);
		case SystemSetting.DATATYPE_DOUBLE:
			return Double.valueOf(text);
		case SystemSetting.DATATYPE_BOOLEAN:
			// Only Y, 1 and TRUE, or N, 0 and FALSE, are accepted, with letters in any case. "yes"
			// or "2" is rejected.
			if ("Y".equalsIgnoreCase(text) || "1".equals(text) || "TRUE".equalsIgnoreCase(text)) {
				return Boolean.TRUE;
			}
			if ("N".equalsIgnoreCase(text) || "0".equals(text) || "FALSE".equalsIgnoreCase(text)) {
				return Boolean.FALSE;
			}
			throw new IllegalArgumentException(text);
		case SystemSetting.DATATYPE_CHAR:
			// Exactly one character is needed after trimming, so a value of a single space becomes
			// empty and is rejected.
			if (text.length() != 1) {
				throw new IllegalArgumentException(text);
			}
			return text.charAt(0);
		default:
			// String and unknown type codes keep the trimmed text.
			return text;
		}
	}

	public Object getValue() {
		return value;
	}

	public boolean isUsedAsDefault() {
		return usedAsDefault;
	}
}
