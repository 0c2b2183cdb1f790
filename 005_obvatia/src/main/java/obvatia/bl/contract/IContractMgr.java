package obvatia.bl.contract;

import obvatia.bl.IGenericManager;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.dto.DTOTwoIntegers;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

/**
 * Contracts of customers: contract adjustments made on route check-in and the active prices of
 * customers. Implemented by the application server's ContractMgr.
 */
public interface IContractMgr extends IGenericManager {

	/**
	 * @param date the date as a long (see ABSDateUtils.fromDateToLong)
	 * @return the customer's weighing category with its price active on the date, or null
	 */
	WeighingCategoryPerCustomer getWeighingCategoryPerCustomerAndActivePrice(long customerID, long weighingCategoryID, long date)
			throws ServerArchipelException;

	/**
	 * Looks the contract description up by the contract product ID.
	 */
	String getContractDescriptionFromProductContractID(long contractProductID) throws ServerArchipelException;

	/**
	 * Returns the contract description, looked up from a PLPC ID instead of a contract product ID.
	 */
	String getContractDescriptionFromProductPLPC_ID(long plpcID) throws ServerArchipelException;

	/**
	 * @return per field of a contract adjustment whether the route check-in may edit it
	 */
	ArrayList<Boolean> getEditableValuesFromContractForContractAdjustmentOnRouteCheckIn(long contractID) throws ServerArchipelException;

	/**
	 * Returns the per-field editability list for a contract adjustment on route check-in, taken
	 * from the PLPC with the ID.
	 */
	ArrayList<Boolean> getEditableValuesFromPLPCForContractAdjustmentOnRouteCheckIn(long plpcID) throws ServerArchipelException;

	/**
	 * Returns the same kind of editability list, taken from the PLDP with the ID.
	 */
	ArrayList<Boolean> getEditableValuesFromPLDPForContractAdjustmentOnRouteCheckIn(long pldpID) throws ServerArchipelException;

	/**
	 * Saves the contract adjustments of the route transaction as edited on the check-in screen.
	 */
	void updateContractAdjustmentsTransactionsForCheckInScreen(RouteTransaction routeTransaction) throws ServerArchipelException;

	/**
	 * Saves the adjustments the same way as the method above, for the check-in delivery screen.
	 */
	void updateContractAdjustmentsTransactionsForCheckInDeliveryScreen(RouteTransaction routeTransaction) throws ServerArchipelException;

	/**
	 * Approves every route transaction of the list in a single call.
	 */
	void approveRouteTransactions(List<RouteTransaction> routeTransactions) throws ServerArchipelException;

	/**
	 * Rejects every route transaction of the list in a single call.
	 */
	void rejectRouteTransactions(List<RouteTransaction> routeTransactions) throws ServerArchipelException;

	/**
	 * @return the billed quantity and the sum of the amounts of the route transaction's line
	 */
	DTOTwoIntegers getBillQtyAndSumOfAmountsForWebX(RouteTransaction routeTransaction) throws ServerArchipelException;

	/**
	 * @return the maximum circulating inventory and the sum of the amounts of the route
	 *         transaction's line
	 */
	DTOTwoIntegers getMaxCircInvAndSumOfAmountsForWebX(RouteTransaction routeTransaction) throws ServerArchipelException;

	/**
	 * @return the maximum delivered quantity and the sum of the amounts of the route transaction's
	 *         line
	 */
	DTOTwoIntegers getMaxDelQtyAndSumOfAmountsForWebX(RouteTransaction routeTransaction) throws ServerArchipelException;
}
