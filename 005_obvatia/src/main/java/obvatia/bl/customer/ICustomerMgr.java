package obvatia.bl.customer;

import obvatia.bl.IGenericManager;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Customers, their product lines and delivery schemes. Implemented by the application server's CustomerMgr.
 */
public interface ICustomerMgr extends IGenericManager {

	/**
	 * Returns every delivery scheme of the customer with this ID. Failures surface as
	 * ServerArchipelException.
	 */
	ArrayList<DeliveryScheme> getAllCustomerDeliverySchemes(long customerID) throws ServerArchipelException;
}
