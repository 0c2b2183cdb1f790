package obvatia.rest.client.controllers.smartsearch;

import obvatia.bl.customer.Customer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.rest.PDCustomerRest;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.controllers.SmartSearchController;
import obvatia.rest.client.dtos.SmartSearchInputParamsDTO;
import obvatia.rest.client.entities.CustomerResource;
import obvatia.rest.client.mappers.CustomerMapper;
import obvatia.rest.client.mappers.LoadActions;
import obvatia.rest.controllers.GenericController;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST Controller of the customer entity.
 */
@RestController("CustomerControllerForV10Client")
@RequestMapping("/client/customers")
@AbsTransactional
public class CustomerController implements SmartSearchController<CustomerResource, Customer>, GenericController {
    /**
     * Supplies the raw search results; the mapper below turns them into resources for the client.
     */
    private PDCustomerRest pdCustomerRest;

    /**
     * Used by both endpoints, but with different conversion methods: a list with load actions for
     * free search, and a map-to-list conversion for the default collection.
     */
    private CustomerMapper customerMapper;

    /**
     * A blocking method to return smartSearch Results.
     *
     * @param attributes   attributes to search over
     * @param searchValue  value that is searched on against the stated attributes
     * @param fetchSize    max number of records to fetch
     * @param pageNumber   the page number
     * @param filters      filters used to filter results
     * @return the list of customer resources
     * @throws ServerArchipelException
     */

    @Override
    @GetMapping("/smartSearch")
    public List<CustomerResource> getCollectionForSmartSearch(@RequestParam List<String> attributes, @RequestParam String searchValue,
                                                              @RequestParam int fetchSize, @RequestParam int pageNumber, @RequestParam Map<String, String> filters) throws ServerArchipelException {
        //Load all the attributes as shown in the smart Search --> mapping with this object's resource
        return customerMapper.getResourcesFromPersistentObjects(pdCustomerRest.getCollectionForSmartSearch(attributes,
                searchValue, fetchSize, pageNumber, filters), LoadActions.NO_ACTION);
    }

    /**
     * A blocking method to return smartSearch Results
     *
     * @param filterOnCustomerRelated      filter on customer related
     * @param filterOnDefaultBusinessUnit  filter on default business unit
     * @param defaultBusinessUnitID        the default business unit id
     * @param filterOnActiveFlag           filter on active flag
     * @param filterOnProcessBusinessUnit  filter on process BusinessUnit
     * @param processBusinessUnitID        the process business unit id
     * @param filterOnInvoiceBusinessUnit  filter on invoice BusinessUnit
     * @param invoiceBusinessUnitID        the invoice business unit id
     * @param recentCustomerID1            recent Customer ID 1
     * @param recentCustomerID2            recent Customer ID 2
     * @param recentCustomerID3            recent Customer ID 3
     * @param recentCustomerID4            recent Customer ID 4
     * @param recentCustomerID5            recent Customer ID 5
     * @param includeRecentCustomers       include recent Customers
     * @param includeRecentRoute           include recent Route
     * @param recentRouteID                recent Route ID
     * @return the default collection for smart search
     * @throws ServerArchipelException
     */
    @GetMapping("/default")
    public List<CustomerResource> getDefaultCollectionForSmartSearch(@RequestParam(defaultValue = "false") boolean filterOnCustomerRelated, @RequestParam(defaultValue = "false") boolean filterOnDefaultBusinessUnit,
                                                                     @RequestParam(defaultValue = "-1") long defaultBusinessUnitID, @RequestParam(defaultValue = "false") boolean filterOnActiveFlag,
                                                                     @RequestParam(defaultValue = "false") boolean filterOnProcessBusinessUnit, @RequestParam(defaultValue = "-1") long processBusinessUnitID,
                                                                     @RequestParam(defaultValue = "false") boolean filterOnInvoiceBusinessUnit, @RequestParam(defaultValue = "-1") long invoiceBusinessUnitID,
                                                                     @RequestParam(defaultValue = "-1") long recentCustomerID1, @RequestParam(defaultValue = "-1") long recentCustomerID2, @RequestParam(defaultValue = "-1") long recentCustomerID3,
                                                                     @RequestParam(defaultValue = "-1") long recentCustomerID4, @RequestParam(defaultValue = "-1") long recentCustomerID5, @RequestParam(defaultValue = "false") boolean includeRecentCustomers,
                                                                     @RequestParam(defaultValue = "false") boolean includeRecentRoute, @RequestParam(defaultValue = "-1") long recentRouteID) throws ServerArchipelException {
        // Every query parameter has a default, so a bare GET to /default is valid: all filter
        // flags false and every id -1. Because the flags default to false, a client that sends an
        // id without turning on its matching flag gets no filtering on that id.
        SmartSearchInputParamsDTO theSmartSearchInputParamsDTO = new SmartSearchInputParamsDTO();
        theSmartSearchInputParamsDTO.setFilterOnCustomerRelated(filterOnCustomerRelated);
        theSmartSearchInputParamsDTO.setFilterOnDefaultBusinessUnit(filterOnDefaultBusinessUnit);
        theSmartSearchInputParamsDTO.setDefaultBusinessUnitID(defaultBusinessUnitID);
        theSmartSearchInputParamsDTO.setFilterOnActiveFlag(filterOnActiveFlag);
        theSmartSearchInputParamsDTO.setFilterOnProcessBusinessUnit(filterOnProcessBusinessUnit);
        theSmartSearchInputParamsDTO.setProcessBusinessUnitID(processBusinessUnitID);
        theSmartSearchInputParamsDTO.setFilterOnInvoiceBusinessUnit(filterOnInvoiceBusinessUnit);
        theSmartSearchInputParamsDTO.setInvoiceBusinessUnitID(invoiceBusinessUnitID);
        // Up to five recent customer ids are passed as separate parameters rather than a list; -1
        // marks an unused slot, and includeRecentCustomers controls whether they are used at all.
        theSmartSearchInputParamsDTO.setRecentCustomerID1(recentCustomerID1);
        theSmartSearchInputParamsDTO.setRecentCustomerID2(recentCustomerID2);
        theSmartSearchInputParamsDTO.setRecentCustomerID3(recentCustomerID3);
        theSmartSearchInputParamsDTO.setRecentCustomerID4(recentCustomerID4);
        theSmartSearchInputParamsDTO.setRecentCustomerID5(recentCustomerID5);
        theSmartSearchInputParamsDTO.setIncludeRecentCustomers(includeRecentCustomers);
        theSmartSearchInputParamsDTO.setIncludeRecentRoute(includeRecentRoute);
        // The recent route id is paired with includeRecentRoute in the same way, with -1 meaning
        // no route.
        theSmartSearchInputParamsDTO.setRecentRouteID(recentRouteID);

        //Convert to List<CustomerResource>
       return customerMapper.convertPersistenceObjectMapToPersistenceResourceList(pdCustomerRest.getDefaultCollectionForSmartSearch(theSmartSearchInputParamsDTO));
    }

}
