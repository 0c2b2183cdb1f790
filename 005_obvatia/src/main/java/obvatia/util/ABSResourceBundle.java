package obvatia.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A resource bundle of the application's texts (the .properties files named like the bundle,
 * at the root of the class path). A key that the bundle lacks gives the key itself, so a
 * missing text never stops a process; it is logged once per lookup.
 */
public class ABSResourceBundle {

	private static final Logger logger = LogManager.getLogger();

	private final String name;
	private final ResourceBundle bundle;

	private ABSResourceBundle(String name, ResourceBundle bundle) {
		this.name = name;
		this.bundle = bundle;
	}

	/**
	 * The bundle in the default locale.
	 */
	public static ABSResourceBundle getBundle(String name) {
		return getBundle(name, Locale.getDefault());
	}

	/**
	 * The bundle in the locale; a bundle that does not exist gives the keys themselves.
	 */
	public static ABSResourceBundle getBundle(String name, Locale locale) {
		ResourceBundle bundle = null;
		try {
			bundle = ResourceBundle.getBundle(name, locale == null ? Locale.getDefault() : locale);
		} catch (MissingResourceException e) {
			logger.warn("Resource bundle " + name + " not found");
		}
		return new ABSResourceBundle(name, bundle);
	}

	public String getString(String key) {
		// containsKey also looks in the parent bundles. Checking first avoids the
		// MissingResourceException of getString.
		if (bundle != null && bundle.containsKey(key)) {
			return bundle.getString(key);
		}
		// Nothing is remembered, so every lookup of a missing key logs again.
		logger.warn("Key " + key + " not found in resource bundle " + name);
		return key;
	}
}
