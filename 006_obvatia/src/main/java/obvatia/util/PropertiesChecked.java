package obvatia.util;

import java.util.Properties;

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
		String value = getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		value = value.trim();
		if ("true".equalsIgnoreCase(value)) {
			return true;
		}
		return "false".equalsIgnoreCase(value) ? false : defaultValue;
	}
}
