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
	 * The customers with a stop on the routes, each once. A customer is marked when it has more
	 * active wearers on the first route date than the device may hold.
	 */
	public List<CustomerDTO> exportAllCustomers(List<RouteDTO> routes, MobileDevice mobileDevice, Date minRouteDate) throws ServerArchipelException {
		List<CustomerDTO> customers = new ArrayList<>();
		if (routes == null || routes.isEmpty()) {
			return customers;
		}
		List<Long> routeControlIDs = routes.stream().map(RouteDTO::getOriginalRouteID).distinct().collect(Collectors.toList());
		int maxWearers = getMaxWearersPDA();
		List<long[]> rows = BillingSql.list("select S.CUSTOMER_LINK_ID, (select count(*) from WEARER W where W.CUSTOMER_ID = S.CUSTOMER_LINK_ID"
				+ " and W.DATEACTIVE <= ? and (W.DATEINACTIVE is null or W.DATEINACTIVE > ?)) from STOP S"
				+ " where S.ROUTECONTROL_ID in (" + BillingSql.marks(routeControlIDs) + ") group by S.CUSTOMER_LINK_ID",
				rs -> new long[] { rs.getLong(1), rs.getLong(2) }, BillingSql.params(routeControlIDs, minRouteDate, minRouteDate));
		for (long[] row : rows) {
			CustomerDTO customer = new CustomerDTO();
			customer.setId(row[0]);
			customer.setTooManyWearers(maxWearers > 0 && row[1] > maxWearers);
			customers.add(customer);
		}
		writeMessage(customers.size() + " customers exported", 6);
		return customers;
	}
}
