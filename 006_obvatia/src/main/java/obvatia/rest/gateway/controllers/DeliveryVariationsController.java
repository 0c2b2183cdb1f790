/*
 * Exposes delivery variations for a customer under /gateway/deliveryVariations, forwarding each
 * request to the injected DeliveryVariationsRestService and wrapping the result in a
 * ResponseEntity. Add, update and delete all take the same DeliveryVariationsRequestDTO as the
 * request body. The two read handlers build a PaginationRequestParamDTO from sinceTimestamp
 * (default 1970-01-01T01:00), cursor (default 0) and limit (default 500), and write handlers add
 * @AbsTransactional(doCommit = true) to the class-level annotation.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.DeliveryVariationsRequestDTO;
import obvatia.rest.gateway.dtos.DeliveryVariationsResponseDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.service.DeliveryVariationsRestService;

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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("DeliveryVariationControllerForAPIGateway")
@RequestMapping(value = "/gateway/deliveryVariations")
@AbsTransactional
public class DeliveryVariationsController implements GenericController {


    /**
     * This is the only collaborator, and every handler delegates its work to it.
     */
    @Autowired
    private DeliveryVariationsRestService deliveryVariationsService;

    //CUSTOMER / DELIVERY VARIATIONS RESOURCE

    @Operation(summary = "Add new Delivery Variation for a given Customer, Department number and Distribution Point")
    @PostMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addDeliveryVariation(@RequestBody DeliveryVariationsRequestDTO request)
            throws ServerArchipelException, RestWebServicesException {
        // A successful add answers 201 Created. Update on the same path answers 200 with the same
        // GatewayResponseDTO type.
        return new ResponseEntity<GatewayResponseDTO>(deliveryVariationsService.addDeliveryVariations(request), HttpStatus.CREATED);
    }

    @Operation(summary = "Update Delivery Variation for a given Customer, Department number and Distribution Point")
    @PatchMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> updateDeliveryVariation(@RequestBody DeliveryVariationsRequestDTO request)
            throws RestWebServicesException, ServerArchipelException {
        return new ResponseEntity<GatewayResponseDTO>(deliveryVariationsService.updateDeliveryVariations(request), HttpStatus.OK);
    }

    /**
     * customerNumber is mandatory, so Spring answers 400 when it is missing. The department and
     * distribution point filters are optional and reach the DTO as null when omitted, so the
     * service can receive a partly filled filter.
     */
    @Operation(summary = "Retrieve all delivery variations for a given Customer, Department number and Distribution Point")
    @GetMapping
    public ResponseEntity<PaginableList<DeliveryVariationsResponseDTO>> getDeliveryVariations(
            @Parameter(description = "Customer number to filter the delivery variations", name = "customerNumber") @RequestParam(required = true) Long customerNumber,
            @Parameter(description = "Department number to filter the delivery variations", name = "departmentNumber") @RequestParam(required = false) Long departmentNumber,
            @Parameter(description = "Distribution point to filter the delivery variations", name = "distributionPointNumber") @RequestParam(required = false) Long distributionPointNumber,
            @RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
            @Parameter(description = "Last cursor value returned Ex: cursor=2534", name = "cursor") @RequestParam(defaultValue = "0") long cursor,
            @Parameter(description = "Number of returned records per page, Ex: limit=100. When missing, the default value is 500", name = "limit") @RequestParam(defaultValue = "500") int limit) throws Exception {
        // A GET has no body, so the request DTO used by the write handlers is reused here as a
        // filter object built from query parameters.
        DeliveryVariationsRequestDTO request = new DeliveryVariationsRequestDTO();
        request.setCustomerNumber(customerNumber);
        request.setDepartmentNumber(departmentNumber);
        // The distributionPointNumber query parameter is stored in the DTO's consumption point
        // field. Changing this mapping changes which field the service sees as filled.
        request.setConsumptionPointNumber(distributionPointNumber);

        // Pagination is passed before the filter DTO, matching the service method's parameter
        // order.
        return new ResponseEntity<>(deliveryVariationsService.getDeliveryVariations(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit), request), HttpStatus.OK);
    }

    @Operation(summary = "Retrieve all delivery variations for a given Customer")
    @GetMapping(path = "/{customerNumber}")
    public ResponseEntity<PaginableList<DeliveryVariationsResponseDTO>> getDeliveryVariationsForCustomer(
            @PathVariable(name = "customerNumber") Long customerNumber,
            @RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
            @RequestParam(defaultValue = "0") long cursor, @RequestParam(defaultValue = "500") int limit)
            throws ServerArchipelException, RestWebServicesException {
        // The Long is unboxed for the comparison with 0, and a customer number of 0 skips the
        // service call entirely.
        if (customerNumber == 0) {
            // When a ResponseEntity handler returns null, Spring finishes the request with no
            // body, so the client gets an empty response rather than an empty PaginableList.
            return null;
        }
        // For any other customer number, the service receives pagination first and the customer
        // number second, with no department or distribution point filter.
        return new ResponseEntity<PaginableList<DeliveryVariationsResponseDTO>>(
                deliveryVariationsService.getDeliveryVariationsForCustomer(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit), customerNumber), HttpStatus.OK);
    }

    /**
     * Delete reads the same DeliveryVariationsRequestDTO as add and update from the body of the
     * DELETE request.
     */
    @Operation(summary = "Used to delete Delivery Variaton")
    @DeleteMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> deleteDeliveryVariations(@RequestBody DeliveryVariationsRequestDTO request) throws Exception {
        return new ResponseEntity<GatewayResponseDTO>(deliveryVariationsService.deleteDeliveryVariations(request), HttpStatus.OK);
    }

}
