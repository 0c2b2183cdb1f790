package obvatia.bl.webservices.ra;

import obvatia.bl.garment.MobileDevice;
import obvatia.dal.billing.BillingSql;
import obvatia.dto.ra.CustomerDTO;
import obvatia.dto.ra.RouteDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The customers of the routes a Route Assistant downloads, also those of stops added off the
 * normal cycle.
 */
@Service
@Scope("prototype")
public class RAMobileOffCycle extends RouteAssistantMobileBasicWS {

	/**
	 * The customers with a stop on the routes ready for the route assistant, each once; for a
	 * device that loads off-cycle customers also the customers of the route stops of the driver's
	 * routes on the first route date, as the product list export selects them.
	 */
	public List<CustomerDTO> exportAllCustomers(List<RouteDTO> routes, MobileDevice mobileDevice, Date minRouteDate) throws ServerArchipelException {
		List<CustomerDTO> customers = new ArrayList<>();
		if (routes == null || routes.isEmpty()) {
			return customers;
		}
		// Distinct original route IDs joined as text, as in "12,15". They become part of the SQL
		// text, not binds.
		String routeControlIDs = routes.stream().map(route -> String.valueOf(route.getOriginalRouteID())).distinct().collect(Collectors.joining(","));
		// The device must not be null here; it is read only after the route check.
		boolean offCycle = mobileDevice.isLoadOffCycleCustomers();
		// The binds must match the marks of the subquery text in number and order: seven with
		// off-cycle customers, one without. Their values follow the text
		// getCustomerMinimalInfoForRA builds and have to change with it.
		Object[] binds = offCycle ? new Object[] { 3, minRouteDate, minRouteDate, mobileDevice.getID(), "Y", minRouteDate, 3 } : new Object[] { 3 };
		// The outer select lists each customer once, in ascending ID order, even if the subquery
		// returns it several times.
		List<Long> customerIDs = BillingSql.list("select C.CUSTOMER_ID from CUSTOMER C where C.CUSTOMER_ID in ("
				+ pdCustomer.getCustomerMinimalInfoForRA(routeControlIDs, offCycle) + ") order by C.CUSTOMER_ID", rs -> rs.getLong(1), binds);
		// Only the ID is filled in; the device gets no other customer data from here.
		for (long customerID : customerIDs) {
			CustomerDTO customer = new CustomerDTO();
			customer.setId(customerID);
			customers.add(customer);
		}
		writeMessage(customers.size() + " customers exported", 6);
		return customers;
	}
}
