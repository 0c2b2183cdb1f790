/*
 * Backs the detail page for one contract adjustment delivery transaction during route check-in,
 * where the user edits quantities and dates and then saves, approves or rejects it. On creation it
 * takes the row picked in the delivery list from the conversation, fetches that transaction again
 * from the billing manager, and loads its contract description, the customer's delivery schemes
 * and the contract quantity management module flag. When that module is on, saving first runs up
 * to three quantity checks. Each check compares a server maximum with a server sum, plus the
 * changes on sibling transactions in the list's filtered rows, plus this transaction's own change.
 * Approve and reject refresh the check-in counts, then redirect to the next record or back to the
 * contract adjustments tab.
 */
package obvatia.x.controller.billing.routecheckin;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.dto.DTOTwoIntegers;
import obvatia.exceptions.ServerArchipelException;
import obvatia.x.controller.AbstractController;
import obvatia.x.helper.ContractAdjustmentsTableObject;
import obvatia.x.helper.RouteCheckinTableObject;
import obvatia.x.menu.WebXPage;
import obvatia.x.model.billing.RouteCheckInForm;
import obvatia.x.model.billing.routecheckin.ContractAdjustmentsDeliveryDetailsForm;
import obvatia.x.model.billing.routecheckin.ContractAdjustmentsDeliveryForm;
import obvatia.x.model.billing.routecheckin.RouteCheckInDetailsForm;
import obvatia.x.util.ConversationBean;
import obvatia.x.util.ExceptionHandler;
import obvatia.x.util.UtilResources;
import obvatia.x.util.Utils;

import jakarta.annotation.PostConstruct;
import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

@Named
@ViewScoped
public class ContractAdjustmentsDeliveryDetailsController extends AbstractController<ContractAdjustmentsTableObject, ContractAdjustmentsDeliveryDetailsForm> {

	/**
	 * Holds the transaction being edited and the changed-field flags that every action reads.
	 */
	@Inject
	ContractAdjustmentsDeliveryDetailsForm form;

	/**
	 * Set once during construction; when false, checkModuleAndQuantities passes without running
	 * any quantity check.
	 */
	private boolean hasContractQuantityManagement;

	@PostConstruct
	public void postConstruct() {
		super.init();
		// The order matters: every later step reads form.getDeliveryRT(), which
		// loadCurrentRouteTransaction sets, so if it throws, the remaining loads are skipped and
		// the exception is handled here.
		try {
			loadCurrentRouteTransaction();
			loadContractDescription(form.getDeliveryRT());
			loadDeliverySchemeList();
			initSystemSettings();
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	public void setConversationBean(ConversationBean conversationBean) {
		this.conversationBean = conversationBean;
	}

	private void initSystemSettings() {
		hasContractQuantityManagement = Utils.getProxy().hasModule(ABSModules.CONTRACTQUANTITYMANAGEMENT);
	}

	private void loadCurrentRouteTransaction() throws ServerArchipelException {
		// The list row is used only for its transaction ID; the full transaction is fetched again
		// from the server.
		ContractAdjustmentsTableObject rtObj = (ContractAdjustmentsTableObject) conversationBean.get(ContractAdjustmentsDeliveryForm.class, "currentObject");
		RouteTransaction rt = loadRouteTransaction(rtObj.getRt());
		form.setDeliveryRT(rt);
		// Only the date part of dateValue1 is kept, so the start date carries no time of day.
		form.setStartDate(Date.valueOf(rt.getDateValue1().toLocalDate()));
		form.setCurrentObject(rtObj);
	}

	private RouteTransaction loadRouteTransaction(RouteTransaction rt) throws ServerArchipelException {
		// The lookup needs both the route control ID of the current check-in row and the
		// transaction ID.
		return Utils.getProxy().getBillingMgr().getContractAdjustmentsTransaction(((RouteCheckinTableObject) getConversationBean()
				.get(RouteCheckInForm.class, "currentObject")).getRc().getID(), rt.getID());
	}

	private void loadContractDescription(RouteTransaction rt) {
		try {
			// Type ID 505 looks the description up by product contract ID, and every other type by
			// PLPC ID; both lookups pass numberValue1.
			if (rt.getRouteTransactionType().getID() == 505L) {
				form.setContractDescription(
						Utils.getProxy().getContractMgr().getContractDescriptionFromProductContractID(rt.getNumberValue1()));
			} else {
				form.setContractDescription(
						Utils.getProxy().getContractMgr().getContractDescriptionFromProductPLPC_ID(rt.getNumberValue1()));
			}
		} catch (Exception ex) {
			// A failure here leaves the description unset but lets construction go on.
			ExceptionHandler.handleException(ex.getMessage(), ex);
		}
	}

	@Override
	public ContractAdjustmentsDeliveryDetailsForm getForm() {
		return form;
	}

	@Override
	public void setForm(ContractAdjustmentsDeliveryDetailsForm form) {
		this.form = form;
	}

	/**
	 * Returns "" so the same view stays open. If a quantity check fails, its error message is
	 * already queued, nothing is saved and valuesChanged stays true.
	 */
	public String saveAction() {
		if (checkModuleAndQuantities()) {
			// The approval status is reset to 0 before the update, so an edited transaction is
			// sent with status 0.
			clearApprovalStatus();
			updateRouteTransaction();
			form.setValuesChanged(false);
		}
		return "";
	}

	private void clearApprovalStatus() {
		form.getDeliveryRT().setApprovalStatus(0);
	}

	private void updateRouteTransaction() {
		try {
			if (form.getStartDate() != null) {
				// Stores midnight of the chosen start day in dateValue1.
				form.getDeliveryRT().setDateValue1(new Date(form.getStartDate().getTime()).toLocalDate().atStartOfDay());
			}
			// Attaches the route control of the current check-in row before sending the update.
			form.getDeliveryRT().setRouteControl(((RouteCheckinTableObject) getConversationBean()
					.get(RouteCheckInForm.class, "currentObject")).getRc());
			Utils.getProxy().getContractMgr().updateContractAdjustmentsTransactionsForCheckInDeliveryScreen(form.getDeliveryRT());
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * Reloading from the server overwrites all edits. valuesChanged is cleared even when the
	 * reload fails.
	 */
	public void discardChanges() {
		try {
			loadCurrentRouteTransaction();
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
		form.setValuesChanged(false);
	}

	private void loadDeliverySchemeList() {
		try {
			// Delivery schemes come from the customer of the transaction's stop.
			ArrayList<DeliveryScheme> list = Utils.getProxy().getCustomerMgr()
					.getAllCustomerDeliverySchemes(form.getDeliveryRT().getStop().getCustomer().getID());
			form.setDeliverySchemeList(list);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	@Override
	public String nextPreviousAction(Object selectedObject) {
		// Every navigation redirects to this same page, so a new view-scoped instance runs
		// postConstruct again.
		return WebXPage.ROUTE_CHECK_IN_CONTRACT_ADJUSTMENT_DETAILS_DELIVERY.getNameRedirect();
	}

	public String approveAction() {
		return approveRejectAction(true);
	}

	public String rejectAction() {
		return approveRejectAction(false);
	}

	/**
	 * Runs the same checks as saveAction but does not clear the approval status before updating.
	 * If a check fails, the user stays on the page without approving.
	 */
	public String saveAndApproveAction() {
		if (checkModuleAndQuantities()) {
			updateRouteTransaction();
			return approveAction();
		}
		return "";
	}

	public String approveRejectAction(boolean approve) {
		try {
			List<RouteTransaction> routeTransactions = new ArrayList<>();
			// The manager API takes a list, so the single transaction is wrapped in one.
			routeTransactions.add(form.getDeliveryRT());
			if (approve) {
				Utils.getProxy().getContractMgr().approveRouteTransactions(routeTransactions);
			} else {
				Utils.getProxy().getContractMgr().rejectRouteTransactions(routeTransactions);
			}
			RouteCheckInUtils.refreshCounts(conversationBean);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
		// Navigation happens even when approve or reject threw.
		return redirectAfterApprove();
	}

	private String redirectAfterApprove() {
		if (form.hasNext()) {
			return form.next();
		}
		return WebXPage.ROUTE_CHECK_IN_DETAILS_CONTRACT_ADJUSTMENTS.getNameRedirect() + getTabIndexParam();
	}

	private String getTabIndexParam() {
		// The tab index is used only once: after it is read it is cleared, so a value of 2 yields
		// "&tabIndexID=2" for this redirect only.
		if (conversationBean.get(RouteCheckInDetailsForm.class, "tabIndexID") != null) {
			String tabIndexID = String
					.valueOf(conversationBean.get(RouteCheckInDetailsForm.class, "tabIndexID"));
			conversationBean.set(RouteCheckInDetailsForm.class, "tabIndexID", null);

			return "&tabIndexID=" + tabIndexID;
		}
		return "";
	}

	private boolean isDeliveryQuantityValid() {
		RouteTransaction routeTransaction = form.getDeliveryRT();
		// Only transactions of type 505 or 507 are limited, and a max of 0 means there is no
		// limit.
		if (!checkRouteTransactionType(routeTransaction)) {
			return true;
		}
		try {
			DTOTwoIntegers dt = Utils.getProxy().getContractMgr().getMaxDelQtyAndSumOfAmountsForWebX(routeTransaction);
			if (dt.getValue1() == 0) {
				return true;
			}
			long sum = getSumOfDeliveryAmountsPerPLPC(routeTransaction);
			// Example: a max of 100, a server sum of 60, siblings summing to 25 and an own change
			// of numberValue8 8 minus numberValue7 3 give 90, which is valid. An own change of 20
			// gives 105, which queues an error showing 100 and 105.
			long currentSum = dt.getValue2() + sum
					+ (routeTransaction.getNumberValue8() - routeTransaction.getNumberValue7());
			if (dt.getValue1() >= currentSum) {
				return true;
			}
			FacesMessage message = UtilResources.getMessageFromResourceFile("WebClientX_General_Res",
					"dialog.contractAdjustmentDetails.saveDeliveryQuantities", new Object[] { dt.getValue1(), currentSum });
			message.setSeverity(FacesMessage.SEVERITY_ERROR);
			FacesContext.getCurrentInstance().addMessage(null, message);
			return false;
		} catch (ServerArchipelException e) {
			ExceptionHandler.handleException(e);
			// A server error is reported but lets the save go on.
			return true;
		}
	}

	public boolean isCirculatingInvQuantityValid() {
		RouteTransaction routeTransaction = form.getDeliveryRT();
		// Also skipped when the circulating inventory panel is hidden.
		if (!checkRouteTransactionType(routeTransaction) || !form.showCircInventoryPanel()) {
			return true;
		}
		try {
			DTOTwoIntegers dt = Utils.getProxy().getContractMgr().getMaxCircInvAndSumOfAmountsForWebX(routeTransaction);
			if (dt.getValue1() == 0) {
				return true;
			}
			// Sibling changes here come from getRTListWithDistinctConsPoint, not from every
			// sibling, and the own change is numberValue11 minus numberValue10.
			long sum = getSumOfCircInvAmountsPerPLPCExclCurrent(routeTransaction)
					+ (routeTransaction.getNumberValue11() - routeTransaction.getNumberValue10());
			long currentSum = dt.getValue2() + sum;
			if (dt.getValue1() >= currentSum) {
				return true;
			}
			FacesMessage message = UtilResources.getMessageFromResourceFile("WebClientX_General_Res",
					"dialog.contractAdjustmentDetails.saveCircInvQty", new Object[] { dt.getValue1(), currentSum });
			message.setSeverity(FacesMessage.SEVERITY_ERROR);
			FacesContext.getCurrentInstance().addMessage(null, message);
			return false;
		} catch (ServerArchipelException e) {
			ExceptionHandler.handleException(e);
			return true;
		}
	}

	/**
	 * Returns the PLPC transactions of the parent table list that match the
	 * current route transaction, excluding the current one itself
	 * @param currentTransaction the currently selected route transaction
	 * @return List of open or approved contract/PLPC based transactions for the
	 *         same customer and PLPC
	 */
	@SuppressWarnings("unchecked")
	public List<RouteTransaction> getTransactionsForSamePLPCExclCurrent(RouteTransaction currentTransaction) {
		// The list is read from the conversation under the delivery list form's key. Matches need
		// approval status 0 or 1 and type 505 or 507.
		List<RouteTransaction> list = (List<RouteTransaction>) conversationBean.get(ContractAdjustmentsDeliveryForm.class,
				"parentTableFilteredList");
		Predicate<RouteTransaction> predicate = rt -> isSamePLPCTransaction(currentTransaction, rt)
				&& (rt.getApprovalStatus() == 0 || rt.getApprovalStatus() == 1)
				&& (rt.getRouteTransactionType().getID() == 505L || rt.getRouteTransactionType().getID() == 507L);
		List<RouteTransaction> samePLPCObjects = list.stream().filter(predicate).collect(Collectors.toList());
		return samePLPCObjects;
	}

	/**
	 * current route transaction is not equal to route transaction and the route
	 * transaction passed in has the same customer and plpc
	 * @return True/False
	 */
	public boolean isSamePLPCTransaction(RouteTransaction currentRouteTransaction, RouteTransaction routeTransaction) {
		// A match needs a different ID but the same customer, product, size definition and
		// finishing method.
		return (currentRouteTransaction.getID() != routeTransaction.getID())
				&& currentRouteTransaction.getStop().getCustomer().getID() == routeTransaction.getStop().getCustomer()
						.getID()
				&& currentRouteTransaction.getPlpc().getProduct().getID() == routeTransaction.getPlpc().getProduct()
						.getID()
				&& currentRouteTransaction.getPlpc().getSizeDefinition().getID() == routeTransaction.getPlpc()
						.getSizeDefinition().getID()
				&& currentRouteTransaction.getPlpc().getFinishingMethod().getID() == routeTransaction.getPlpc()
						.getFinishingMethod().getID();
	}

	/**
	 * Finds the sum of delivered amounts for the matching PLPC based transactions,
	 * excluding the selected route transaction
	 * @return long currentSum
	 */
	public long getSumOfDeliveryAmountsPerPLPC(RouteTransaction rtRouteTransaction) {
		List<RouteTransaction> routeTransactions = getTransactionsForSamePLPCExclCurrent(rtRouteTransaction);
		// Each sibling adds numberValue8 minus numberValue7, the same change that
		// isDeliveryQuantityValid adds for the current transaction.
		return routeTransactions.stream().mapToLong(o -> o.getNumberValue8() - o.getNumberValue7()).sum();
	}

	private boolean checkModuleAndQuantities() {
		// The checks run in delivery, circulating inventory, bill order and stop at the first
		// failure, so only one error message is queued per save.
		return !hasContractQuantityManagement
				|| (checkDeliveryQuantities() && checkCircInvQuantities() && checkBillQuantities());
	}

	private boolean checkBillQuantities() {
		// Each check runs only when the form flags that field as changed.
		return !form.isBillQtyChanged() || isBillQuantityValid();
	}

	private boolean checkCircInvQuantities() {
		return !form.isCircInvChanged() || isCirculatingInvQuantityValid();
	}

	private boolean checkDeliveryQuantities() {
		return !form.isDeliveryQtyChanged() || isDeliveryQuantityValid();
	}

	private boolean checkRouteTransactionType(RouteTransaction rt) {
		return rt.getRouteTransactionType().getID() == 505L || rt.getRouteTransactionType().getID() == 507L;
	}

	/**
	 * Finds the sum of circulating inventory amounts of the PLPC Based
	 * Transactions excluding the selected route transaction.
	 * @param routeTransaction the object that was clicked
	 * @return Sum of Circulating Inventory amounts
	 */
	private long getSumOfCircInvAmountsPerPLPCExclCurrent(RouteTransaction routeTransaction) {
		List<RouteTransaction> routeTr = getRTListWithDistinctConsPoint(routeTransaction);
		// Each sibling adds numberValue11 minus numberValue10.
		return routeTr.stream().mapToLong(o -> o.getNumberValue11() - o.getNumberValue10()).sum();
	}

	/**
	 * Finds the sum of billing quantity amounts of the PLPC Based
	 * Transactions excluding the selected route transaction.
	 * @param routeTransaction the object that was clicked
	 * @return Sum of billing quantity amounts
	 */
	public long getSumOfBillQtyPerPLPCExclCurrent(RouteTransaction routeTransaction) {
		List<RouteTransaction> routeTr = getRTListWithDistinctConsPointAndDeliveryScheme(routeTransaction);
		// Each sibling adds numberValue13 minus numberValue12.
		return routeTr.stream().mapToLong(o -> o.getNumberValue13() - o.getNumberValue12()).sum();
	}

	/**
	 * Returns one Route Transaction per Consumption Point for the same Customer
	 * and PLPC, excluding the Consumption Point of the given transaction
	 * @return List of Route Transaction
	 */
	public List<RouteTransaction> getRTListWithDistinctConsPoint(RouteTransaction routeTransaction) {
		List<RouteTransaction> routeTransactions = getTransactionsForSamePLPCExclCurrent(routeTransaction);
		// Keeps transactions distinct by NumberValue2 through Utils.distinctByKey, then drops
		// those sharing the current transaction's NumberValue2.
		return routeTransactions.stream().filter(Utils.distinctByKey(rt -> rt.getNumberValue2()))
				.filter(rt -> rt.getNumberValue2() != routeTransaction.getNumberValue2()).collect(Collectors.toList());
	}

	/**
	 * Returns Route Transactions per Customer, PLPC, ConsPoint and
	 * Delivery Scheme
	 * @return List of Route Transaction
	 */
	public List<RouteTransaction> getRTListWithDistinctConsPointAndDeliveryScheme(RouteTransaction routeTransaction) {
		List<RouteTransaction> routeTransactions = getTransactionsForSamePLPCExclCurrent(routeTransaction);
		return getAllRouteTransactionsWithDifferentCPAndDS(routeTransaction, routeTransactions);
	}

	/**
	 * Returns one route transaction for each consumption point and delivery
	 * scheme; for the consumption point of the given transaction its own
	 * delivery scheme is left out
	 * @return List of Route Transaction
	 */
	public List<RouteTransaction> getAllRouteTransactionsWithDifferentCPAndDS(RouteTransaction routeTransaction,
			List<RouteTransaction> routeTransactions) {
		List<RouteTransaction> routeTransactionsTemp = new ArrayList<>();
		// Groups siblings by NumberValue2. In the current transaction's group, entries with its
		// NumberValue9 are dropped. Example: current (4,1) with siblings (4,1), (4,2) and (7,1)
		// yields (4,2) and (7,1).
		Map<Long, List<RouteTransaction>> collect = routeTransactions.stream()
				.collect(Collectors.groupingBy(RouteTransaction::getNumberValue2));
		for (Map.Entry<Long, List<RouteTransaction>> pair : collect.entrySet()) {
			if (routeTransaction.getNumberValue2() == pair.getKey()) {
				routeTransactionsTemp.addAll(pair.getValue().stream()
						.filter(Utils.distinctByKey(rt -> rt.getNumberValue9()))
						.filter(rt -> rt.getNumberValue9() != routeTransaction.getNumberValue9())
						.collect(Collectors.toList()));
			} else {
				routeTransactionsTemp.addAll(pair.getValue().stream()
						.filter(Utils.distinctByKey(rt -> rt.getNumberValue9())).collect(Collectors.toList()));
			}
		}
		return routeTransactionsTemp;
	}

	public boolean isBillQuantityValid() {
		RouteTransaction routeTransaction = form.getDeliveryRT();
		// Skipped for other transaction types or when the billing quantity panel is hidden.
		if (!checkRouteTransactionType(routeTransaction) || !form.showBillingQtyPanel()) {
			return true;
		}
		try {
			DTOTwoIntegers dt = Utils.getProxy().getContractMgr().getBillQtyAndSumOfAmountsForWebX(routeTransaction);
			if (dt.getValue1() == 0) {
				return true;
			}
			// Same sum as the other checks: siblings per NumberValue2 and NumberValue9, plus the
			// own change of numberValue13 minus numberValue12, plus the server sum.
			long sum = getSumOfBillQtyPerPLPCExclCurrent(routeTransaction)
					+ (routeTransaction.getNumberValue13() - routeTransaction.getNumberValue12());
			long currentSum = dt.getValue2() + sum;
			if (dt.getValue1() >= currentSum) {
				return true;
			}
			FacesMessage message = UtilResources.getMessageFromResourceFile("WebClientX_General_Res",
					"dialog.contractAdjustmentDetails.saveBillQty", new Object[] { dt.getValue1(), currentSum });
			message.setSeverity(FacesMessage.SEVERITY_ERROR);
			FacesContext.getCurrentInstance().addMessage(null, message);
			return false;
		} catch (ServerArchipelException e) {
			ExceptionHandler.handleException(e);
			return true;
		}
	}

}
