/*
 * Business manager for contract work that hands nearly every call to a data-access object.
 * PDContract supplies contract descriptions and editable flags, and PDRouteTransaction stores
 * check-in adjustments and approval states. PDRouteTransactionForWebX gives quantity limits, and
 * the weighing-category lookup adds its price and discount. The writing methods carry
 * @AbsTransactional(doCommit = true), while the reading methods have only the class-level
 * annotation.
 */
package obvatia.bl.contract;

import obvatia.bl.GenericManager;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDRouteTransactionForWebX;
import obvatia.dal.contract.PDContract;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dto.DTOTwoIntegers;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Contracts of customers: the contract adjustments of the route check-in and the active prices of customers.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {

	/** approval status of an approved route transaction */
	private static final int APPROVED = 1;

	/** approval status of a rejected route transaction */
	private static final int REJECTED = 2;

	/** price type of the weight prices */
	private static final int WEIGHT_PRICE = 5;

	private PDContract pdContract;

	private PDRouteTransaction pdRouteTransaction;

	private PDRouteTransactionForWebX pdRouteTransactionForWebX;

	private PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;

	/**
	 * Returns null when the customer has no row for this weighing category on that day. Otherwise
	 * the row is returned with the weight price (price type 5) and the discount valid on that day.
	 */
	public WeighingCategoryPerCustomer getWeighingCategoryPerCustomerAndActivePrice(long customerID, long weighingCategoryID, long date)
			throws ServerArchipelException {
		// The long date is turned into a day once, and that day is used for the row lookup and
		// both price lookups.
		Date day = ABSDateUtils.fromLongToDate(date);
		WeighingCategoryPerCustomer wcpc = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer(customerID, weighingCategoryID, day);
		if (wcpc != null) {
			// The price helper is obtained through getBean only when a row was found.
			PricesPDHelper prices = getBean(PricesPDHelper.class);
			wcpc.setPrice(prices.findPrice(WEIGHT_PRICE, wcpc, day, false));
			wcpc.setDiscount(prices.findDiscount(WEIGHT_PRICE, wcpc, day));
		}
		return wcpc;
	}

	public String getContractDescriptionFromProductContractID(long contractProductID) throws ServerArchipelException {
		return pdContract.getContractDescriptionFromProductContractID(contractProductID);
	}

	public String getContractDescriptionFromProductPLPC_ID(long plpcID) throws ServerArchipelException {
		return pdContract.getContractDescriptionFromProductPLPC_ID(plpcID);
	}

	/**
	 * This method and the next two answer the same question from a different starting point: a
	 * contract ID, a PLPC ID or a PLDP ID.
	 */
	public ArrayList<Boolean> getEditableValuesFromContractForContractAdjustmentOnRouteCheckIn(long contractID) throws ServerArchipelException {
		return pdContract.getEditableValuesFromContractForContractAdjustmentOnRouteCheckIn(contractID);
	}

	public ArrayList<Boolean> getEditableValuesFromPLPCForContractAdjustmentOnRouteCheckIn(long plpcID) throws ServerArchipelException {
		return pdContract.getEditableValuesFromPLPCForContractAdjustmentOnRouteCheckIn(plpcID);
	}

	public ArrayList<Boolean> getEditableValuesFromPLDPForContractAdjustmentOnRouteCheckIn(long pldpID) throws ServerArchipelException {
		return pdContract.getEditableValuesFromPLDPForContractAdjustmentOnRouteCheckIn(pldpID);
	}

	@AbsTransactional(doCommit = true)
	public void updateContractAdjustmentsTransactionsForCheckInScreen(RouteTransaction routeTransaction) throws ServerArchipelException {
		pdRouteTransaction.updateContractAdjustmentsTransactionsForCheckInScreen(routeTransaction);
	}

	/**
	 * Stores the transaction and hands its circulating inventory and billing quantity on to the transactions of the same
	 * product line and consumption point with other delivery schemes.
	 */
	@AbsTransactional(doCommit = true)
	public void updateContractAdjustmentsTransactionsForCheckInDeliveryScreen(RouteTransaction routeTransaction) throws ServerArchipelException {
		// This is the same store step used by the check-in screen. It comes first, before the
		// second call hands the values on to the sibling transactions.
		pdRouteTransaction.updateContractAdjustmentsTransactionsForCheckInScreen(routeTransaction);
		pdRouteTransaction.updateContractAdjustmentsTransactionsForCheckInScreenOnSameDepartment(routeTransaction);
	}

	@AbsTransactional(doCommit = true)
	public void approveRouteTransactions(List<RouteTransaction> routeTransactions) throws ServerArchipelException {
		setApprovalStatus(routeTransactions, APPROVED);
	}

	@AbsTransactional(doCommit = true)
	public void rejectRouteTransactions(List<RouteTransaction> routeTransactions) throws ServerArchipelException {
		setApprovalStatus(routeTransactions, REJECTED);
	}

	/**
	 * The shared body of approve and reject, with status 1 or 2. Each object is changed in memory
	 * before the bulk update, so callers see the new status on the objects they passed. An empty
	 * list still reaches the data-access call, and a null list throws NullPointerException at
	 * forEach.
	 */
	private void setApprovalStatus(List<RouteTransaction> routeTransactions, int approvalStatus) throws ServerArchipelException {
		routeTransactions.forEach(rt -> rt.setApprovalStatus(approvalStatus));
		pdRouteTransaction.updateRouteTransactionsApprovalStatus(routeTransactions, approvalStatus);
	}

	/**
	 * All three WebX getters call one data-access method, and the constant passed in selects which
	 * quantity is measured.
	 */
	public DTOTwoIntegers getBillQtyAndSumOfAmountsForWebX(RouteTransaction routeTransaction) throws ServerArchipelException {
		return pdRouteTransactionForWebX.getMaximumAndCurrentQuantity(routeTransaction, PDRouteTransactionForWebX.BILLING_QUANTITY);
	}

	public DTOTwoIntegers getMaxCircInvAndSumOfAmountsForWebX(RouteTransaction routeTransaction) throws ServerArchipelException {
		return pdRouteTransactionForWebX.getMaximumAndCurrentQuantity(routeTransaction, PDRouteTransactionForWebX.CIRCULATING_INVENTORY);
	}

	public DTOTwoIntegers getMaxDelQtyAndSumOfAmountsForWebX(RouteTransaction routeTransaction) throws ServerArchipelException {
		return pdRouteTransactionForWebX.getMaximumAndCurrentQuantity(routeTransaction, PDRouteTransactionForWebX.DELIVERY_QUANTITY);
	}
}
