package obvatia.x.controller.billing.routecheckin;

import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.GainLostReason;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.x.controller.AbstractController;
import obvatia.x.helper.ContractAdjustmentsTableObject;
import obvatia.x.helper.RouteCheckinTableObject;
import obvatia.x.menu.WebXPage;
import obvatia.x.model.billing.RouteCheckInForm;
import obvatia.x.model.billing.routecheckin.ContractAdjustmentsBillingDetailsForm;
import obvatia.x.model.billing.routecheckin.ContractAdjustmentsBillingForm;
import obvatia.x.model.billing.routecheckin.ContractAdjustmentsDeliveryDetailsForm;
import obvatia.x.model.billing.routecheckin.ContractAdjustmentsDeliveryForm;
import obvatia.x.model.billing.routecheckin.ContractAdjustmentsHelper;
import obvatia.x.model.billing.routecheckin.RouteCheckInDetailsForm;
import obvatia.x.util.ExceptionHandler;
import obvatia.x.util.Utils;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@Named
@ViewScoped
public class ContractAdjustmentsBillingDetailsController
		extends AbstractController<ContractAdjustmentsTableObject, ContractAdjustmentsBillingDetailsForm> {

	@Inject
	ContractAdjustmentsBillingDetailsForm form;


	/**
	 * Constructor
	 */
	public ContractAdjustmentsBillingDetailsController() {
		super();
	}

	@PostConstruct
	public void postConstruct() {
		super.init();
		try {
			loadCurrentRouteTransaction();
			loadInitialInfo(form.getBillingRT());
			loadGainReasonList();

			setEditableFormComponents(form.getBillingRT());

		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}


	/**
	 * This method is used to load the current object that was sent from the Contract Adjustment table form in the redirect
	 * @throws ServerArchipelException
	 */
	private void loadCurrentRouteTransaction() throws ServerArchipelException {
		// The row is read from the conversation bean under ContractAdjustmentsBillingForm; if the
		// redirect did not put it there, rtObj is null and the call below throws.
		ContractAdjustmentsTableObject rtObj = (ContractAdjustmentsTableObject) conversationBean
				.get(ContractAdjustmentsBillingForm.class, "currentObject");

		// The row's transaction is reloaded from the server, so the form works on fresh data
		// rather than the table copy.
		RouteTransaction rt = loadRouteTransaction(rtObj.getRt());
		form.setBillingRT(rt);
		form.setStartDate(java.sql.Date.valueOf(rt.getDateValue1().toLocalDate()));
		form.setCurrentObject(rtObj);

		// The table must be loaded before setCalculatedValues, because the totals are summed over
		// the loaded objects list.
		loadTableRecords();
		setCalculatedValues();
	}


	/**
	 * This method will set the editable components for the form based on the contract/PLPC/PLDP respsonse 
	 * that we get from the server
	 * @param rt
	 * @throws ServerArchipelException
	 */
	private void setEditableFormComponents(RouteTransaction rt) throws ServerArchipelException {
		// Stays null for any type id other than 500, 501, 504, 505, 506 or 507, and then the
		// editable flags are left unchanged.
		ArrayList<Boolean> booleanList = null;

		if (isBillingRouteTransaction(rt)) {
			booleanList = Utils.getProxy().getContractMgr().getEditableValuesFromContractForContractAdjustmentOnRouteCheckIn(
					rt.getNumberValue1());
		} else if (rt.getRouteTransactionType().getID() == 505L) {
			booleanList = Utils.getProxy().getContractMgr().getEditableValuesFromPLPCForContractAdjustmentOnRouteCheckIn(
					rt.getNumberValue3());
		} else if (rt.getRouteTransactionType().getID() == 506L) {
			booleanList = Utils.getProxy().getContractMgr().getEditableValuesFromPLPCForContractAdjustmentOnRouteCheckIn(
					rt.getNumberValue2());
		} else if (rt.getRouteTransactionType().getID() == 507L) {
			booleanList = Utils.getProxy().getContractMgr().getEditableValuesFromPLDPForContractAdjustmentOnRouteCheckIn(
					rt.getNumberValue3());
		}

		// The list is read by position: 0 is billing, 1 is logistic and 2 is insurance. A shorter
		// list is ignored as a whole.
		if (booleanList != null && booleanList.size() >= 3) {
			form.setBillingEditable(booleanList.get(0));
			form.setLogisticEditable(booleanList.get(1));
			form.setInsuranceEditable(booleanList.get(2));
		}
	}

	/**
	 * Check if the route transaction is a billing RT
	 * @param rt
	 * @return
	 */
	private boolean isBillingRouteTransaction(RouteTransaction rt) {
		return rt.getRouteTransactionType().getID() == 500L
				|| rt.getRouteTransactionType().getID() == 501L
				|| rt.getRouteTransactionType().getID() == 504L;
	}

	/**
	 * Load route transaction form the server
	 * @param rt
	 * @return
	 * @throws ServerArchipelException
	 */
	private RouteTransaction loadRouteTransaction(RouteTransaction rt) throws ServerArchipelException {
		return Utils.getProxy().getBillingMgr().getContractAdjustmentsTransaction(
				((RouteCheckinTableObject) getConversationBean().get(RouteCheckInForm.class, "currentObject")).getRc()
						.getID(),
				rt.getID());
	}

	/**
	 * This function will load the contract description and the type of merchandise for the current route transaction
	 * @param rt
	 */
	private void loadInitialInfo(RouteTransaction rt) {
		try {
			// Only type 500 reads numberValue1 as a contract product id; every other type reads it
			// as a PLPC id.
			if (rt.getRouteTransactionType().getID() == 500L) {
				form.setContractDescription(
						Utils.getProxy().getContractMgr().getContractDescriptionFromProductContractID(rt.getNumberValue1()));
				form.setTypeOfMerchandise(
						Utils.getProxy().getProductMgr().getTypeOfMerchandiseForContractProduct(rt.getNumberValue1()));
			} else {
				form.setContractDescription(
						Utils.getProxy().getContractMgr().getContractDescriptionFromProductPLPC_ID(rt.getNumberValue1()));
				form.setTypeOfMerchandise(
						Utils.getProxy().getProductMgr().getTypeOfMerchandiseFromPLPC((rt.getNumberValue1())));
			}
		} catch (Exception ex) {
			// A failure only leaves the description and merchandise type unset; loading goes on.
			ExceptionHandler.handleException(ex.getMessage(), ex);
		}
	}


	/**
	 * This method will set the calculated values for that will be used both in the table form 
	 * and displayed in the panels
	 */
	private void setCalculatedValues() {
		if (form.showCircInventoryPanel()) {
			form.setCircInventoryContract(calculateContractCircInventory());
			form.setCircInventoryNew(calculateNewCircInventory());
		}
		if (form.showBillingQtyPanel()) {
			form.setBillingQtyContract(calculateContractBillingQty());
			form.setBillingQtyNew(calculateNewBillingQty());
		}

	}


	/**
	 * Load the data for the table form
	 */
	public void loadTableRecords() {
		SelectionCriteria conditions = buildSelectionCriteria();
		try {
			@SuppressWarnings("unchecked")
			ArrayList<RouteTransaction> data = Utils.getProxy().getBillingMgr()
					.getContractAdjustmentsTransactionsForCheckInScreen(conditions);
			List<ContractAdjustmentsTableObject> gridData = new ArrayList<>();

			// One table object is made for each server row, in server order; an empty result loads
			// an empty grid.
			data.forEach(e -> fillContractAdjustmentBillingDetailsObject(gridData, e));

			form.loadTableRecords(gridData);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex.getMessage(), ex);
		}
	}

	/**
	 * Set the ContractAdjustmentBillingtableObject 
	 * @param gridData
	 * @param e
	 */
	private void fillContractAdjustmentBillingDetailsObject(List<ContractAdjustmentsTableObject> gridData,
			RouteTransaction e) {
		ContractAdjustmentsTableObject obj = new ContractAdjustmentsTableObject(e);

		obj.setDepartmentDesc(ContractAdjustmentsHelper.getDepartmentDesc(e));
		obj.setConsumptionPointDesc(ContractAdjustmentsHelper.getConsumptionPointDesc(e));

		// Day numbers run from 1 for Monday to 7 for Sunday, matching the setter names.
		obj.setMoQuantity(form.getQuantityForDay(1, e));
		obj.setTuQuantity(form.getQuantityForDay(2, e));
		obj.setWeQuantity(form.getQuantityForDay(3, e));
		obj.setThQuantity(form.getQuantityForDay(4, e));
		obj.setFrQuantity(form.getQuantityForDay(5, e));
		obj.setSaQuantity(form.getQuantityForDay(6, e));
		obj.setSuQuantity(form.getQuantityForDay(7, e));

		gridData.add(obj);

	}

	/**
	 * Build the selection criteria for the grid load
	 * @return
	 */
	private SelectionCriteria buildSelectionCriteria() {
		SelectionCriteria conditions = new SelectionCriteria();
		// The rows are limited to the current route control, the billing transaction's
		// numberValue1 and its stop's customer.
		conditions.addCondition("ROUTECONTROL_ID", 1,
				((RouteCheckinTableObject) getConversationBean().get(RouteCheckInForm.class, "currentObject")).getRc().getID(),
				9);
		conditions.addCondition("numberValue1", 1, form.getBillingRT().getNumberValue1(),
				9);
		conditions.addCondition("customer_link_id", 1,
				form.getBillingRT().getStop().getCustomer().getID(), 9);

		// Only delivery-side types 505, 506 and 507 are fetched. The list is passed in one
		// condition with operator 17.
		ArrayList<Integer> transactionsIDs = new ArrayList<>(3);
		transactionsIDs.add(505);
		transactionsIDs.add(507);
		transactionsIDs.add(506);

		conditions.addCondition("routeTransactionType", 17, transactionsIDs,
				9);

		return conditions;
	}

	/* GETTERS & SETTERS */

	@Override
	public ContractAdjustmentsBillingDetailsForm getForm() {
		return form;
	}

	@Override
	public void setForm(ContractAdjustmentsBillingDetailsForm form) {
		this.form = form;
	}

	public String modifyAction(Object selectedObject) {
		// These keys are set under the delivery form class so that the delivery details screen can
		// step through the same filtered list.
		conversationBean.set(ContractAdjustmentsDeliveryForm.class, "parentTableFilteredList", form.getCurrentObjectsList());

		conversationBean.set(ContractAdjustmentsDeliveryForm.class, "indexOfCurrentObject",
				form.getCurrentObjectsList().indexOf(selectedObject));

		conversationBean.set(ContractAdjustmentsDeliveryForm.class, "currentObject", selectedObject);

		// Tells the delivery details screen that the user came from this billing screen.
		conversationBean.set(ContractAdjustmentsDeliveryDetailsForm.class, "comingFromBillingScreen", true);

		return WebXPage.ROUTE_CHECK_IN_CONTRACT_ADJUSTMENT_DETAILS_DELIVERY.getNameRedirect();
	}

	/**
	 * Call the method to initate the save process for the form and save any values that were changed
	 * @return
	 */
	public String saveAction() {
		// The approval status is reset to 0 before the update, so a saved change needs approval
		// again.
		clearApprovalStatus();
		updateRouteTransaction();
		form.setValuesChanged(false);
		return WebXPage.ROUTE_CHECK_IN_CONTRACT_ADJUSTMENT_DETAILS_BILLING.getNameRedirect();
	}


	/**
	 * Reset the approval status
	 */
	private void clearApprovalStatus() {
		form.getBillingRT().setApprovalStatus(0);
	}

	/**
	 * Discard changes made by the user and reload the route transaction's from the server
	 */
	public void discardChanges() {
		try {
			loadCurrentRouteTransaction();
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
		form.setValuesChanged(false);
		loadTableRecords();
	}


	/**
	 * This method will call the server and update the selected route transactions 
	 */
	private void updateRouteTransaction() {
		try {

			if (form.getStartDate() != null) {
				// The start date is kept at midnight; any time part is dropped.
				form.getBillingRT().setDateValue1(
						new java.sql.Date(form.getStartDate().getTime()).toLocalDate().atStartOfDay());
			}

			Utils.getProxy().getContractMgr().updateContractAdjustmentsTransactionsForCheckInScreen(form.getBillingRT());

			// Only changed rows have their approval status saved; the billing transaction is sent
			// by the update call above.
			if (!form.getChangedRowObjectSet().isEmpty()) {
				List<RouteTransaction> rtList = form.getChangedRowObjectSet().stream().map(p -> p.getRt())
						.collect(Collectors.toList());
				Utils.getProxy().getBillingMgr().saveApprovalStatusForRouteTransactions(new ArrayList<>(rtList));
			}

		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * Call the method to approve route transactions on the server
	 * @return
	 */
	public String approveAction() {
		return approveRejectAction(true);
	}

	/**
	 * Call the method to reject the route transactions on the server
	 * @return
	 */
	public String rejectAction() {
		return approveRejectAction(false);
	}

	/**
	 * Call the method to save and approve the route transactions 
	 * @return
	 */
	public String saveAndApproveAction() {
		// Save does not clear the approval status here, unlike saveAction.
		updateRouteTransaction();
		return approveAction();
	}

	/**
	 * This method will call the server and either approve or reject the updated route transactions
	 * @param approve
	 * @return
	 */
	public String approveRejectAction(boolean approve) {

		try {

			List<RouteTransaction> routeTransactions = form.getObjectsList().stream().map(p -> p.getRt())
					.collect(Collectors.toList());
			// The billing transaction is approved or rejected together with all of its delivery
			// rows.
			routeTransactions.add(form.getBillingRT());

			if (approve) {
				Utils.getProxy().getContractMgr().approveRouteTransactions(routeTransactions);
			} else {
				Utils.getProxy().getContractMgr().rejectRouteTransactions(routeTransactions);
			}

			RouteCheckInUtils.refreshCounts(conversationBean);

		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
		// When another record follows, the flow moves on to it; otherwise it returns to the
		// contract adjustments tab.
		if (form.hasNext()) {
			return form.next();
		}
		return WebXPage.ROUTE_CHECK_IN_DETAILS_CONTRACT_ADJUSTMENTS.getNameRedirect() + getTabIndexParam();
	}

	private String getTabIndexParam() {
		if (conversationBean.get(RouteCheckInDetailsForm.class, "tabIndexID") != null) {
			String tabIndexID = String
					.valueOf(conversationBean.get(RouteCheckInDetailsForm.class, "tabIndexID"));
			// The tab index is cleared after it is read, so it is passed on only once.
			conversationBean.set(RouteCheckInDetailsForm.class, "tabIndexID", null);
			return "&tabIndexID=" + tabIndexID;
		}
		return "";
	}

	/**
	 * Calcualte the number of contract circ inventory
	 * @return
	 */
	public Long calculateContractCircInventory() {
		// Rows are counted once per distribution point id; the first row seen for each id is kept.
		// This total and the contract billing quantity below both sum numberValue10.
		return form.getObjectsList().stream()
				.filter(Utils
						.distinctByKey(rt -> rt.getRt().getWearerInventory().getWearerEmployment().getDistributionPoint()
								.getID()))
				.mapToLong(rtObj -> rtObj.getRt().getNumberValue10()).sum();
	}

	/**
	 * Calculate the contract billing quantity
	 * @return
	 */
	public Long calculateContractBillingQty() {
		return form.getObjectsList().stream()
				.filter(Utils
						.distinctByKey(rt -> rt.getRt().getWearerInventory().getWearerEmployment().getDistributionPoint()
								.getID()))
				.mapToLong(rtObj -> rtObj.getRt().getNumberValue10()).sum();
	}

	/**
	 * Calculate the New circ inventory
	 * @return
	 */
	public Long calculateNewCircInventory() {
		return form.getObjectsList().stream()
				.filter(Utils
						.distinctByKey(rt -> rt.getRt().getWearerInventory().getWearerEmployment().getDistributionPoint()
								.getID()))
				.mapToLong(rtObj -> rtObj.getRt().getNumberValue11()).sum();
	}

	/**
	 * Calculate the New Billing Quantity
	 * @return
	 */
	public Long calculateNewBillingQty() {
		return form.getObjectsList().stream()
				.filter(Utils
						.distinctByKey(rt -> rt.getRt().getWearerInventory().getWearerEmployment().getDistributionPoint()
								.getID()))
				.mapToLong(rtObj -> rtObj.getRt().getNumberValue13()).sum();
	}

	/**
	 * Set the gain reason combo values
	 */
	private void loadGainReasonList() {
		try {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("gainreason", 1, "Y", 9);
			List<GainLostReason> list = Utils.getProxy().getBillingMgr().genericGetAll(sc, GainLostReason.class);
			form.setGainReasonList(list);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Custom invocation on Insurance type enums
	 * @param insuranceType
	 * @return
	 */
	public boolean isMMP(String insuranceType) {
		return "MMP".equals(insuranceType);
	}

	public boolean isMLP(String insuranceType) {
		return "MLP".equals(insuranceType);
	}

	public boolean isGRP(String insuranceType) {
		return "GRP".equals(insuranceType);
	}

	public boolean isGLP(String insuranceType) {
		return "GLP".equals(insuranceType);
	}

	@Override
	public String nextPreviousAction(Object selectedObject) {
		return WebXPage.ROUTE_CHECK_IN_CONTRACT_ADJUSTMENT_DETAILS_BILLING.getNameRedirect();
	}
}
