/*
 * Backs a view-scoped JSF screen that lists contract adjustment transactions for one route control
 * and lets users approve them on a billing tab and a delivery tab. Each load fetches every
 * transaction for the route control taken from the conversation, wraps each one in a table row and
 * fills in computed quantities. The same rows are then handed to both tab controllers. Status
 * changes made on the billing tab are copied to the associated delivery rows, and changed rows
 * from both tabs are saved together and then reloaded from the server. Only the billing form holds
 * the shared "values changed" flag.
 */
package obvatia.x.controller.billing.routecheckin;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.x.controller.AbstractBasicController;
import obvatia.x.helper.ContractAdjustmentsTableObject;
import obvatia.x.helper.RouteCheckinTableObject;
import obvatia.x.model.billing.RouteCheckInForm;
import obvatia.x.model.billing.routecheckin.ContractAdjustmentsHelper;
import obvatia.x.util.ExceptionHandler;
import obvatia.x.util.Utils;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@Named
@ViewScoped
public class ContractAdjustmentsController extends AbstractBasicController {

	/**
	 * Both tab controllers receive the same row list on every load; the billing form's
	 * valuesChanged flag also tracks edits made on the delivery tab.
	 */
	@Inject private ContractAdjustmentsBillingController billingController;
	@Inject private ContractAdjustmentsDeliveryController deliveryController;
	@Inject private ContractAdjustmentsHelper contractAdjustmentsHelper;

	/**
	 * Raw transactions from the most recent successful load; every quantity getter below scans
	 * this list, so it must be filled before any row is filled.
	 */
	List<RouteTransaction> allContractAdjustments;
	
	/**
	 * Read once at construction; loadTableRecords and discardChanges do not refresh it.
	 */
	private boolean hasUniqueItemService;

	private RouteTransaction selectedTransaction;
	
	@PostConstruct
	public void postConstruct() {
		super.init();
		initSystemSettings();
		loadTableRecords();
	}
	
	private void initSystemSettings() {
		hasUniqueItemService = Utils.getProxy().hasModule(ABSModules.UNIQUEITEMSERVICE);
	}
	
	public void loadTableRecords() {

		// Returns early when there is no current object, or when it is not a
		// RouteCheckinTableObject, or when its route control is null; in each case the earlier
		// data is kept.
		Object currentObject = getConversationBean().get(RouteCheckInForm.class, "currentObject");
		RouteControl rc = (currentObject instanceof RouteCheckinTableObject) ? ((RouteCheckinTableObject) currentObject).getRc() : 
		null;
		if(rc == null) return;
		
		SelectionCriteria conditions = buildSelectionCriteria(rc);

		try {
			// allContractAdjustments must be assigned before the rows are filled, because
			// fillContractAdjustmentObjectCommon reads it through
			// getAssociatedDeliveryRouteTransactions.
			allContractAdjustments = Utils.getProxy().getBillingMgr().getContractAdjustmentsTransactionsForCheckInScreen(conditions);
			
			List<ContractAdjustmentsTableObject> gridData = allContractAdjustments.stream().map(ContractAdjustmentsTableObject :: new).collect(Collectors.toList());
			gridData.stream().forEach(this :: fillContractAdjustmentObjectCommon);
			
			billingController.loadTableRecords(gridData);
			deliveryController.loadTableRecords(gridData);
		} catch (Exception ex) {
			// Any exception, including one raised while filling rows, is reported here, and in
			// that case neither tab controller receives new rows.
			ExceptionHandler.handleException(ex.getMessage(), ex);
		}
	}

	private void fillContractAdjustmentObjectCommon(ContractAdjustmentsTableObject obj) {
		RouteTransaction routeTransaction = obj.getRt();
	 // The transaction type description is set only when a description exists for the session's
	 // current language; otherwise the row keeps its previous value.
	 if(routeTransaction.getRouteTransactionType()
			.getDescription(Utils.getProxy().getUserSession().getCurrentLanguage()) != null)
		 obj.setTransactionTypeDesc(routeTransaction.getRouteTransactionType().getDescription
				 (Utils.getProxy().getUserSession().getCurrentLanguage()).getDescription());
		obj.setProductCode(ContractAdjustmentsHelper.getProductCode(routeTransaction));
		// Each change value recomputes its original and new sums, so one row scans
		// allContractAdjustments several times.
		obj.setChangeInBillingQuantity(getChangeInBillingQuantity(routeTransaction));
		obj.setChangeInCircInvQuantity(getChangeInCircInvQuantity(routeTransaction));
		obj.setOriginalBillingQuantity(getOriginalBillingQuantity(routeTransaction));
		obj.setNewBillingQuantity(getNewBillingQuantity(routeTransaction));
		obj.setOriginalCircInventory(getOriginalCircInventory(routeTransaction));
		obj.setNewCircInventory(getNewCircInventory(routeTransaction));
		obj.setProcessStatusDesc(RouteCheckInUtils.getProcessStatus(routeTransaction));
	}

	private SelectionCriteria buildSelectionCriteria(RouteControl rc) {
		SelectionCriteria conditions = new SelectionCriteria();
		conditions.addCondition("ROUTECONTROL_ID", 1 ,
				rc.getID(), 9);
		return conditions;
	}
	
	public ContractAdjustmentsBillingController getBillingController() {
		return billingController;
	}

	public void setBillingController(ContractAdjustmentsBillingController billingController) {
		this.billingController = billingController;
	}

	public ContractAdjustmentsDeliveryController getDeliveryController() {
		return deliveryController;
	}

	public void setDeliveryController(ContractAdjustmentsDeliveryController deliveryController) {
		this.deliveryController = deliveryController;
	}
	
	/**
	 * Clears the shared change flag and both bulk-status selectors, resets both tables and reloads
	 * from the server, so unsaved approval edits are thrown away. A null outcome keeps JSF on the
	 * same view.
	 */
	public String discardChanges() {
		billingController.getForm().setValuesChanged(false);
		billingController.getForm().setStatusApprovedForAll(0);
		deliveryController.getForm().setStatusApprovedForAll(0);
		billingController.getForm().resetDataTable();
		deliveryController.getForm().resetDataTable();
		loadTableRecords();
		return null;
	}

	/**
	 * Two transactions are associated when their numberValue3 and the customer ID of their stops
	 * both match; the billing-to-delivery propagation and the quantity sums depend on this
	 * pairing.
	 */
	private boolean isTheAssociatedTransaction(RouteTransaction rt1, RouteTransaction rt2) {
		return rt1.getNumberValue3() == rt2.getNumberValue3() && rt1.getStop().getCustomer().getID() == rt2.getStop().getCustomer().getID();
	}

	/**
	 * Records the edited billing row, then copies its approval status to every associated delivery
	 * row and records each of those as changed, so saving persists the pair together.
	 */
	public void statusChanged(ContractAdjustmentsTableObject routeTransaction) {
		this.billingController.getForm().setValuesChanged(true);
		this.billingController.getForm().updateChangedRowObjects(routeTransaction);

		List<ContractAdjustmentsTableObject> list = deliveryController.getForm().getObjectsList();
		List<ContractAdjustmentsTableObject> newList = list.stream().peek(rt -> {
			if(isTheAssociatedTransaction(routeTransaction.getRt(), rt.getRt()))
			{
				rt.getRt().setApprovalStatus(routeTransaction.getRt().getApprovalStatus());
				deliveryController.getForm().updateChangedRowObjects(rt);
			}
		}).collect(Collectors.toList());
		deliveryController.getForm().setObjectsList(newList);
	}
	
	/**
	 * Affects only the delivery row; nothing is copied back to billing rows.
	 */
	public void deliveryStatusChanged(ContractAdjustmentsTableObject routeTransaction) {
		this.billingController.getForm().setValuesChanged(true);
		this.deliveryController.getForm().updateChangedRowObjects(routeTransaction);
	}

	/**
	 * Every billing row is recorded as changed, but the bulk status is applied only to rows whose
	 * type is approved manually and whose route is not already processed.
	 */
	public void statusChangedForAll() {
		billingController.getForm().setValuesChanged(true);
		int status = billingController.getForm().getStatusApprovedForAll();
		List<ContractAdjustmentsTableObject> list = billingController.getForm().getObjectsList();
		billingController.getForm().setChangedRowObjects(new HashSet<>(list));
		List<ContractAdjustmentsTableObject> newList = list.stream().peek(rt -> {
			if(rt.getRt().getRouteTransactionType().isApproveManually_YN() && !contractAdjustmentsHelper.isRouteProcessed(rt.getRt()))
				rt.getRt().setApprovalStatus(status);
		}).collect(Collectors.toList());
		Set<ContractAdjustmentsTableObject> newdeliveryList = new HashSet<ContractAdjustmentsTableObject>();
		// The whole delivery list is collected once for each billing row, so a delivery row
		// matched by several billing rows ends with the status of the last match in list order.
		// Because the rows are gathered in a HashSet, the rebuilt delivery list follows set
		// iteration order, not the earlier order.
		for(ContractAdjustmentsTableObject routeTransaction : newList)
		{
			List<ContractAdjustmentsTableObject> deliveryList = deliveryController.getForm().getObjectsList();
			newdeliveryList.addAll(deliveryList.stream().peek(rt -> {
				if(isTheAssociatedTransaction(routeTransaction.getRt(), rt.getRt())) {
					rt.getRt().setApprovalStatus(routeTransaction.getRt().getApprovalStatus());
				}
			}).collect(Collectors.toSet()));
		}
		deliveryController.getForm().setObjectsList(new ArrayList<ContractAdjustmentsTableObject>(newdeliveryList));
		deliveryController.getForm().setChangedRowObjects(newdeliveryList);
	}
	
	/**
	 * Same eligibility rule as the billing bulk change; statuses are not propagated to billing
	 * rows.
	 */
	public void statusChangedForAllDeliveries() {
		billingController.getForm().setValuesChanged(true);
		int status = deliveryController.getForm().getStatusApprovedForAll();
		List<ContractAdjustmentsTableObject> list = deliveryController.getForm().getObjectsList();
		List<ContractAdjustmentsTableObject> newList = list.stream().peek(rt -> {
			if(rt.getRt().getRouteTransactionType().isApproveManually_YN() &&
					!contractAdjustmentsHelper.isRouteProcessed(rt.getRt()))
				rt.getRt().setApprovalStatus(status);
		}).collect(Collectors.toList());
		deliveryController.getForm().setObjectsList(newList);
		deliveryController.getForm().setChangedRowObjects(new HashSet<>(newList));
	}

	public String saveRouteTransactions() {
		// Changed rows from both tabs are merged, and their underlying transactions are saved in a
		// single call; only ServerArchipelException is handled here.
		List<ContractAdjustmentsTableObject> list = new ArrayList<>(billingController.getForm().getChangedRowObjectSet());
		list.addAll(new ArrayList(deliveryController.getForm().getChangedRowObjectSet()));
		try {
			Utils.getProxy().getBillingMgr().saveApprovalStatusForRouteTransactions(list.stream().map(r-> r.getRt()).collect(Collectors.toList()));
		}catch (ServerArchipelException ex) {
			ExceptionHandler.handleException(ex.getMessage(), ex);
		}
		// Counts pending rows from the in-memory lists before discardChanges reloads them.
		updateTabCount();
		discardChanges();
		return null;
	}
	
	/**
	 * Pending means approval status 0, and a null list counts as 0; for example, 3 pending billing
	 * rows and 2 pending delivery rows pass 5 to RouteCheckInUtils.updateTabCount.
	 */
	private void updateTabCount() {
		int billingTransPending = (int) (billingController.getForm().getObjectsList() != null ? billingController.getForm().getObjectsList().stream().filter(rt -> rt.getRt().getApprovalStatus() == 0).count()
				:0);
		int deliveryTransPending = (int) (deliveryController.getForm().getObjectsList() != null ? deliveryController.getForm().getObjectsList().stream().filter(rt -> rt.getRt().getApprovalStatus() == 0).count()
				:0);
		RouteCheckInUtils.updateTabCount(conversationBean, billingTransPending + deliveryTransPending, 4);
	}
	
	/**
	 * Filters the associated deliveries with Utils.distinctByKey on the distribution point ID,
	 * then sums numberValue12. With no associated transactions the result is 0.
	 */
	public long getOriginalBillingQuantity(RouteTransaction currentTransaction) {
		List<RouteTransaction> associatedObjects = getAssociatedDeliveryRouteTransactions(currentTransaction);
		return associatedObjects.stream().filter(Utils.distinctByKey(rt-> rt.getWearerInventory().getWearerEmployment().getDistributionPoint().getID())).
		collect(Collectors.summingLong(RouteTransaction::getNumberValue12));
	}

	/**
	 * Same filtering as the original billing quantity, but sums numberValue13.
	 */
	public long getNewBillingQuantity(RouteTransaction currentTransaction) {
		List<RouteTransaction> associatedObjects = getAssociatedDeliveryRouteTransactions(currentTransaction);
		return associatedObjects.stream().filter(Utils.distinctByKey(rt-> rt.getWearerInventory().getWearerEmployment().getDistributionPoint().getID())).
				collect(Collectors.summingLong(RouteTransaction::getNumberValue13));
	}
	
	/**
	 * New minus original; for example, an original of 10 and a new value of 14 give 4, and a drop
	 * gives a negative value.
	 */
	public long getChangeInBillingQuantity(RouteTransaction currentTransaction) {
		return getNewBillingQuantity(currentTransaction) - getOriginalBillingQuantity(currentTransaction);
	}
	
	/**
	 * Same filtering, summing numberValue10.
	 */
	public long getOriginalCircInventory(RouteTransaction currentTransaction) {
		List<RouteTransaction> associatedObjects = getAssociatedDeliveryRouteTransactions(currentTransaction);
		return associatedObjects.stream().filter(Utils.distinctByKey(rt-> rt.getWearerInventory().getWearerEmployment().getDistributionPoint().getID())).
				collect(Collectors.summingLong(RouteTransaction::getNumberValue10));
	}
	
	/**
	 * Same filtering, summing numberValue11.
	 */
	public long getNewCircInventory(RouteTransaction currentTransaction) {
		List<RouteTransaction> associatedObjects = getAssociatedDeliveryRouteTransactions(currentTransaction);
		return associatedObjects.stream().filter(Utils.distinctByKey(rt-> rt.getWearerInventory().getWearerEmployment().getDistributionPoint().getID())).
				collect(Collectors.summingLong(RouteTransaction::getNumberValue11));
	}
	
	/**
	 * New circulating inventory minus original, computed the same way as the billing change.
	 */
	public long getChangeInCircInvQuantity(RouteTransaction currentTransaction) {
		return getNewCircInventory(currentTransaction) - getOriginalCircInventory(currentTransaction);
	}
	
	/**
	 * Scans allContractAdjustments, so it needs a completed load. The passed transaction itself is
	 * included when its own type qualifies.
	 */
	public List<RouteTransaction> getAssociatedDeliveryRouteTransactions(RouteTransaction currentTransaction) {
		// only transactions of type 505 or 507 count as associated deliveries
		return allContractAdjustments.stream().filter(rt -> isTheAssociatedTransaction(currentTransaction, rt)
				&& (rt.getRouteTransactionType().getID() == 505L || 
				rt.getRouteTransactionType().getID() == 507L))
				.collect(Collectors.toList());
	}

	
	public boolean isHasUniqueItemService() {
		return hasUniqueItemService;
	}
	
	/**
	 * Delegates to RouteCheckInUtils so the view can call it.
	 */
	public String getTruncatedText(String text, int maxNumberOfCharacters) {
		return RouteCheckInUtils.getTruncatedText(text, maxNumberOfCharacters);
	}

	public RouteTransaction getSelectedTransaction() {
		return selectedTransaction;
	}

	public void setSelectedTransaction(RouteTransaction selectedTransaction) {
		this.selectedTransaction = selectedTransaction;
	}
}
