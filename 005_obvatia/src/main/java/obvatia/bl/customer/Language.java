/*
 * A persistent language record made of codes, a description, two flags and a java.util.Locale,
 * each kept in its own field with a plain getter and setter.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.util.Locale;

public class Language extends PersistentObject {

	public Language() {
		this(-1);
	}

	public Language(long id) {
		super(id);
	}

	/**
	 * Kept apart from locale: setting one never updates the other, so callers have to keep them in
	 * step.
	 */
	private String localeCountry;
	private String code;
	private String description;
	/**
	 * A separate string beside code; neither setter touches the other.
	 */
	private String legacyLanguageCode;
	private boolean translateDescription;
	private boolean useForSystemUser;
	/**
	 * Starts null, so getLocale returns null until setLocale is called, and callers that format
	 * with it need a null check.
	 */
	private Locale locale;

	public String getLocaleCountry() {
		return localeCountry;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLegacyLanguageCode(String legacyLanguageCode) {
		this.legacyLanguageCode = legacyLanguageCode;
	}

	public boolean isTranslateDescription() {
		return translateDescription;
	}

	public void setTranslateDescription(boolean translateDescription) {
		this.translateDescription = translateDescription;
	}

	public void setUseForSystemUser(boolean useForSystemUser) {
		this.useForSystemUser = useForSystemUser;
	}

	public Locale getLocale() {
		return locale;
	}

	public String getLegacyLanguageCode() {
		return legacyLanguageCode;
	}

	public boolean isUseForSystemUser() {
		return useForSystemUser;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public void setLocaleCountry(String localeCountry) {
		this.localeCountry = localeCountry;
	}
}
