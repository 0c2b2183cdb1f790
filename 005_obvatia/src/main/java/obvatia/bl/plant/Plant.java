/*
 * Describes a plant: its code, name, description, country, language, address, phone, fax and
 * e-mail, and its plant departments. It also holds invoice remark start and end dates, time zone
 * data, two turnover groups and a finance charge percentage. Three constructors exist, and the
 * (id, code) one runs the id constructor before setting code. Setters store values as given, with
 * no validation.
 */
package obvatia.bl.plant;

import obvatia.bl.billing.TurnoverGroup;
import java.util.Date;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;

public class Plant extends PersistentObject {

	private String code;
	private Country country;
	/**
	 * The setter stores the list reference and the getter returns the same list. A caller that
	 * changes the returned list therefore changes this plant's list too.
	 */
	private List<PlantDepartment> allPlantDepartments;
	private Language language;
	private String name;
	private Address address;
	private String phoneNo;
	private String faxNo;
	/**
	 * Fully qualified as java.sql.Date because java.util.Date is imported. Nothing in the class
	 * checks that the start date comes before the end date.
	 */
	private java.sql.Date invoiceRemarkStartDate;
	private java.sql.Date invoiceRemarkEndDate;
	/**
	 * False until setActive(true) is called, and read through isActive.
	 */
	private boolean active;
	private String eMail;
	private String description;

	/**
	 * The timezone string and timezoneHrsDiff are set separately, and nothing here keeps the two
	 * consistent.
	 */
	private String timezone;
	private TurnoverGroup creditSqueezeTurnoverGroup;
	private TurnoverGroup roundAmntTurnoverGroup;
	private int timezoneHrsDiff;
	/**
	 * Has a getter but no setter in this class, so it reads 0.0 unless assigned elsewhere.
	 */
	private double financeChargePercentage;
	public Plant() {
		this(-1);
	}

	public Plant(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Country getCountry() {
		return country;
	}

	public void setCountry(Country country) {
		this.country = country;
	}

	public List<PlantDepartment> getAllPlantDepartments() {
		return allPlantDepartments;
	}

	public void setAllPlantDepartments(List<PlantDepartment> allPlantDepartments) {
		this.allPlantDepartments = allPlantDepartments;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public String getFaxNo() {
		return faxNo;
	}

	public void setFaxNo(String faxNo) {
		this.faxNo = faxNo;
	}

	public java.sql.Date getInvoiceRemarkStartDate() {
		return invoiceRemarkStartDate;
	}

	public java.sql.Date getInvoiceRemarkEndDate() {
		return invoiceRemarkEndDate;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setEMail(String eMail) {
		this.eMail = eMail;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTimezone() {
		return timezone;
	}

	/**
	 * Runs the id constructor first, then sets code; every other field keeps its default.
	 */
	public Plant(long id, String code) {
		this(id);
		this.code = code;
	}

	public int getTimezoneHrsDiff() {
		return timezoneHrsDiff;
	}

	public void setInvoiceRemarkStartDate(java.sql.Date invoiceRemarkStartDate) {
		this.invoiceRemarkStartDate = invoiceRemarkStartDate;
	}

	public void setInvoiceRemarkEndDate(java.sql.Date invoiceRemarkEndDate) {
		this.invoiceRemarkEndDate = invoiceRemarkEndDate;
	}

	public boolean isActive() {
		return active;
	}

	public String getEMail() {
		return eMail;
	}

	public String getDescription() {
		return description;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public void setTimezoneHrsDiff(int timezoneHrsDiff) {
		this.timezoneHrsDiff = timezoneHrsDiff;
	}

	public TurnoverGroup getCreditSqueezeTurnoverGroup() {
		return creditSqueezeTurnoverGroup;
	}

	public void setCreditSqueezeTurnoverGroup(TurnoverGroup creditSqueezeTurnoverGroup) {
		this.creditSqueezeTurnoverGroup = creditSqueezeTurnoverGroup;
	}

	public TurnoverGroup getRoundAmntTurnoverGroup() {
		return roundAmntTurnoverGroup;
	}

	public void setRoundAmntTurnoverGroup(TurnoverGroup roundAmntTurnoverGroup) {
		this.roundAmntTurnoverGroup = roundAmntTurnoverGroup;
	}

	public double getFinanceChargePercentage() {
		return financeChargePercentage;
	}
}
