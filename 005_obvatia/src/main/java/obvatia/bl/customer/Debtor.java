package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.rest.gateway.dtos.customer.CustomerEDIInfo;
import java.util.List;

public class Debtor extends PersistentObject {

	public Debtor() {
		this(-1);
	}

	public Debtor(long id) {
		super(id);
	}

	private Address invoiceAddress;
	private Country country;
	private CustomerBillingInfo customerBillingInfo;
	private String eMail;
	private String extraname1;
	private String phoneNo;
	private String vatNumber;
	private String name;
	private String extraname2;
	private int paymentType;
	private long number;
	private String legalName;
	private Currency currency;
	private boolean ownDebtor;
	private CustomerBillingInfo dtoCustomerBillingInfo;
	private Chain chain;
	private String legacyCustomerNumber;
	private String faxNo;
	private long ediMethod;
	private String invoiceLayout;
	private Language language;
	private int rentPeriod;
	private int paymentMethod;
	private String defaultBU;
	private List allDeliverySchemes;
	private long ilnNumber;
	private CustomerEDIInfo customerEDIInfo;
	private long invoiceCopies;
	private Address mailAddress;
	private String statementComment;
	private int contractUsage;

	public Address getInvoiceAddress() {
		return invoiceAddress;
	}

	public void setInvoiceAddress(Address invoiceAddress) {
		this.invoiceAddress = invoiceAddress;
	}

	public Country getCountry() {
		return country;
	}

	public void setCountry(Country country) {
		this.country = country;
	}

	public CustomerBillingInfo getCustomerBillingInfo() {
		return customerBillingInfo;
	}

	public void setCustomerBillingInfo(CustomerBillingInfo customerBillingInfo) {
		this.customerBillingInfo = customerBillingInfo;
	}

	public void setEMail(String eMail) {
		this.eMail = eMail;
	}

	public String getExtraname1() {
		return extraname1;
	}

	public void setExtraname1(String extraname1) {
		this.extraname1 = extraname1;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public void setVatNumber(String vatNumber) {
		this.vatNumber = vatNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExtraname2() {
		return extraname2;
	}

	public void setExtraname2(String extraname2) {
		this.extraname2 = extraname2;
	}

	public int getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public void setLegalName(String legalName) {
		this.legalName = legalName;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public void setOwnDebtor(boolean ownDebtor) {
		this.ownDebtor = ownDebtor;
	}

	public CustomerBillingInfo getDTOCustomerBillingInfo() {
		return dtoCustomerBillingInfo;
	}

	public Chain getChain() {
		return chain;
	}

	public void setChain(Chain chain) {
		this.chain = chain;
	}

	public String getLegacyCustomerNumber() {
		return legacyCustomerNumber;
	}

	public void setLegacyCustomerNumber(String legacyCustomerNumber) {
		this.legacyCustomerNumber = legacyCustomerNumber;
	}

	public void setFaxNo(String faxNo) {
		this.faxNo = faxNo;
	}

	public long getEdiMethod() {
		return ediMethod;
	}

	public void setEdiMethod(long ediMethod) {
		this.ediMethod = ediMethod;
	}

	public String getInvoiceLayout() {
		return invoiceLayout;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public int getRentPeriod() {
		return rentPeriod;
	}

	public void setRentPeriod(int rentPeriod) {
		this.rentPeriod = rentPeriod;
	}

	public int getPaymentMethod() {
		return paymentMethod;
	}

	public String getDefaultBU() {
		return defaultBU;
	}

	public List getAllDeliverySchemes() {
		return allDeliverySchemes;
	}

	public long getIlnNumber() {
		return ilnNumber;
	}

	public CustomerEDIInfo getCustomerEDIInfo() {
		return customerEDIInfo;
	}

	public long getInvoiceCopies() {
		return invoiceCopies;
	}

	public Address getMailAddress() {
		return mailAddress;
	}

	public String getStatementComment() {
		return statementComment;
	}

	public int getContractUsage() {
		return contractUsage;
	}
}
