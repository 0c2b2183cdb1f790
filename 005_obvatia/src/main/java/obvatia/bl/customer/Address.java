/*
 * Holds one postal address as a persistent object: up to three street lines, city, state, zip
 * code, county, a house number with its extension, latitude and longitude kept as text, and a tax
 * area given both as an identifier string and as an AddressTaxArea object. Fields are set one by
 * one through setters. They can also be reset together by fillDefaultValues, which the
 * two-argument constructor calls right after passing the id up when asked to.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Address extends PersistentObject {

	public Address() {
		// Chains to Address(long) with -1 as the id, the same value every no-argument constructor
		// in these classes passes.
		this(-1);
	}

	public Address(long id) {
		super(id);
	}

	private String city;
	private String street;
	private String street2;
	private String state;
	private String zipCodeNotNull;
	private String zipCode;
	private String county;
	private long houseNr;
	private String houseNrExt;
	private String latitude;
	private String longitude;
	private String street3;
	private String taxAreaID;
	/**
	 * Set by its own setter, apart from taxAreaID, so changing one of the two leaves the other as
	 * it was.
	 */
	private AddressTaxArea taxArea;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getStreet2() {
		return street2;
	}

	public void setStreet2(String street2) {
		this.street2 = street2;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setZipCodeNotNull(String zipCodeNotNull) {
		this.zipCodeNotNull = zipCodeNotNull;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public long getHouseNr() {
		return houseNr;
	}

	public void setHouseNr(long houseNr) {
		this.houseNr = houseNr;
	}

	public String getHouseNrExt() {
		return houseNrExt;
	}

	public void setHouseNrExt(String houseNrExt) {
		this.houseNrExt = houseNrExt;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getStreet3() {
		return street3;
	}

	public void setStreet3(String street3) {
		this.street3 = street3;
	}

	public String getTaxAreaID() {
		return taxAreaID;
	}

	public void setTaxAreaID(String taxAreaID) {
		this.taxAreaID = taxAreaID;
	}

	public AddressTaxArea getTaxArea() {
		return taxArea;
	}

	public void setTaxArea(AddressTaxArea taxArea) {
		this.taxArea = taxArea;
	}

	/**
	 * @param fillDefaults true to reset the fields to their defaults, false to leave them unset
	 */
	public Address(long id, boolean fillDefaults) {
		super(id);
		// When false, every string field stays null and houseNr stays 0, the Java defaults,
		// instead of the empty strings that fillDefaultValues assigns.
		if (fillDefaults) {
			fillDefaultValues();
		}
	}

	@Override
	public void fillDefaultValues() {
		city = "";
		street = "";
		street2 = "";
		street3 = "";
		state = "";
		zipCode = "";
		county = "";
		houseNr = 0;
		houseNrExt = "";
		taxArea = null;
	}
}
