/*
 * Serves the product lists per customer over HTTP under /gateway/productListsPerCustomer, and each
 * handler delegates to ProductListPerCustomerRestService. The GET copies its filter parameters
 * into a ProductListPerCustomerRequestParamDTO and builds a PaginationRequestParamDTO from
 * sinceTimestamp, cursor and limit. It then passes both to the service, filter first and paging
 * second. POST and PATCH take the same ProductListPerCustomerRequestDTO body and differ only in
 * the service method they call and the status they answer: 201 for POST, 200 for PATCH.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.ProductListPerCustomerRequestDTO;
import obvatia.rest.gateway.dtos.ProductListPerCustomerRequestParamDTO;
import obvatia.rest.gateway.dtos.ProductListPerCustomerResponseDTO;
import obvatia.rest.gateway.service.ProductListPerCustomerRestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The product lists of the customers (product, size and finishing method with their billing and
 * prices) for the API gateway. Reads run under the class-level AbsTransactional; writes repeat it
 * with doCommit = true.
 */
@RestController
@AbsTransactional
@RequestMapping("/gateway/productListsPerCustomer")
public class ProductListPerCustomerController implements GenericController {

    /**
     * Spring injects this service, the controller's only state. All three handlers delegate to it.
     */
    @Autowired
    private ProductListPerCustomerRestService productListPerCustomerRestService;

    /**
     * customerNumber is a primitive long with no default, so it is required, and Spring rejects a
     * request without it. typeOfMerchandise is an Integer, and a missing value stays null.
     * activeOnly defaults to false, so the service never sees it absent. For example,
     * ?customerNumber=42 gives customer 42, typeOfMerchandise null and activeOnly false, with
     * cursor 0, limit 500 and the default sinceTimestamp.
     */
    @Operation(summary = "Used to retrieve a paginable list of the product list of a customer")
    @GetMapping
    public ResponseEntity<PaginableList<ProductListPerCustomerResponseDTO>> getProductListsPerCustomer(@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                                                     @Parameter(name = "cursor", description = "Last cursor value returned Ex: cursor=2534") @RequestParam(defaultValue = "0") long cursor,
                                                                                                     @Parameter(name = "limit", description = "Number of returned records per page, Ex: limit=100. When missing, the default value is 500") @RequestParam(defaultValue = "500") int limit,
                                                                                                     @Parameter(name = "customerNumber", description = "customerNumber is mandatory") @RequestParam long customerNumber,
                                                                                                     @RequestParam(required = false) Integer typeOfMerchandise,
                                                                                                     @RequestParam(defaultValue = "false") boolean activeOnly) throws ServerArchipelException {
        ProductListPerCustomerRequestParamDTO request = new ProductListPerCustomerRequestParamDTO();
        request.setCustomerNumber(customerNumber);
        request.setTypeOfMerchandise(typeOfMerchandise);
        request.setActiveOnly(activeOnly);
        // Timestamp.valueOf converts sinceTimestamp in the JVM default time zone. It cannot be
        // null, because the parameter has a default value.
        return new ResponseEntity<>(productListPerCustomerRestService.getProductListPerCustomer(request, new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit)), HttpStatus.OK);
    }

    /**
     * The new entry is described entirely by the JSON body. The response status is 201.
     */
    @Operation(summary = "Used to add a product to the product list of a customer")
    @PostMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addProductListPerCustomer(@RequestBody ProductListPerCustomerRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(productListPerCustomerRestService.addProductListPerCustomer(request), HttpStatus.CREATED);
    }

    /**
     * This uses the same body type as the addition, but calls updateProductListPerCustomer and
     * answers 200.
     */
    @Operation(summary = "Used to modify a product of the product list of a customer")
    @PatchMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> modifyProductListPerCustomer(@RequestBody ProductListPerCustomerRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(productListPerCustomerRestService.updateProductListPerCustomer(request), HttpStatus.OK);
    }
}
