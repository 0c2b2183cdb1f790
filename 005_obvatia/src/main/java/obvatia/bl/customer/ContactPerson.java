/*
 * Holds one contact person as a persistent child object: a full name plus separate name parts,
 * phone, mobile, fax and e-mail, a function, flags for invoice and statement contact, web portal
 * access and active state, and a list of web login names. It refers to a customer and to a
 * supplier through two separate fields. A one-character dbFlag travels with the object through its
 * own getter and setter.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import java.util.List;
import obvatia.bl.product.Supplier;

public class ContactPerson extends PersistentObject implements IPOChild {

	/**
	 * Starts as the char default, code point zero, until setDbFlag is called; getDbFlag returns it
	 * unchanged.
	 */
	private char dbFlag;

	public ContactPerson() {
		// Chains to ContactPerson(long) with -1 as the id, like the other no-argument constructors
		// here.
		this(-1);
	}

	public ContactPerson(long id) {
		super(id);
	}

	private Customer customer;
	private int contactPersonNumber;
	private ContactPersonFunction contactPersonFunction;
	/**
	 * Held apart from firstName, middleName and lastName; no code here builds it from them, so
	 * each one has to be set on its own.
	 */
	private String name;
	private String phone;
	private String salutation;
	private String firstName;
	private String middleName;
	private String lastName;
	private String suffix;
	private String title;
	private String mobilePhone;
	private String eMail;
	private boolean invoiceContactPerson;
	private String fax;
	/**
	 * Separate from customer; setting one of the two clears neither, so both can hold a value at
	 * the same time.
	 */
	private Supplier supplier;
	private boolean active;
	/**
	 * Typed int, unlike the boolean invoice and statement flags beside it, and stored without any
	 * check on its value.
	 */
	private int proofOfDeliveryContact;
	private boolean statementContactPerson;
	private boolean externalWebPortalAccess;
	/** 1: a contact person of a customer (the persistence layer writes its parent as customer), else of a supplier */
	private int type = 1;
	/**
	 * Null until setWebUserLoginNameList is called; the setter keeps the caller's list object
	 * itself, so later changes to that list show through getWebUserLoginNameList.
	 */
	private List<String> webUserLoginNameList;

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public int getContactPersonNumber() {
		return contactPersonNumber;
	}

	public void setContactPersonNumber(int contactPersonNumber) {
		this.contactPersonNumber = contactPersonNumber;
	}

	public ContactPersonFunction getContactPersonFunction() {
		return contactPersonFunction;
	}

	public void setContactPersonFunction(ContactPersonFunction contactPersonFunction) {
		this.contactPersonFunction = contactPersonFunction;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getSalutation() {
		return salutation;
	}

	public void setSalutation(String salutation) {
		this.salutation = salutation;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getEMail() {
		return eMail;
	}

	public void setEMail(String eMail) {
		this.eMail = eMail;
	}

	public boolean isInvoiceContactPerson() {
		return invoiceContactPerson;
	}

	public void setInvoiceContactPerson(boolean invoiceContactPerson) {
		this.invoiceContactPerson = invoiceContactPerson;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getProofOfDeliveryContact() {
		return proofOfDeliveryContact;
	}

	public void setProofOfDeliveryContact(int proofOfDeliveryContact) {
		this.proofOfDeliveryContact = proofOfDeliveryContact;
	}

	public boolean isStatementContactPerson() {
		return statementContactPerson;
	}

	public void setStatementContactPerson(boolean statementContactPerson) {
		this.statementContactPerson = statementContactPerson;
	}

	public boolean isExternalWebPortalAccess() {
		return externalWebPortalAccess;
	}

	public void setExternalWebPortalAccess(boolean externalWebPortalAccess) {
		this.externalWebPortalAccess = externalWebPortalAccess;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public List<String> getWebUserLoginNameList() {
		return webUserLoginNameList;
	}

	public void setWebUserLoginNameList(List<String> webUserLoginNameList) {
		this.webUserLoginNameList = webUserLoginNameList;
	}

	public ContactPerson(int contactPersonNumber, String name) {
		// Runs the no-argument constructor first, so the id is -1 and type keeps its initial 1,
		// then sets the number and name.
		this();
		this.contactPersonNumber = contactPersonNumber;
		this.name = name;
	}

	/**
	 * @return the name of the contact person
	 */
	public String getContactPersonName() {
		// Reads the same name field as getName; firstName, middleName and lastName play no part in
		// it.
		return name;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
