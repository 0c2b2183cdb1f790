package obvatia.bl.delivery;

import obvatia.bl.IGenericManager;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Dates are passed as long values, and customers, schedules and web users by id. Every call may
 * throw ServerArchipelException.
 */
public interface IStockCountingMgr extends IGenericManager {

	/**
	 * Makes the internet orders (stock counts) of the count date for the distribution points of the
	 * customer's stock count schedule that have none yet, and returns the orders of that date.
	 */
	ArrayList<InternetOrder> generateAndGetAllInternetOrders(long ldate, long customerID, long stockCountScheduleID, long languageID1, long languageID2,
			long webUserID) throws ServerArchipelException;

	/** Stores the order with its counted lines. */
	void updateInternetOrder(InternetOrder obj) throws ServerArchipelException;

	/** Turns the customer's confirmed orders of the date into delivery variations; returns the processed orders. */
	ArrayList<InternetOrder> processInternetOrders(CallbackObject pl, long customerID, String reference, long webUserID, boolean deleteFirst,
			String dialogCode, long date) throws ServerArchipelException;
}
