/*
 * Holds a cost center of a customer as a persistent object: code and description, an invoice
 * address and contact person, a benchmark category and a cost center group, requisition,
 * accounting, EAN and purchase order strings, an export setting, and flags for budget relevance
 * and specific special charges. Every member is a plain field with a getter and a setter and no
 * checks, and setting one field never changes another.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CostCenter extends PersistentObject {

	public CostCenter() {
		this(-1);
	}

	public CostCenter(long id) {
		super(id);
	}

	private String code;
	private String description;
	/**
	 * Its own Address object; nothing here falls back to the customer's or the group's address
	 * when this one is null.
	 */
	private Address invoiceAddress;
	private ContactPerson contactPerson;
	private BenchmarkCategory benchmarkCategory;
	private boolean budgetRelevant;
	/**
	 * Stored as an int rather than a boolean, as given and without a range check.
	 */
	private int exportEdi;
	private String requisitionNumber;
	private String accountingString;
	private String eanNumber;
	/**
	 * Reference to the customer; setting it adds this cost center to no list on the Customer side.
	 */
	private Customer customer;
	/**
	 * The group carries its own invoice address and contact person; nothing here merges them with
	 * this cost center's own.
	 */
	private CostCenterGroup costCenterGroup;
	/**
	 * Reached through setPONumber and getPONumber, with the abbreviation in capitals.
	 */
	private String poNumber;
	private boolean specificSpecialCharge;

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

	public Address getInvoiceAddress() {
		return invoiceAddress;
	}

	public void setInvoiceAddress(Address invoiceAddress) {
		this.invoiceAddress = invoiceAddress;
	}

	public ContactPerson getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson) {
		this.contactPerson = contactPerson;
	}

	public void setBenchmarkCategory(BenchmarkCategory benchmarkCategory) {
		this.benchmarkCategory = benchmarkCategory;
	}

	public void setBudgetRelevant(boolean budgetRelevant) {
		this.budgetRelevant = budgetRelevant;
	}

	public void setExportEdi(int exportEdi) {
		this.exportEdi = exportEdi;
	}

	public void setRequisitionNumber(String requisitionNumber) {
		this.requisitionNumber = requisitionNumber;
	}

	public void setAccountingString(String accountingString) {
		this.accountingString = accountingString;
	}

	public void setEanNumber(String eanNumber) {
		this.eanNumber = eanNumber;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public CostCenterGroup getCostCenterGroup() {
		return costCenterGroup;
	}

	public void setPONumber(String poNumber) {
		this.poNumber = poNumber;
	}

	public boolean isSpecificSpecialCharge() {
		return specificSpecialCharge;
	}

	public BenchmarkCategory getBenchmarkCategory() {
		return benchmarkCategory;
	}

	public boolean isBudgetRelevant() {
		return budgetRelevant;
	}

	public int getExportEdi() {
		return exportEdi;
	}

	public String getRequisitionNumber() {
		return requisitionNumber;
	}

	public String getAccountingString() {
		return accountingString;
	}

	public String getEanNumber() {
		return eanNumber;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCostCenterGroup(CostCenterGroup costCenterGroup) {
		this.costCenterGroup = costCenterGroup;
	}

	public String getPONumber() {
		return poNumber;
	}

	public void setSpecificSpecialCharge(boolean specificSpecialCharge) {
		this.specificSpecialCharge = specificSpecialCharge;
	}
}
