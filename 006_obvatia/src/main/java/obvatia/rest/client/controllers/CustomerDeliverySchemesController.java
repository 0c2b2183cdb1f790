/*
 * Two read-only lookup endpoints for customer delivery planning. The first asks the route-stop
 * data layer for a customer's delivery schemes and maps them to resources with no extra loading.
 * The second turns a numeric delivery date into a SQL date and asks the unique-item-route data
 * layer for the packing note delivery info at that date and those delivery and distribution
 * points.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.PackingNoteDeliveryInfoDTO;
import obvatia.rest.client.entities.CustomerDeliverySchemeResource;
import obvatia.rest.client.mappers.CustomerDeliverySchemeMapper;
import obvatia.rest.client.mappers.LoadActions;
import obvatia.rest.controllers.GenericController;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/client/customerDeliverySchemes")
@AbsTransactional
public class CustomerDeliverySchemesController implements GenericController {
    private CustomerDeliverySchemeMapper customerDeliverySchemesMapper;
    private PDRouteStop pdRouteStop;
    private PDUniqueItemRoute pdUniqueItemRoute;

    /**
     * The department is optional: when the client omits it, -1 is passed through unchanged to the
     * route-stop query together with the customer ID.
     */
    @GetMapping
    public List<CustomerDeliverySchemeResource> getDeliveryDates(@RequestParam(name = "customerID") long customerID,
                                                                 @RequestParam(name = "departmentID", defaultValue = "-1") long departmentID) throws ServerArchipelException {
        List<CustomerDeliveryScheme> customerDeliverySchemeList = pdRouteStop.getCustomerAndDeliverySchemesForDateField(customerID, departmentID);

        // LoadActions.NO_ACTION means the mapper is asked to add nothing beyond the scheme data
        // already loaded.
        return customerDeliverySchemesMapper.getResourcesFromPersistentObjects(customerDeliverySchemeList, LoadActions.NO_ACTION);
    }

	@GetMapping("/nextDeliveryDate")
	public PackingNoteDeliveryInfoDTO getPackingNoteDeliveryInfo(@RequestParam long customerID,
	                                                             @RequestParam long departmentID,
	                                                             @RequestParam long distributionPointID,
	                                                             @RequestParam long deliveryDate,
	                                                             @RequestParam long deliveryPointID) throws ServerArchipelException {
		// The client sends the date as a long, and it is converted here because the query below
		// takes a java.sql.Date.
		Date selectedDate = ABSDateUtils.fromLongToDate(deliveryDate);

		// The argument order differs from the request parameters: distributionPointID comes before
		// departmentID, and the fourth argument is fixed at 1 for every request.
		return pdUniqueItemRoute.getPackingNoteDeliveryInfo(customerID, distributionPointID, departmentID, 1, selectedDate, deliveryPointID);
	}
}
