/*
 * Gathers, under one PersistentObject id, a customer's contract settings and a set of boolean
 * group flags with text fields beside them, covering charge price lists, billing and statement
 * options, charge switches, delivery frequency and billing comments. Fields are filled through
 * setters that store the given value or reference as it comes, with no check, conversion or copy.
 * Primitive fields start at false or 0 and object fields at null until their setter runs, so what
 * a reader sees depends on which setters the code filling the object has called.
 */
package obvatia.dto.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.bl.customer.CustomerCashDelayCharge;
import obvatia.bl.customer.CustomerExchangeCharge;
import obvatia.bl.customer.CustomerPrepCharge;
import java.sql.Date;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.garment.LabelLayout;
import java.util.List;
import obvatia.bl.mobile.MAATemplateHeader;
import obvatia.bl.customer.PaymentTerms;

public class DTOCustomerContractCompliancy extends PersistentObject {

	/**
	 * Passes -1 to the id constructor, so both constructors end in super(id) and id handling stays
	 * in PersistentObject.
	 */
	public DTOCustomerContractCompliancy() {
		this(-1);
	}

	public DTOCustomerContractCompliancy(long id) {
		super(id);
	}

	private boolean pricingGroupCompliant;
	private boolean pricingGroup;
	/**
	 * The three charge price lists hold whatever list reference their setters receive; nothing
	 * copies them, so later changes made through the caller's list show here, and a null argument
	 * leaves the field null.
	 */
	private List<CustomerPrepCharge> customerPrepChargePrices;
	private List<CustomerCashDelayCharge> customerCashDelayChargePrices;
	private List<CustomerExchangeCharge> customerExchangeChargePrices;
	private boolean emblemTemplateGroup;
	/**
	 * The not-compliant text fields start null rather than empty and are set independently of the
	 * group booleans beside them, so a flag and its text are never kept in step by this class.
	 */
	private String notCompliantInfoEmblemTemplate;
	private boolean wearerFunctionGroup;
	private String notCompliantInfoWearerFunction;
	private boolean specialChargeGroup;
	private String notCompliantSpecialCharges;
	/**
	 * Both contract dates are java.sql.Date values stored as given; the class never compares them,
	 * so any order between start and end is accepted.
	 */
	private Date endDateCustomerContract;
	private Date startDateCustomerContract;
	/**
	 * A primitive long, so it reads 0 until setNumber runs, while name reads null until setName
	 * runs.
	 */
	private long number;
	private String name;
	private boolean sendStatementByEmail;
	private PaymentTerms paymentTerms;
	/**
	 * An int code rather than a boolean or enum; its meaning and valid range are not defined in
	 * this class, so any int is accepted.
	 */
	private int putFinanceChargeOn;
	/**
	 * Boxed Integer, unlike the int fields around it, so it can hold null and keep "not set" apart
	 * from 0; unboxing a null value into an int throws NullPointerException.
	 */
	private Integer sendStatement;
	/**
	 * Shares the InvoiceFrequency type with invoiceFrequency below, but the two are separate
	 * references with separate setters.
	 */
	private InvoiceFrequency statementFrequency;
	private boolean attachInvoiceCopies;
	private boolean statementPerCustomer;
	/**
	 * Day count kept as an int with no range check, so 0 or negative numbers pass unchanged.
	 */
	private int financialChargeDays;
	private InvoiceFrequency invoiceFrequency;
	/**
	 * Kept as a double, so an amount like 10.10 is held in binary floating point rather than as an
	 * exact decimal.
	 */
	private double minimumInvoiceAmount;
	/**
	 * These three billing flags are stored apart from commentOnInvoice and commentOnStatement at
	 * the end of the class, so a flag may be true while either comment reference is still null.
	 */
	private boolean customerBillingInfo;
	private boolean invoiceCustomerBillingComment;
	private boolean statementCustomerBillingComment;
	private boolean allowAutomaticSales;
	private LabelLayout nameLabelLayout;
	private boolean splitInvoicesPerActivity;
	private boolean chargeLossForPoolItems;
	/**
	 * An int count set on its own, not derived from the chargeLossForPoolItems boolean above it.
	 */
	private int chargeLossForUniquePoolDays;
	private int customerRelated;
	private boolean soilCount;
	private boolean internetOrdering;
	private MAATemplateHeader raAccessTemplate;
	private boolean customGarmentCharge;
	/**
	 * chargeRepairs, chargeRepairsCOG and variableServices are int codes rather than booleans like
	 * the charge switches around them, so each can hold more than two states.
	 */
	private int chargeRepairs;
	private int chargeRepairsCOG;
	private int variableServices;
	private boolean chargeResidualValue;
	private boolean chargeLossCharge;
	private boolean useProdSizeSurchargePricing;
	private CustomerBudgetProtection customerBudgetProtection;
	/**
	 * A double stored unchanged with no range check, so values below 0 or above 100 are kept as
	 * given.
	 */
	private double autoSoilPercentage;
	/**
	 * poRequired, garmentRentSpecification, paymentType and creditCardPayment are int codes
	 * accepted without any range check.
	 */
	private int poRequired;
	private int garmentRentSpecification;
	private boolean specialSizeCharge;
	private boolean merchandiseBuyoutCharge;
	private int paymentType;
	private int creditCardPayment;
	/**
	 * Boxed Long, so it may be null; code that assigns it to a primitive long unboxes it and
	 * throws NullPointerException when no schedule was set.
	 */
	private Long creditCardChargeSchedule;
	/**
	 * The first-invoice and non-garment switches below are primitive booleans, false until their
	 * setters run.
	 */
	private boolean noEmblemCharge1stInvoice;
	private boolean noPrepCharge1stInvoice;
	private boolean nonGarmentChargeResidualValue;
	private boolean nonGarmentChargeLossCharge;
	private boolean chargeRentForLoss;
	/**
	 * The group flags from billingGroup down to billingMethod6Group are plain booleans, each set
	 * by its own setter; nothing in this class derives one from another or from the detail fields.
	 */
	private boolean billingGroup;
	private boolean logisticsgGroup;
	private boolean miscellaneousGroup;
	private boolean budgetProtectionGroup;
	private boolean imageCareProtectionGroup;
	private boolean plpcImageCareField;
	private boolean plpcBudgetProtectionField;
	private boolean deliveryFrequencyGroup;
	/**
	 * A nested compliancy object held by reference next to the deliveryFrequencyGroup flag; the
	 * two are set separately, so the object can be null while the flag is true.
	 */
	private DTOContractDeliveryFrequencyCompliancy deliveryFrequencyCompliancy;
	private boolean billingMethod6Group;
	/**
	 * Both comments are CustomerBillingComment references stored as given, with null allowed.
	 */
	private CustomerBillingComment commentOnInvoice;
	private CustomerBillingComment commentOnStatement;

	public boolean isPricingGroupCompliant() {
		return pricingGroup;
	}

	public void setPricingGroup(boolean pricingGroup) {
		this.pricingGroup = pricingGroup;
	}

	public void setCustomerPrepChargePrices(List<CustomerPrepCharge> customerPrepChargePrices) {
		this.customerPrepChargePrices = customerPrepChargePrices;
	}

	public void setCustomerCashDelayChargePrices(List<CustomerCashDelayCharge> customerCashDelayChargePrices) {
		this.customerCashDelayChargePrices = customerCashDelayChargePrices;
	}

	public void setCustomerExchangeChargePrices(List<CustomerExchangeCharge> customerExchangeChargePrices) {
		this.customerExchangeChargePrices = customerExchangeChargePrices;
	}

	public void setEmblemTemplateGroup(boolean emblemTemplateGroup) {
		this.emblemTemplateGroup = emblemTemplateGroup;
	}

	public void setNotCompliantInfoEmblemTemplate(String notCompliantInfoEmblemTemplate) {
		this.notCompliantInfoEmblemTemplate = notCompliantInfoEmblemTemplate;
	}

	public void setWearerFunctionGroup(boolean wearerFunctionGroup) {
		this.wearerFunctionGroup = wearerFunctionGroup;
	}

	public void setNotCompliantInfoWearerFunction(String notCompliantInfoWearerFunction) {
		this.notCompliantInfoWearerFunction = notCompliantInfoWearerFunction;
	}

	public void setSpecialChargeGroup(boolean specialChargeGroup) {
		this.specialChargeGroup = specialChargeGroup;
	}

	public void setNotCompliantSpecialCharges(String notCompliantSpecialCharges) {
		this.notCompliantSpecialCharges = notCompliantSpecialCharges;
	}

	public void setEndDateCustomerContract(Date endDateCustomerContract) {
		this.endDateCustomerContract = endDateCustomerContract;
	}

	public void setStartDateCustomerContract(Date startDateCustomerContract) {
		this.startDateCustomerContract = startDateCustomerContract;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSendStatementByEmail(boolean sendStatementByEmail) {
		this.sendStatementByEmail = sendStatementByEmail;
	}

	/**
	 * Keeps the PaymentTerms reference itself, so this field and the caller's object name the same
	 * instance.
	 */
	public void setPaymentTerms(PaymentTerms paymentTerms) {
		this.paymentTerms = paymentTerms;
	}

	public void setPutFinanceChargeOn(int putFinanceChargeOn) {
		this.putFinanceChargeOn = putFinanceChargeOn;
	}

	/**
	 * Accepts null, which the int-typed setters around it cannot.
	 */
	public void setSendStatement(Integer sendStatement) {
		this.sendStatement = sendStatement;
	}

	public void setStatementFrequency(InvoiceFrequency statementFrequency) {
		this.statementFrequency = statementFrequency;
	}

	public void setAttachInvoiceCopies(boolean attachInvoiceCopies) {
		this.attachInvoiceCopies = attachInvoiceCopies;
	}

	public void setStatementPerCustomer(boolean statementPerCustomer) {
		this.statementPerCustomer = statementPerCustomer;
	}

	public void setFinancialChargeDays(int financialChargeDays) {
		this.financialChargeDays = financialChargeDays;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
		this.invoiceFrequency = invoiceFrequency;
	}

	public void setMinimumInvoiceAmount(double minimumInvoiceAmount) {
		this.minimumInvoiceAmount = minimumInvoiceAmount;
	}

	public void setCustomerBillingInfo(boolean customerBillingInfo) {
		this.customerBillingInfo = customerBillingInfo;
	}

	public void setInvoiceCustomerBillingComment(boolean invoiceCustomerBillingComment) {
		this.invoiceCustomerBillingComment = invoiceCustomerBillingComment;
	}

	public void setStatementCustomerBillingComment(boolean statementCustomerBillingComment) {
		this.statementCustomerBillingComment = statementCustomerBillingComment;
	}

	public void setAllowAutomaticSales(boolean allowAutomaticSales) {
		this.allowAutomaticSales = allowAutomaticSales;
	}

	public void setNameLabelLayout(LabelLayout nameLabelLayout) {
		this.nameLabelLayout = nameLabelLayout;
	}

	public void setSplitInvoicesPerActivity(boolean splitInvoicesPerActivity) {
		this.splitInvoicesPerActivity = splitInvoicesPerActivity;
	}

	public void setChargeLossForPoolItems(boolean chargeLossForPoolItems) {
		this.chargeLossForPoolItems = chargeLossForPoolItems;
	}

	public void setChargeLossForUniquePoolDays(int chargeLossForUniquePoolDays) {
		this.chargeLossForUniquePoolDays = chargeLossForUniquePoolDays;
	}

	public void setCustomerRelated(int customerRelated) {
		this.customerRelated = customerRelated;
	}

	public void setSoilCount(boolean soilCount) {
		this.soilCount = soilCount;
	}

	public void setInternetOrdering(boolean internetOrdering) {
		this.internetOrdering = internetOrdering;
	}

	/**
	 * Writes raAccessTemplate; the method name capitalises the prefix differently from the field
	 * name.
	 */
	public void setRAAccessTemplate(MAATemplateHeader raAccessTemplate) {
		this.raAccessTemplate = raAccessTemplate;
	}

	public void setCustomGarmentCharge(boolean customGarmentCharge) {
		this.customGarmentCharge = customGarmentCharge;
	}

	public void setChargeRepairs(int chargeRepairs) {
		this.chargeRepairs = chargeRepairs;
	}

	public void setChargeRepairsCOG(int chargeRepairsCOG) {
		this.chargeRepairsCOG = chargeRepairsCOG;
	}

	public void setVariableServices(int variableServices) {
		this.variableServices = variableServices;
	}

	public void setChargeResidualValue(boolean chargeResidualValue) {
		this.chargeResidualValue = chargeResidualValue;
	}

	public void setChargeLossCharge(boolean chargeLossCharge) {
		this.chargeLossCharge = chargeLossCharge;
	}

	public void setUseProdSizeSurchargePricing(boolean useProdSizeSurchargePricing) {
		this.useProdSizeSurchargePricing = useProdSizeSurchargePricing;
	}

	public void setCustomerBudgetProtection(CustomerBudgetProtection customerBudgetProtection) {
		this.customerBudgetProtection = customerBudgetProtection;
	}

	public void setAutoSoilPercentage(double autoSoilPercentage) {
		this.autoSoilPercentage = autoSoilPercentage;
	}

	public void setPoRequired(int poRequired) {
		this.poRequired = poRequired;
	}

	public void setGarmentRentSpecification(int garmentRentSpecification) {
		this.garmentRentSpecification = garmentRentSpecification;
	}

	public void setSpecialSizeCharge(boolean specialSizeCharge) {
		this.specialSizeCharge = specialSizeCharge;
	}

	public void setMerchandiseBuyoutCharge(boolean merchandiseBuyoutCharge) {
		this.merchandiseBuyoutCharge = merchandiseBuyoutCharge;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public void setCreditCardPayment(int creditCardPayment) {
		this.creditCardPayment = creditCardPayment;
	}

	public void setCreditCardChargeSchedule(Long creditCardChargeSchedule) {
		this.creditCardChargeSchedule = creditCardChargeSchedule;
	}

	public void setNoEmblemCharge1stInvoice(boolean noEmblemCharge1stInvoice) {
		this.noEmblemCharge1stInvoice = noEmblemCharge1stInvoice;
	}

	public void setNoPrepCharge1stInvoice(boolean noPrepCharge1stInvoice) {
		this.noPrepCharge1stInvoice = noPrepCharge1stInvoice;
	}

	public void setNonGarmentChargeResidualValue(boolean nonGarmentChargeResidualValue) {
		this.nonGarmentChargeResidualValue = nonGarmentChargeResidualValue;
	}

	public void setNonGarmentChargeLossCharge(boolean nonGarmentChargeLossCharge) {
		this.nonGarmentChargeLossCharge = nonGarmentChargeLossCharge;
	}

	public void setChargeRentForLoss(boolean chargeRentForLoss) {
		this.chargeRentForLoss = chargeRentForLoss;
	}

	public void setBillingGroup(boolean billingGroup) {
		this.billingGroup = billingGroup;
	}

	public void setLogisticsgGroup(boolean logisticsgGroup) {
		this.logisticsgGroup = logisticsgGroup;
	}

	public void setMiscellaneousGroup(boolean miscellaneousGroup) {
		this.miscellaneousGroup = miscellaneousGroup;
	}

	public void setBudgetProtectionGroup(boolean budgetProtectionGroup) {
		this.budgetProtectionGroup = budgetProtectionGroup;
	}

	public void setImageCareProtectionGroup(boolean imageCareProtectionGroup) {
		this.imageCareProtectionGroup = imageCareProtectionGroup;
	}

	public void setPlpcImageCareField(boolean plpcImageCareField) {
		this.plpcImageCareField = plpcImageCareField;
	}

	public void setPlpcBudgetProtectionField(boolean plpcBudgetProtectionField) {
		this.plpcBudgetProtectionField = plpcBudgetProtectionField;
	}

	public void setDeliveryFrequencyGroup(boolean deliveryFrequencyGroup) {
		this.deliveryFrequencyGroup = deliveryFrequencyGroup;
	}

	public void setDeliveryFrequencyCompliancy(DTOContractDeliveryFrequencyCompliancy deliveryFrequencyCompliancy) {
		this.deliveryFrequencyCompliancy = deliveryFrequencyCompliancy;
	}

	public void setBillingMethod6Group(boolean billingMethod6Group) {
		this.billingMethod6Group = billingMethod6Group;
	}

	public void setCommentOnInvoice(CustomerBillingComment commentOnInvoice) {
		this.commentOnInvoice = commentOnInvoice;
	}

	public void setCommentOnStatement(CustomerBillingComment commentOnStatement) {
		this.commentOnStatement = commentOnStatement;
	}
}
