/*
 * Links a Customer to an Activity and records how that pairing is processed and invoiced: three
 * business unit references, an invoice frequency, cut-off and advance dates, two sales employees,
 * a reference string and several boolean switches. Members are plain private fields behind
 * accessors that store or return values unchanged. The object only carries state: it makes no
 * checks and derives nothing, and any rules between fields are left to the code that fills it.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Activity;
import obvatia.bl.plant.BusinessUnit;
import java.sql.Date;
import obvatia.bl.plant.Employee;
import obvatia.bl.billing.InvoiceFrequency;
import java.util.List;

public class CustomerActivities extends PersistentObject {

	public CustomerActivities() {
		// Uses -1 as the id handed on through the long constructor, keeping one path to the
		// superclass.
		this(-1);
	}

	public CustomerActivities(long id) {
		super(id);
	}

	/**
	 * The invoice, internal-processing and process business units are three separate references;
	 * they may point at the same unit or be null, and setting one leaves the others alone.
	 */
	private BusinessUnit invoiceBusinessUnit;
	private Activity activity;
	private Customer customer;
	/**
	 * Boolean fields start false until a setter changes them, so on a fresh object
	 * isFinalInvoiceCreated, isIncludeNotActivityRelCharges, isSeparateInvoice and
	 * isAllowAllInternalBU all return false.
	 */
	private boolean finalInvoiceCreated;
	/**
	 * java.sql.Date is mutable and the getter returns the stored reference, so calling setTime on
	 * a returned date changes this object's cut-off date too.
	 */
	private Date cutOffDate;
	private BusinessUnit internalProcessingBU;
	private BusinessUnit processBusinessUnit;
	private boolean includeNotActivityRelCharges;
	private InvoiceFrequency invoiceFrequency;
	private boolean separateInvoice;
	/**
	 * The two advance dates are set separately and neither setter reads the other, so nothing here
	 * keeps the from date before the to date.
	 */
	private Date fromDateInAdvance;
	private Date toDateInAdvance;
	/**
	 * Two independent sales employee slots; either may be null, and the same Employee may fill
	 * both.
	 */
	private Employee salesEmployee1;
	private Employee salesEmployee2;
	private String activityReference;
	private boolean allowAllInternalBU;
	private List plantDeptList;

	public BusinessUnit getInvoiceBusinessUnit() {
		return invoiceBusinessUnit;
	}

	public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public boolean isFinalInvoiceCreated() {
		return finalInvoiceCreated;
	}

	public void setFinalInvoiceCreated(boolean finalInvoiceCreated) {
		this.finalInvoiceCreated = finalInvoiceCreated;
	}

	public Date getCutOffDate() {
		return cutOffDate;
	}

	public void setCutOffDate(Date cutOffDate) {
		this.cutOffDate = cutOffDate;
	}

	public BusinessUnit getInternalProcessingBU() {
		return internalProcessingBU;
	}

	public void setInternalProcessingBU(BusinessUnit internalProcessingBU) {
		this.internalProcessingBU = internalProcessingBU;
	}

	public BusinessUnit getProcessBusinessUnit() {
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
		this.processBusinessUnit = processBusinessUnit;
	}

	public boolean isIncludeNotActivityRelCharges() {
		return includeNotActivityRelCharges;
	}

	public void setIncludeNotActivityRelCharges(boolean includeNotActivityRelCharges) {
		this.includeNotActivityRelCharges = includeNotActivityRelCharges;
	}

	public InvoiceFrequency getInvoiceFrequency() {
		return invoiceFrequency;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
		this.invoiceFrequency = invoiceFrequency;
	}

	public boolean isSeparateInvoice() {
		return separateInvoice;
	}

	public void setSeparateInvoice(boolean separateInvoice) {
		this.separateInvoice = separateInvoice;
	}

	public Date getFromDateInAdvance() {
		return fromDateInAdvance;
	}

	public void setFromDateInAdvance(Date fromDateInAdvance) {
		this.fromDateInAdvance = fromDateInAdvance;
	}

	public Date getToDateInAdvance() {
		return toDateInAdvance;
	}

	public void setToDateInAdvance(Date toDateInAdvance) {
		this.toDateInAdvance = toDateInAdvance;
	}

	public Employee getSalesEmployee1() {
		return salesEmployee1;
	}

	public void setSalesEmployee1(Employee salesEmployee1) {
		this.salesEmployee1 = salesEmployee1;
	}

	public Employee getSalesEmployee2() {
		return salesEmployee2;
	}

	public void setSalesEmployee2(Employee salesEmployee2) {
		this.salesEmployee2 = salesEmployee2;
	}

	public String getActivityReference() {
		return activityReference;
	}

	public void setActivityReference(String activityReference) {
		this.activityReference = activityReference;
	}

	public boolean isAllowAllInternalBU() {
		return allowAllInternalBU;
	}

	public void setAllowAllInternalBU(boolean allowAllInternalBU) {
		this.allowAllInternalBU = allowAllInternalBU;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later changes the caller makes to that
	 * list show through here; the raw List type lets any element type in.
	 */
	public void setPlantDeptList(List plantDeptList) {
		this.plantDeptList = plantDeptList;
	}
}
