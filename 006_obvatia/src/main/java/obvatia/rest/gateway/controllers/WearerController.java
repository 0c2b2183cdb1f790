/*
 * Serves wearers and their employments over HTTP under /gateway/wearers, and every handler makes
 * exactly one call on WearerService. The two paged GETs require customerNumber, and wearerNumber
 * is an optional filter. Each GET copies both into a request DTO and passes it after a
 * PaginationRequestParamDTO built from sinceTimestamp, cursor and limit. The writes take JSON
 * bodies. Changes of state (quit, reactivate, end date, move) are PATCH calls on their own
 * sub-paths, and additions, including work orders, answer 201. The controller keeps no state
 * besides the injected service.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.ChangeWearerEndDateDTO;
import obvatia.rest.gateway.dtos.DeleteWearerEmploymentRequestDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.GenerateWearerWOrkOrderDTO;
import obvatia.rest.gateway.dtos.ModifyWearerRequestDTO;
import obvatia.rest.gateway.dtos.MoveWearerEmploymentRequestDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.QuitWearerRequestDTO;
import obvatia.rest.gateway.dtos.ReactivateWearerDTO;
import obvatia.rest.gateway.dtos.WearerDTO;
import obvatia.rest.gateway.dtos.WearerEmploymentDTO;
import obvatia.rest.gateway.dtos.WearerEmploymentInfoRequestDTO;
import obvatia.rest.gateway.dtos.WearerInfoRequestDTO;
import obvatia.rest.gateway.service.WearerService;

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
 * Wearers and their employments for the API gateway. Reads run under the class-level
 * AbsTransactional; writes repeat it with doCommit = true.
 */
@RestController
@AbsTransactional
@RequestMapping("/gateway/wearers")
public class WearerController implements GenericController {

    /**
     * Spring injects this service, and every handler delegates to it.
     */
    @Autowired
    private WearerService wearerService;

    /**
     * customerNumber is a required primitive long, so Spring rejects a call without it.
     * wearerNumber is a Long, and a missing value is stored in the request as null, which leaves
     * the service to decide what an absent wearer means. For example,
     * ?customerNumber=7&wearerNumber=12&limit=50 gives customer 7, wearer 12, cursor 0 and limit
     * 50.
     */
    @Operation(summary = "Used to retrieve a paginable list of the wearers of a customer")
    @GetMapping
    public ResponseEntity<PaginableList<WearerDTO>> getWearers(@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                               @Parameter(name = "cursor", description = "Last cursor value returned Ex: cursor=2534") @RequestParam(defaultValue = "0") long cursor,
                                                               @Parameter(name = "limit", description = "Number of returned records per page, Ex: limit=100. When missing, the default value is 500") @RequestParam(defaultValue = "500") int limit,
                                                               @Parameter(name = "customerNumber", description = "customerNumber is mandatory") @RequestParam long customerNumber,
                                                               @RequestParam(required = false) Long wearerNumber) throws ServerArchipelException {
        WearerInfoRequestDTO request = new WearerInfoRequestDTO();
        request.setCustomerNumber(customerNumber);
        request.setWearerNumber(wearerNumber);
        // The paging object comes first and the filter DTO second, the reverse of the order used
        // by the product list per customer service. Timestamp.valueOf reads sinceTimestamp in the
        // JVM default time zone.
        return new ResponseEntity<>(wearerService.getWearers(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit), request), HttpStatus.OK);
    }

    /**
     * WearerDTO serves both as the body of this POST and as the element type of the GET list. The
     * response status is 201.
     */
    @Operation(summary = "Used to add a wearer with its employments")
    @PostMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addWearer(@RequestBody WearerDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(wearerService.addWearer(request), HttpStatus.CREATED);
    }

    /**
     * A plain PATCH on the base path changes the wearer fields. Quit, reactivate and end-date
     * changes each have their own sub-path and request type.
     */
    @Operation(summary = "Used to modify a wearer")
    @PatchMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> modifyWearer(@RequestBody ModifyWearerRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(wearerService.modifyWearer(request), HttpStatus.OK);
    }

    /**
     * Quitting, reactivating and changing the end date all answer 200. Each one is a PATCH whose
     * target and dates come only from its JSON body.
     */
    @Operation(summary = "Used to let a wearer quit")
    @PatchMapping(path = "/quit")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> quitWearer(@RequestBody QuitWearerRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(wearerService.quitWearer(request), HttpStatus.OK);
    }

    @Operation(summary = "Used to reactivate a wearer")
    @PatchMapping(path = "/reactivate")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> reactivateWearer(@RequestBody ReactivateWearerDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(wearerService.reactivateWearer(request), HttpStatus.OK);
    }

    @Operation(summary = "Used to change the end date of a wearer")
    @PatchMapping(path = "/endDate")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> changeWearerEndDate(@RequestBody ChangeWearerEndDateDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(wearerService.changeWearerEndDate(request), HttpStatus.OK);
    }

    /**
     * Creates a work order for a wearer, so it answers 201 even though it sits under the wearers
     * path rather than a work order resource.
     */
    @Operation(summary = "Used to generate a work order for a wearer")
    @PostMapping(path = "/workOrders")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> generateWorkOrder(@RequestBody GenerateWearerWOrkOrderDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(wearerService.generateWorkOrderForWearer(request), HttpStatus.CREATED);
    }

    /**
     * The filter rules match getWearers: customerNumber is required and wearerNumber is optional,
     * with a missing value passed as null inside a WearerEmploymentInfoRequestDTO.
     */
    @Operation(summary = "Used to retrieve a paginable list of the wearer employments of a customer")
    @GetMapping(path = "/wearerEmployments")
    public ResponseEntity<PaginableList<WearerEmploymentDTO>> getWearerEmployments(@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                                   @RequestParam(defaultValue = "0") long cursor, @RequestParam(defaultValue = "500") int limit,
                                                                                   @Parameter(name = "customerNumber", description = "customerNumber is mandatory") @RequestParam long customerNumber,
                                                                                   @RequestParam(required = false) Long wearerNumber) throws ServerArchipelException {
        WearerEmploymentInfoRequestDTO request = new WearerEmploymentInfoRequestDTO();
        request.setCustomerNumber(customerNumber);
        request.setWearerNumber(wearerNumber);
        return new ResponseEntity<>(wearerService.getWearerEmployments(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit), request), HttpStatus.OK);
    }

    /**
     * POST and PATCH share the path and the WearerEmploymentDTO body. POST adds an employment and
     * answers 201, while PATCH changes one and answers 200.
     */
    @Operation(summary = "Used to add a wearer employment")
    @PostMapping(path = "/wearerEmployments")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addWearerEmployment(@RequestBody WearerEmploymentDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(wearerService.addWearerEmployment(request), HttpStatus.CREATED);
    }

    @Operation(summary = "Used to modify a wearer employment")
    @PatchMapping(path = "/wearerEmployments")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> modifyWearerEmployment(@RequestBody WearerEmploymentDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(wearerService.modifyWearerEmployment(request), HttpStatus.OK);
    }

    /**
     * The employment to delete is named in a DeleteWearerEmploymentRequestDTO body, which a DELETE
     * client has to send.
     */
    @Operation(summary = "Used to delete a wearer employment")
    @DeleteMapping(path = "/wearerEmployments")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> deleteWearerEmployment(@RequestBody DeleteWearerEmploymentRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(wearerService.deleteWearerEmployment(request), HttpStatus.OK);
    }

    /**
     * The PATCH on /wearerEmployments/move does not clash with the PATCH on /wearerEmployments,
     * because the paths differ by a segment. The source and target of the move come only from the
     * body.
     */
    @Operation(summary = "Used to move a wearer employment to another wearer")
    @PatchMapping(path = "/wearerEmployments/move")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> moveWearerEmployment(@RequestBody MoveWearerEmploymentRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(wearerService.moveWearerEmployment(request), HttpStatus.OK);
    }
}
