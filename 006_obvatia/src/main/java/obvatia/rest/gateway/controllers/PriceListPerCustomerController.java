package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.PriceListPerCustomerDTO;
import obvatia.rest.gateway.service.PriceListPerCustomerRestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The Class PriceListPerCustomerController.
 */
@RestController
@AbsTransactional
@RequestMapping("/gateway/priceListsPerCustomer")
public class PriceListPerCustomerController implements GenericController {

    /**
     * This controller declares no ServerArchipelException on its read method, so errors from that
     * list call reach Spring unchecked.
     */
    @Autowired
    private PriceListPerCustomerRestService priceListPerCustomerRestService;

    /**
     * Gets the price lists per customer.
     *
     * @param sinceTimestamp the since timestamp
     * @param cursor         the cursor
     * @param limit          the limit
     * @param priceType      the price type
     * @param customerNumber the customer number
     * @return the price lists per customer
     */
    @Operation(summary = "Used to retrieve a paginable list of price lists per customer",
            description = "The load methods return a PaginableList that includes the record list, Id, and Timestamp of the last entry. The last cursor > 0 indicates that there is still data to be loaded. To receive the next batch of data, send the last timestamp and cursor to subsequent calls (e.g., /priceListsPerCustomer?limit=10&fields=mainInfo&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
    @GetMapping
    public ResponseEntity<PaginableList<PriceListPerCustomerDTO>> getPriceListsPerCustomer(@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                                           @Parameter(name = "cursor", description = "Last cursor value returned Ex: cursor=2534") @RequestParam(defaultValue = "0") long cursor,
                                                                                           @Parameter(name = "limit", description = "Number of returned records per page, Ex: limit=100. When missing, the defalut value is 500") @RequestParam(defaultValue = "500") int limit,
                                                                                           @Parameter(name = "priceType", description = "Price Type. Value must be between 1-9") @RequestParam(required = false) Integer priceType,
                                                                                           @Parameter(name = "customerNumber", description = "customerNumber is mandatory") @RequestParam Long customerNumber) {

        // priceType is optional here, null meaning all types; the documented range of 1 to 9 is
        // not enforced in this controller. Paging follows the shared timestamp-and-cursor
        // contract.
        return new ResponseEntity<>(priceListPerCustomerRestService.getPriceListsPerCustomer(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit),
                priceType, customerNumber), HttpStatus.OK);
    }

    /**
     * Adds the price list per customer.
     *
     * @param request the request
     * @return the response entity
     * @throws RestWebServicesException the rest web services exception
     * @throws ServerArchipelException  the server archipel exception
     */
    @Operation(summary = "Used to add a price list per customer")
    @PostMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addPriceListPerCustomer(@RequestBody PriceListPerCustomerDTO request) throws RestWebServicesException, ServerArchipelException {
        // Add and modify take the same DTO type; what separates creation from update is only the
        // HTTP method and the service call.
        return new ResponseEntity<>(priceListPerCustomerRestService.addPriceListPerCustomer(request), HttpStatus.CREATED);
    }

    /**
     * Modify price list per customer.
     *
     * @param request the request
     * @return the response entity
     * @throws RestWebServicesException the rest web services exception
     * @throws ServerArchipelException  the server archipel exception
     */
    @Operation(summary = "Used to modify a price list per customer")
    @PatchMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> modifyPriceListPerCustomer(@RequestBody PriceListPerCustomerDTO request) throws RestWebServicesException, ServerArchipelException {
        // Answers 200 on a normal return; the service decides whether a missing record is an
        // error.
        return new ResponseEntity<>(priceListPerCustomerRestService.modifyPriceListPerCustomer(request), HttpStatus.OK);
    }

    /**
     * Delete price list per customer.
     *
     * @param customerNumber the customer number
     * @param priceType      the price type
     * @param priceListCode  the price list code
     * @return the response entity
     * @throws RestWebServicesException the rest web services exception
     * @throws ServerArchipelException  the server archipel exception
     */
    @Operation(summary = "Used to delete a price list per customer")
    @DeleteMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> deletePriceListPerCustomer(@Parameter(name = "customerNumber", description = "customerNumber is mandatory") @RequestParam Long customerNumber,
                                                                         @Parameter(name = "priceType", description = "Price Type. Value must be between 1-9") @RequestParam Integer priceType,
                                                                         @Parameter(name = "priceListCode", description = "General price list code. Required only when price list is not customer specific.") @RequestParam(required = false) String priceListCode)
            throws RestWebServicesException, ServerArchipelException {
        // priceType is required for delete, unlike the list call. priceListCode may be null and,
        // per its parameter description, is only needed when the list is not customer specific.
        return new ResponseEntity<>(priceListPerCustomerRestService.deletePriceListPerCustomer(customerNumber, priceType, priceListCode), HttpStatus.OK);
    }
}
