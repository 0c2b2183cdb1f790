/*
 * Holds an address as six independent string fields with plain accessors; no value is trimmed or
 * checked, so null or empty parts pass through as given.
 */
package obvatia.webservice.generated.xmlbindings.abswebgenerictypes;

/**
 * Postal address in a web-service request.
 */
public class AddressType {

	private String street;
	/**
	 * Second street line, kept apart from street; no accessor joins the two lines.
	 */
	private String street2;
	private String zipcode;
	private String city;
	private String state;
	private String county;

	public String getStreet() {
		return street;
	}

	public void setStreet(String value) {
		this.street = value;
	}

	public String getStreet2() {
		return street2;
	}

	public void setStreet2(String value) {
		this.street2 = value;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String value) {
		this.zipcode = value;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String value) {
		this.city = value;
	}

	public String getState() {
		return state;
	}

	public void setState(String value) {
		this.state = value;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String value) {
		this.county = value;
	}
}
