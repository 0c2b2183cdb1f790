/*
 * Serves the gateway's wearer inventory endpoints and passes each call straight to the injected
 * WearerInventoryService, wrapping what the service returns in a ResponseEntity. The single GET
 * turns its query parameters into a filter DTO plus a pagination DTO built from cursor,
 * since-timestamp and limit. Every POST and PATCH hands its JSON body to the service unchanged.
 * The controller keeps no state beyond the service reference, and a checked exception from the
 * service propagates out of the handler rather than being turned into a response here. Adding
 * answers 201 Created; every other handler answers 200 OK.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.DecreaseWearerInventoryRequestDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.IncreaseWearerInventoryRequestDTO;
import obvatia.rest.gateway.dtos.IncreaseWearerInventoryResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.ProductSizeChangeRequestDTO;
import obvatia.rest.gateway.dtos.ReactivateWearerInventoryDTO;
import obvatia.rest.gateway.dtos.WearerInventoryDTO;
import obvatia.rest.gateway.dtos.WearerInventoryEndDateRequestDTO;
import obvatia.rest.gateway.dtos.WearerInventoryInfoRequestDTO;
import obvatia.rest.gateway.dtos.WearerInventoryModificationRequestDTO;
import obvatia.rest.gateway.service.WearerInventoryService;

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
 * The inventories of the wearers' employments for the API gateway. Reads run under the
 * class-level AbsTransactional; writes repeat it with doCommit = true.
 */
@RestController
@AbsTransactional
@RequestMapping("/gateway/wearers/wearerInventories")
public class WearerInventoryController implements GenericController {

    /**
     * Field-injected by Spring and the only collaborator; all eight handlers delegate to it.
     */
    @Autowired
    private WearerInventoryService wearerInventoryService;

    /**
     * Only customerNumber is required, and Spring rejects the request before this method runs if
     * it is absent. Absent paging values fall back to cursor 0, limit 500 and a sinceTimestamp of
     * 1970-01-01T01:00. A call with only customerNumber=42 therefore asks for cursor 0 with up to
     * 500 rows since that instant. sinceTimestamp must be an ISO date-time, and wearerNumber and
     * sequenceNumber stay null when omitted.
     */
    @Operation(summary = "Used to retrieve a paginable list of the wearer inventories of a customer")
    @GetMapping
    public ResponseEntity<PaginableList<WearerInventoryDTO>> getWearerInventories(@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                                  @Parameter(name = "cursor", description = "Last cursor value returned Ex: cursor=2534") @RequestParam(defaultValue = "0") long cursor,
                                                                                  @Parameter(name = "limit", description = "Number of returned records per page, Ex: limit=100. When missing, the default value is 500") @RequestParam(defaultValue = "500") int limit,
                                                                                  @Parameter(name = "customerNumber", description = "customerNumber is mandatory") @RequestParam long customerNumber,
                                                                                  @RequestParam(required = false) Long wearerNumber,
                                                                                  @RequestParam(required = false) Long sequenceNumber) throws ServerArchipelException {
        // The filter collects the identifying numbers. Its optional parts are forwarded as null
        // when absent, and what null means is left to the service.
        WearerInventoryInfoRequestDTO request = new WearerInventoryInfoRequestDTO();
        request.setCustomerNumber(customerNumber);
        request.setWearerNumber(wearerNumber);
        request.setSequenceNumber(sequenceNumber);
        // Timestamp.valueOf reads the LocalDateTime in the JVM's default time zone, so the same
        // sinceTimestamp string can mark a different instant on servers in different zones. The
        // pagination DTO takes cursor, timestamp and limit in that order.
        return new ResponseEntity<>(wearerInventoryService.getWearerInventories(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit), request), HttpStatus.OK);
    }

    @Operation(summary = "Used to add a wearer inventory")
    @PostMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addWearerInventory(@RequestBody WearerInventoryDTO request) throws ServerArchipelException, RestWebServicesException {
        // HttpStatus.CREATED (201) marks the new record; the other write handlers return 200.
        return new ResponseEntity<>(wearerInventoryService.addWearerInventory(request), HttpStatus.CREATED);
    }

    @Operation(summary = "Used to change the product or size of a wearer inventory")
    @PatchMapping(path = "/productSizeChange")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> productSizeChange(@RequestBody ProductSizeChangeRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        // The body is passed through as is, and the service's GatewayResponseDTO is returned with
        // 200.
        return new ResponseEntity<>(wearerInventoryService.productSizeChange(request), HttpStatus.OK);
    }

    @Operation(summary = "Used to increase a wearer inventory")
    @PatchMapping(path = "/increase")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<IncreaseWearerInventoryResponseDTO> increaseWearerInventory(@RequestBody IncreaseWearerInventoryRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        // Unlike the other PATCH handlers, this one returns the service's
        // IncreaseWearerInventoryResponseDTO rather than a plain GatewayResponseDTO.
        return new ResponseEntity<>(wearerInventoryService.increaseWearerInventory(request), HttpStatus.OK);
    }

    @Operation(summary = "Used to decrease a wearer inventory")
    @PatchMapping(path = "/decrease")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> decreaseWearerInventory(@RequestBody DecreaseWearerInventoryRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(wearerInventoryService.decreaseWearerInventory(request), HttpStatus.OK);
    }

    @Operation(summary = "Used to change the end dates of wearer inventories")
    @PatchMapping(path = "/endDate")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> changeEndDate(@RequestBody WearerInventoryEndDateRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        // Maps /endDate to the service method wearerInventoryEndDateChange, so the handler and
        // service names differ when tracing calls.
        return new ResponseEntity<>(wearerInventoryService.wearerInventoryEndDateChange(request), HttpStatus.OK);
    }

    @Operation(summary = "Used to reactivate a wearer inventory")
    @PatchMapping(path = "/reactivate")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> reactivateWearerInventory(@RequestBody ReactivateWearerInventoryDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(wearerInventoryService.reactivateWearerInventory(request), HttpStatus.OK);
    }

    @Operation(summary = "Used to change the modifications of a wearer inventory")
    @PatchMapping(path = "/modifications")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> changeModifications(@RequestBody WearerInventoryModificationRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        // Maps /modifications to the service method wearerInventoryModificationChange, whose name
        // differs from this handler's.
        return new ResponseEntity<>(wearerInventoryService.wearerInventoryModificationChange(request), HttpStatus.OK);
    }
}
