package obvatia.bl.customer;

import obvatia.bl.GenericManager;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Customers, their product lines and delivery schemes, as the clients ask for them.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class CustomerMgr extends GenericManager implements ICustomerMgr {

	private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;

	/** The distinct active delivery schemes of the customer. */
	public ArrayList<DeliveryScheme> getAllCustomerDeliverySchemes(long customerID) throws ServerArchipelException {
		// A pass-through: the distinct and active selection is done by the data layer call, so
		// changes to those rules belong there.
		return pdCustomerDeliveryScheme.getAllDistinctCustomerDeliverySchemes(customerID);
	}
}
