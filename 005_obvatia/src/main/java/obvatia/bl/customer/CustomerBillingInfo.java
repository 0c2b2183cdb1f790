/*
 * Gathers a customer's billing and statement settings: contact people, invoice address, payment
 * terms, credit figures, bank details, statement and invoice delivery choices, and layouts. Nearly
 * every member is a private field behind a plain getter or setter that stores or returns the value
 * unchanged. The object therefore carries state but enforces no ranges or links between fields.
 * The one collection, the statement handling price list, is created with the object and handed out
 * live through its getter, which is the only way to fill it.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.util.ArrayList;
import obvatia.bl.billing.BankInstitution;
import java.sql.Date;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.billing.InvoiceFrequency;
import java.util.List;

public class CustomerBillingInfo extends PersistentObject {

	public CustomerBillingInfo() {
		// Hands -1 to the id constructor so both constructors reach the superclass the same way.
		this(-1);
	}

	public CustomerBillingInfo(long id) {
		super(id);
	}

	private boolean specStatementHandlingPrice;
	private FormLayout statementLayout;
	/**
	 * Many settings here are bare int codes; this class gives them no names or ranges, so any int,
	 * including zero or a negative, is stored as is.
	 */
	private int payByCustomerType;
	private int printInvoice;
	/**
	 * Starts as an empty ArrayList, so the getter never returns null on a fresh object; there is
	 * no setter, and callers add or remove entries through the list the getter returns.
	 */
	private List allStmtHandlingPrices = new ArrayList<>();
	private ContactPerson contactPerson;
	/**
	 * Separate from contactPerson; setting one does not fill the other, and either may be null.
	 */
	private ContactPerson statementContactPerson;
	private int sendStatement;
	private Address invoiceAddress;
	private int delinquentMarkAfter;
	/**
	 * Amounts here are doubles, so values such as 0.1 are not held exactly, and sums of them can
	 * drift by tiny fractions.
	 */
	private double creditLimit;
	private int financeChargePutOn;
	private int financeChargeDays;
	/**
	 * No lower bound is applied, so zero or negative copy counts are stored as given.
	 */
	private int statementCopies;
	private boolean statementPerCustomer;
	private boolean attachInvoiceCopies;
	private InvoiceFrequency statementFrequency;
	private boolean sendStatementByEMail;
	private Employee collectionResponsible;
	private PaymentTerms paymentTerms;
	/**
	 * highestBalance and highestBalanceDate are set by separate calls; nothing here ties a new
	 * balance to a new date.
	 */
	private double highestBalance;
	/**
	 * java.sql.Date objects are mutable and getters return the stored reference, so calling
	 * setTime on a returned date changes this object's value too; the same holds for every Date
	 * field here.
	 */
	private Date highestBalanceDate;
	/**
	 * Stored exactly as passed; no range check or scaling happens here.
	 */
	private double creditSqueezePerc;
	private BankInstitution bankInstitution;
	/**
	 * An int choice kept apart from the two email booleans below; changing one does not update the
	 * others.
	 */
	private int sendInvoiceBy;
	/**
	 * sendDirectInvoiceByEmail and sendInvoiceByEmail are independent flags, and both start false.
	 */
	private boolean sendDirectInvoiceByEmail;
	private boolean sendInvoiceByEmail;
	private int district;
	private int statementFlagCode;
	private Date statementCutOffDate;
	/**
	 * A byte holds -128 to 127, so an int value must be cast to reach setCustomerRole, and the
	 * cast wraps: (byte) 200 becomes -56.
	 */
	private byte customerRole;
	/**
	 * The accessors for this field are named getSEPAAuthorizationNumber and
	 * setSEPAAuthorizationNumber; JavaBeans introspection keeps the leading capitals, so tools
	 * that map properties by name see SEPAAuthorizationNumber, not the field name.
	 */
	private String sepaAuthorizationNumber;
	/**
	 * Same naming as above: the bean property derived from its accessors is SEPAEndDate.
	 */
	private Date sepaEndDate;
	/**
	 * Distinct from consolidateInvoice near the end; isConsolidatedInvoice and
	 * isConsolidateInvoice read different fields.
	 */
	private boolean consolidatedInvoice;
	private String bankAccount;
	private boolean consolidatedReportInv;
	private BankInstitution laundryBankInstitution;
	/**
	 * Kept as given; no format or length check is made on this string.
	 */
	private String ibanno;
	/**
	 * The layout object and the string consolidatedInvoiceLayoutCode are separate fields; setting
	 * the code does not look up or replace the layout.
	 */
	private FormLayout consolidatedInvoiceLayout;
	/**
	 * A second Customer reference, separate from customer and from the int payByCustomerType; each
	 * is set on its own.
	 */
	private Customer payByCustomer;
	private int generatePayment;
	private String creditCardInfo;
	/**
	 * Like every boolean here, starts false until set, so isMergePDF and isFullPaymentOnDelivery
	 * return false on a fresh object.
	 */
	private boolean mergePDF;
	private boolean fullPaymentOnDelivery;
	private int emailConsolidatedInvoice;
	private Date statementHandlingStartDate;
	private int emailDirectInvoiceTo;
	/**
	 * Readable through getCustomer only; as a private field with no setter, it cannot be assigned
	 * from outside this class by ordinary calls.
	 */
	private Customer customer;
	private String profileNumber;
	private String extraname1;
	private String extraname2;
	private String consolidatedInvoiceLayoutCode;
	private boolean consolidateInvoice;

	public boolean isSpecStatementHandlingPrice() {
		return specStatementHandlingPrice;
	}

	public void setSpecStatementHandlingPrice(boolean specStatementHandlingPrice) {
		this.specStatementHandlingPrice = specStatementHandlingPrice;
	}

	public FormLayout getStatementLayout() {
		return statementLayout;
	}

	public void setStatementLayout(FormLayout statementLayout) {
		this.statementLayout = statementLayout;
	}

	public int getPayByCustomerType() {
		return payByCustomerType;
	}

	public void setPayByCustomerType(int payByCustomerType) {
		this.payByCustomerType = payByCustomerType;
	}

	public int getPrintInvoice() {
		return printInvoice;
	}

	public void setPrintInvoice(int printInvoice) {
		this.printInvoice = printInvoice;
	}

	/**
	 * Raw List type: elements come back as Object and need a cast, and the compiler will not stop
	 * entries of other types being added.
	 */
	public List getAllStmtHandlingPrices() {
		return allStmtHandlingPrices;
	}

	public ContactPerson getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson) {
		this.contactPerson = contactPerson;
	}

	public ContactPerson getStatementContactPerson() {
		return statementContactPerson;
	}

	public void setStatementContactPerson(ContactPerson statementContactPerson) {
		this.statementContactPerson = statementContactPerson;
	}

	public int getSendStatement() {
		return sendStatement;
	}

	public void setSendStatement(int sendStatement) {
		this.sendStatement = sendStatement;
	}

	public Address getInvoiceAddress() {
		return invoiceAddress;
	}

	public void setInvoiceAddress(Address invoiceAddress) {
		this.invoiceAddress = invoiceAddress;
	}

	public int getDelinquentMarkAfter() {
		return delinquentMarkAfter;
	}

	public void setDelinquentMarkAfter(int delinquentMarkAfter) {
		this.delinquentMarkAfter = delinquentMarkAfter;
	}

	public double getCreditLimit() {
		return creditLimit;
	}

	public void setCreditLimit(double creditLimit) {
		// Accepts any double, including negative, NaN or infinite values.
		this.creditLimit = creditLimit;
	}

	public int getFinanceChargePutOn() {
		return financeChargePutOn;
	}

	public void setFinanceChargePutOn(int financeChargePutOn) {
		this.financeChargePutOn = financeChargePutOn;
	}

	public int getFinanceChargeDays() {
		return financeChargeDays;
	}

	public void setFinanceChargeDays(int financeChargeDays) {
		this.financeChargeDays = financeChargeDays;
	}

	public int getStatementCopies() {
		return statementCopies;
	}

	public void setStatementCopies(int statementCopies) {
		this.statementCopies = statementCopies;
	}

	public boolean isStatementPerCustomer() {
		return statementPerCustomer;
	}

	public void setStatementPerCustomer(boolean statementPerCustomer) {
		this.statementPerCustomer = statementPerCustomer;
	}

	public boolean isAttachInvoiceCopies() {
		return attachInvoiceCopies;
	}

	public void setAttachInvoiceCopies(boolean attachInvoiceCopies) {
		this.attachInvoiceCopies = attachInvoiceCopies;
	}

	public InvoiceFrequency getStatementFrequency() {
		return statementFrequency;
	}

	public void setStatementFrequency(InvoiceFrequency statementFrequency) {
		this.statementFrequency = statementFrequency;
	}

	public boolean isSendStatementByEMail() {
		return sendStatementByEMail;
	}

	public void setSendStatementByEMail(boolean sendStatementByEMail) {
		this.sendStatementByEMail = sendStatementByEMail;
	}

	public Employee getCollectionResponsible() {
		return collectionResponsible;
	}

	public void setCollectionResponsible(Employee collectionResponsible) {
		this.collectionResponsible = collectionResponsible;
	}

	public PaymentTerms getPaymentTerms() {
		return paymentTerms;
	}

	public void setPaymentTerms(PaymentTerms paymentTerms) {
		this.paymentTerms = paymentTerms;
	}

	public double getHighestBalance() {
		return highestBalance;
	}

	public void setHighestBalance(double highestBalance) {
		this.highestBalance = highestBalance;
	}

	public Date getHighestBalanceDate() {
		return highestBalanceDate;
	}

	public void setHighestBalanceDate(Date highestBalanceDate) {
		this.highestBalanceDate = highestBalanceDate;
	}

	public double getCreditSqueezePerc() {
		return creditSqueezePerc;
	}

	public void setCreditSqueezePerc(double creditSqueezePerc) {
		this.creditSqueezePerc = creditSqueezePerc;
	}

	public BankInstitution getBankInstitution() {
		return bankInstitution;
	}

	public void setBankInstitution(BankInstitution bankInstitution) {
		this.bankInstitution = bankInstitution;
	}

	public int getSendInvoiceBy() {
		return sendInvoiceBy;
	}

	public void setSendInvoiceBy(int sendInvoiceBy) {
		this.sendInvoiceBy = sendInvoiceBy;
	}

	public boolean isSendDirectInvoiceByEmail() {
		return sendDirectInvoiceByEmail;
	}

	public void setSendDirectInvoiceByEmail(boolean sendDirectInvoiceByEmail) {
		this.sendDirectInvoiceByEmail = sendDirectInvoiceByEmail;
	}

	public boolean isSendInvoiceByEmail() {
		return sendInvoiceByEmail;
	}

	public void setSendInvoiceByEmail(boolean sendInvoiceByEmail) {
		this.sendInvoiceByEmail = sendInvoiceByEmail;
	}

	public int getDistrict() {
		return district;
	}

	public void setDistrict(int district) {
		this.district = district;
	}

	public int getStatementFlagCode() {
		return statementFlagCode;
	}

	public void setStatementFlagCode(int statementFlagCode) {
		this.statementFlagCode = statementFlagCode;
	}

	public Date getStatementCutOffDate() {
		return statementCutOffDate;
	}

	public void setStatementCutOffDate(Date statementCutOffDate) {
		this.statementCutOffDate = statementCutOffDate;
	}

	public byte getCustomerRole() {
		return customerRole;
	}

	public void setCustomerRole(byte customerRole) {
		this.customerRole = customerRole;
	}

	public String getSEPAAuthorizationNumber() {
		return sepaAuthorizationNumber;
	}

	public void setSEPAAuthorizationNumber(String sepaAuthorizationNumber) {
		this.sepaAuthorizationNumber = sepaAuthorizationNumber;
	}

	public Date getSEPAEndDate() {
		return sepaEndDate;
	}

	public void setSEPAEndDate(Date sepaEndDate) {
		this.sepaEndDate = sepaEndDate;
	}

	public boolean isConsolidatedInvoice() {
		return consolidatedInvoice;
	}

	public void setConsolidatedInvoice(boolean consolidatedInvoice) {
		this.consolidatedInvoice = consolidatedInvoice;
	}

	public String getBankAccount() {
		return bankAccount;
	}

	public void setBankAccount(String bankAccount) {
		this.bankAccount = bankAccount;
	}

	public boolean isConsolidatedReportInv() {
		return consolidatedReportInv;
	}

	public void setConsolidatedReportInv(boolean consolidatedReportInv) {
		this.consolidatedReportInv = consolidatedReportInv;
	}

	public BankInstitution getLaundryBankInstitution() {
		return laundryBankInstitution;
	}

	public void setLaundryBankInstitution(BankInstitution laundryBankInstitution) {
		this.laundryBankInstitution = laundryBankInstitution;
	}

	public String getIbanno() {
		return ibanno;
	}

	public void setIbanno(String ibanno) {
		this.ibanno = ibanno;
	}

	public FormLayout getConsolidatedInvoiceLayout() {
		return consolidatedInvoiceLayout;
	}

	public void setConsolidatedInvoiceLayout(FormLayout consolidatedInvoiceLayout) {
		this.consolidatedInvoiceLayout = consolidatedInvoiceLayout;
	}

	public Customer getPayByCustomer() {
		return payByCustomer;
	}

	public void setPayByCustomer(Customer payByCustomer) {
		this.payByCustomer = payByCustomer;
	}

	public int getGeneratePayment() {
		return generatePayment;
	}

	public void setGeneratePayment(int generatePayment) {
		this.generatePayment = generatePayment;
	}

	public String getCreditCardInfo() {
		return creditCardInfo;
	}

	public void setCreditCardInfo(String creditCardInfo) {
		this.creditCardInfo = creditCardInfo;
	}

	public boolean isMergePDF() {
		return mergePDF;
	}

	public void setMergePDF(boolean mergePDF) {
		this.mergePDF = mergePDF;
	}

	public boolean isFullPaymentOnDelivery() {
		return fullPaymentOnDelivery;
	}

	public void setFullPaymentOnDelivery(boolean fullPaymentOnDelivery) {
		this.fullPaymentOnDelivery = fullPaymentOnDelivery;
	}

	public int getEmailConsolidatedInvoice() {
		return emailConsolidatedInvoice;
	}

	public void setEmailConsolidatedInvoice(int emailConsolidatedInvoice) {
		this.emailConsolidatedInvoice = emailConsolidatedInvoice;
	}

	public Date getStatementHandlingStartDate() {
		return statementHandlingStartDate;
	}

	public void setStatementHandlingStartDate(Date statementHandlingStartDate) {
		this.statementHandlingStartDate = statementHandlingStartDate;
	}

	public int getEmailDirectInvoiceTo() {
		return emailDirectInvoiceTo;
	}

	public void setEmailDirectInvoiceTo(int emailDirectInvoiceTo) {
		this.emailDirectInvoiceTo = emailDirectInvoiceTo;
	}

	public Customer getCustomer() {
		return customer;
	}

	public String getProfileNumber() {
		return profileNumber;
	}

	public void setProfileNumber(String profileNumber) {
		this.profileNumber = profileNumber;
	}

	public void setExtraname1(String extraname1) {
		this.extraname1 = extraname1;
	}

	public void setExtraname2(String extraname2) {
		this.extraname2 = extraname2;
	}

	public void setConsolidatedInvoiceLayoutCode(String consolidatedInvoiceLayoutCode) {
		this.consolidatedInvoiceLayoutCode = consolidatedInvoiceLayoutCode;
	}

	public boolean isConsolidateInvoice() {
		return consolidateInvoice;
	}
}
