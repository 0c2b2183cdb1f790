/*
 * Backs the detail page of one contract adjustment's billing transaction as a view-scoped table
 * form whose rows wrap route transactions. postConstruct registers ContractAdjustmentsBillingForm
 * as the parent form and then sets the export names. The description, start date, merchandise
 * type, editability flags and before/after totals are filled through setters. getQuantityForDay
 * spreads each row's quantity over the weekday columns, and the two show methods look at the
 * loaded rows to decide which total panels appear.
 */
package obvatia.x.model.billing.routecheckin;

import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.GainLostReason;
import obvatia.x.helper.ContractAdjustmentsTableObject;
import obvatia.x.menu.WebXDialog;
import obvatia.x.model.GenericTableForm;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The billing detail page of a contract adjustment: the billing transaction being edited and the
 * grid of its delivery transactions, with the totals of circulating inventory and billing
 * quantity before and after the change.
 */
@Named
@ViewScoped
public class ContractAdjustmentsBillingDetailsForm extends GenericTableForm<ContractAdjustmentsTableObject> {

	private static final long serialVersionUID = 1L;

	private RouteTransaction billingRT; // the RT being edited
	private Date startDate;
	private String contractDescription;
	private int typeOfMerchandise;

	/**
	 * The flags start at FALSE, so the fields are read-only until a caller sets a flag to TRUE.
	 */
	private Boolean billingEditable = Boolean.FALSE;
	private Boolean logisticEditable = Boolean.FALSE;
	private Boolean insuranceEditable = Boolean.FALSE;

	/**
	 * Each pair holds the contract's value and the new value; all four stay null until set, so the
	 * page has to show a null total.
	 */
	private Long circInventoryContract;
	private Long circInventoryNew;
	private Long billingQtyContract;
	private Long billingQtyNew;

	/**
	 * Starts empty rather than null, so the page can iterate it before it is filled.
	 */
	private List<GainLostReason> gainReasonList = new ArrayList<>();

	@Override
	@PostConstruct
	public void postConstruct() {
		// The parent form is registered before initForm runs, which ties this detail table to the
		// billing grid of contract adjustments.
		setParentFormClass(ContractAdjustmentsBillingForm.class);
		initForm();
	}

	@Override
	public void initForm() {
		setExportFileName("RouteCheckInContractAdjustmentDetails");
		setExportFileTitle("ContractAdjustmentDetails");
	}

	@Override
	public String getTableFormTitle() {
		// The title is the contract description, so it is null until setContractDescription is
		// called.
		return contractDescription;
	}

	/**
	 * The quantity a delivery transaction changes on the day (1 Monday .. 7 Sunday): its new
	 * quantity on the transaction's day (a non-positive one shown as 0), null on other days.
	 */
	public Long getQuantityForDay(int dayOfTheWeek, RouteTransaction rt) {
		// numberValue6 holds the row's weekday, and each of the seven day columns calls this
		// method, so only the matching column gets a value. Example: with numberValue6 = 3 and
		// numberValue8 = 12, day 3 gives 12 and every other day gives null; with numberValue8 =
		// -5, day 3 gives 0.
		if (rt.getNumberValue6() != dayOfTheWeek) {
			return null;
		}
		return rt.getNumberValue8() > 0 ? rt.getNumberValue8() : 0L;
	}

	/**
	 * Shown while the adjustment has delivery transactions.
	 */
	public boolean showCircInventoryPanel() {
		// A null list and an empty list both hide the panel.
		return getObjectsList() != null && !getObjectsList().isEmpty();
	}

	/**
	 * Shown when a delivery transaction changes the billing quantity.
	 */
	public boolean showBillingQtyPanel() {
		// A row counts only when its transaction's numberValue13 is above zero. If every row has
		// zero or a negative value, or the list is null, the panel is hidden.
		return getObjectsList() != null && getObjectsList().stream().anyMatch(obj -> obj.getRt().getNumberValue13() > 0);
	}

	public RouteTransaction getBillingRT() {
		return billingRT;
	}

	public void setBillingRT(RouteTransaction billingRT) {
		this.billingRT = billingRT;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public String getContractDescription() {
		return contractDescription;
	}

	public void setContractDescription(String contractDescription) {
		this.contractDescription = contractDescription;
	}

	public int getTypeOfMerchandise() {
		return typeOfMerchandise;
	}

	public void setTypeOfMerchandise(int typeOfMerchandise) {
		this.typeOfMerchandise = typeOfMerchandise;
	}

	public Boolean getBillingEditable() {
		return billingEditable;
	}

	public void setBillingEditable(Boolean billingEditable) {
		this.billingEditable = billingEditable;
	}

	public Boolean getLogisticEditable() {
		return logisticEditable;
	}

	public void setLogisticEditable(Boolean logisticEditable) {
		this.logisticEditable = logisticEditable;
	}

	public Boolean getInsuranceEditable() {
		return insuranceEditable;
	}

	public void setInsuranceEditable(Boolean insuranceEditable) {
		this.insuranceEditable = insuranceEditable;
	}

	public Long getCircInventoryContract() {
		return circInventoryContract;
	}

	public void setCircInventoryContract(Long circInventoryContract) {
		this.circInventoryContract = circInventoryContract;
	}

	public Long getCircInventoryNew() {
		return circInventoryNew;
	}

	public void setCircInventoryNew(Long circInventoryNew) {
		this.circInventoryNew = circInventoryNew;
	}

	public Long getBillingQtyContract() {
		return billingQtyContract;
	}

	public void setBillingQtyContract(Long billingQtyContract) {
		this.billingQtyContract = billingQtyContract;
	}

	public Long getBillingQtyNew() {
		return billingQtyNew;
	}

	public void setBillingQtyNew(Long billingQtyNew) {
		this.billingQtyNew = billingQtyNew;
	}

	public List<GainLostReason> getGainReasonList() {
		return gainReasonList;
	}

	public void setGainReasonList(List<GainLostReason> gainReasonList) {
		this.gainReasonList = gainReasonList;
	}

	@Override
	public IWebDialog getLicenseDialogCode() {
		return WebXDialog.ROUTE_CHECK_IN;
	}
}
