package obvatia.util;

import java.util.Properties;

import obvatia.exceptions.ServerArchipelException;

/**
 * Properties with typed values: a value that is missing, or that cannot be read as the type
 * asked for, gives the default.
 */
public class PropertiesChecked extends Properties {

	public PropertiesChecked(Properties defaults) {
		super(defaults);
	}

	public void setBooleanProperty(String key, boolean value) {
		setProperty(key, String.valueOf(value));
	}

	/**
	 * true for "true", false for "false" (any case), the default for anything else.
	 */
	public boolean getBooleanProperty(String key, boolean defaultValue) {
		// getProperty also looks in the defaults given to the constructor.
		String value = getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		value = value.trim();
		if ("true".equalsIgnoreCase(value)) {
			return true;
		}
		// "yes", "1" or an empty value give the default, not false.
		return "false".equalsIgnoreCase(value) ? false : defaultValue;
	}

	/**
	 * The trimmed value of the key. A missing or empty value gives null, or fails when the value is required.
	 */
	public String getProperty(String key, boolean required) throws ServerArchipelException {
		String value = getProperty(key);
		value = value == null ? null : value.trim();
		// A value of only spaces counts as missing.
		if (value == null || value.isEmpty()) {
			if (required) {
				throw new ServerArchipelException("The setting " + key + " is missing.");
			}
			return null;
		}
		return value;
	}
}
