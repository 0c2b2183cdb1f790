package obvatia.util;

/**
 * Countries whose week starts on Sunday instead of Monday (ISO 8601).
 */
public enum FirstDayOfWeekNonISO {

	/**
	 * The codes are two-letter ISO 3166 codes in capitals, the form Locale.getCountry gives.
	 */
	UNITED_STATES("US"), CANADA("CA"), MEXICO("MX"), BRAZIL("BR"), JAPAN("JP"), ISRAEL("IL"), PHILIPPINES("PH"),
	SOUTH_AFRICA("ZA");

	private final String countryCode;

	FirstDayOfWeekNonISO(String countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * The ISO 3166 code of the country.
	 */
	public String getCountryCode() {
		return countryCode;
	}
}
