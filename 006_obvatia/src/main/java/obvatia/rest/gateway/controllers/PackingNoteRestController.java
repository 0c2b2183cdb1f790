package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.CancelPackingNoteRequestDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.PackingNoteDTO;
import obvatia.rest.gateway.dtos.PackingNoteInfoRequestDTO;
import obvatia.rest.gateway.dtos.PackingNoteLineDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.service.PackingNoteLineService;
import obvatia.rest.gateway.service.PackingNoteService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The Class PackingNoteRestController.
 */
@RestController
@AbsTransactional
@RequestMapping("/gateway/packingNotes")
public class PackingNoteRestController implements GenericController {

    /**
     * Notes and their lines are served by separate services; both are injected by field, so this
     * controller cannot be built without the Spring context.
     */
    @Autowired
    private PackingNoteService packingNoteService;

    @Autowired
    private PackingNoteLineService packingNoteLineService;

    /**
     * Gets the packing notes.
     *
     * @param sinceTimestamp    the since timestamp
     * @param cursor            the cursor
     * @param limit             the limit
     * @param customerNumber    the customer number
     * @param departmentNumber  the department number
     * @param deliveryDate      the delivery date
     * @param status            the status
     * @return the packing notes
     * @throws ServerArchipelException the server archipel exception
     */
    @Operation(summary = "Retrieve all packing notes")
    @GetMapping
    public ResponseEntity<PaginableList<PackingNoteDTO>> getPackingNotes(@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                         @Parameter(name = "cursor", description = "Last cursor value returned Ex: cursor=2534") @RequestParam(defaultValue = "0") long cursor,
                                                                         @Parameter(name = "limit", description = "Number of returned records per page, Ex: limit=100. When missing, the default value is 500") @RequestParam(defaultValue = "500") int limit,
                                                                         @Parameter(name = "customerNumber", description = "Customer number to filter the packing notes") @RequestParam(required = true) Long customerNumber,
                                                                         @Parameter(name = "departmentNumber", description = "Department number to filter the packing notes") @RequestParam(required = false) Long departmentNumber,
                                                                         @Parameter(name = "deliveryDate", description = "Delivery date to filter the packing notes") @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate deliveryDate,
                                                                         @Parameter(name = "status", description = "Status to filter the packing notes") @RequestParam(required = false) String status)
            throws ServerArchipelException {

        // The filters are copied into a request DTO; optional ones stay null when absent, and the
        // service must treat null as "no filter". Only customerNumber is required.
        PackingNoteInfoRequestDTO request = new PackingNoteInfoRequestDTO();
        request.setCustomerNumber(customerNumber);
        request.setDepartmentNumber(departmentNumber);
        request.setDeliveryDate(deliveryDate == null ? null : Date.valueOf(deliveryDate));
        request.setStatus(status);

        // Same paging contract as the other gateway lists: epoch default timestamp, cursor 0 for
        // the first page, limit 500 by default, and the timestamp is read in the JVM's default
        // time zone.
        return new ResponseEntity<>(packingNoteService.getPackingNotes(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit),
                request), HttpStatus.OK);
    }

    /**
     * Adds the packing note.
     *
     * @param request the request
     * @return the response entity
     * @throws ServerArchipelException  the server archipel exception
     * @throws RestWebServicesException the rest web services exception
     */
    @Operation(summary = "Add new packingNote")
    @PostMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addPackingNote(@RequestBody PackingNoteDTO request) throws ServerArchipelException, RestWebServicesException {
        // Answers 201 Created for any normal return from the service, whatever the body reports.
        return new ResponseEntity<>(packingNoteService.addPackingNote(request), HttpStatus.CREATED);
    }

    /**
     * Cancel packing note request.
     *
     * @param request the request
     * @return the response entity
     * @throws ServerArchipelException  the server archipel exception
     * @throws RestWebServicesException the rest web services exception
     */
    @Operation(summary = "Cancel a packing note")
    @PatchMapping(value = "/cancel")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> cancelPackingNoteRequest(@RequestBody CancelPackingNoteRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        // Cancellation is a PATCH on /cancel with the note identified inside the body, not in the
        // path.
        return new ResponseEntity<>(packingNoteService.cancelPackingNoteRequest(request), HttpStatus.OK);
    }

    /**
     * Gets the packing note by note number.
     *
     * @param noteNumber the note number
     * @return the packing note by note number
     * @throws ServerArchipelException  the server archipel exception
     * @throws RestWebServicesException the rest web services exception
     */
    @Operation(summary = "Retrieve a single packing note by note number")
    @GetMapping(path = "/{noteNumber}")
    public ResponseEntity<PackingNoteDTO> getPackingNoteByNoteNumber(@PathVariable("noteNumber") Long noteNumber) throws ServerArchipelException, RestWebServicesException {

        // Reuses the list request DTO with only the note number set, so every other filter is null
        // for this lookup.
        PackingNoteInfoRequestDTO request = new PackingNoteInfoRequestDTO();
        request.setNoteNumber(noteNumber);

        PackingNoteDTO packingNoteDTO = packingNoteService.getPackingNoteByNoteNumber(request);
        // A null from the service is the not-found signal and becomes a 404 with an empty body;
        // every other result is returned with 200.
        if (packingNoteDTO == null) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        } else {
            return new ResponseEntity<>(packingNoteDTO, HttpStatus.OK);
        }
    }

    /**
     * Update packing note.
     *
     * @param noteNumber the note number
     * @param request    the request
     * @return the response entity
     * @throws ServerArchipelException  the server archipel exception
     * @throws RestWebServicesException the rest web services exception
     */
    @Operation(summary = "Handle the PATCH request to update a PackingNote")
    @PatchMapping(path = "/{noteNumber}")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> updatePackingNote(@PathVariable long noteNumber, @RequestBody PackingNoteDTO request) throws ServerArchipelException, RestWebServicesException {
        // The path number identifies the note; any note number inside the body is handled by the
        // service, and this controller does not check that the two agree.
        return new ResponseEntity<>(packingNoteService.updatePackingNote(noteNumber, request), HttpStatus.OK);
    }

    /**
     * Gets the packing note lines.
     *
     * @param sinceTimestamp the since timestamp
     * @param cursor         the cursor
     * @param limit          the limit
     * @param noteNumber     the note number
     * @param productCode    the product code
     * @return the packing note lines
     * @throws ServerArchipelException the server archipel exception
     */
    @Operation(summary = "Retrieve all packingNoteLines")
    @GetMapping(path = "/packingNoteLines")
    public ResponseEntity<PaginableList<PackingNoteLineDTO>> getPackingNoteLines(@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                                 @Parameter(name = "cursor", description = "Last cursor value returned Ex: cursor=2534") @RequestParam(defaultValue = "0") long cursor,
                                                                                 @Parameter(name = "limit", description = "Number of returned records per page, Ex: limit=100. When missing, the default value is 500") @RequestParam(defaultValue = "500") int limit,
                                                                                 @Parameter(name = "noteNumber", description = "Packingnote note number to filter the packingNoteLines") @RequestParam(required = true) Long noteNumber,
                                                                                 @Parameter(name = "productCode", description = "Productcode to filter the packingNoteLines") @RequestParam(required = false) Long productCode)
            throws ServerArchipelException {
        // Lines are paged the same way as notes; noteNumber is required and productCode is
        // optional, null meaning no product filter.
        return new ResponseEntity<>(packingNoteLineService.getPackingNoteLines(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit),
                noteNumber, productCode), HttpStatus.OK);
    }

    /**
     * Adds the packing note line.
     *
     * @param request    the request
     * @param noteNumber the note number
     * @return the response entity
     * @throws ServerArchipelException  the server archipel exception
     * @throws RestWebServicesException the rest web services exception
     */
    @Operation(summary = "Add new packingNoteLine")
    @PostMapping(path = "/packingNoteLines/{noteNumber}")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addPackingNoteLine(@RequestBody PackingNoteLineDTO request,
                                                                 @Parameter(name = "noteNumber", description = "Unique packingnote identifier")
                                                                 @PathVariable Long noteNumber) throws ServerArchipelException, RestWebServicesException {
        // The owning note comes from the path, so the line body does not need its own note number
        // to be attached.
        return new ResponseEntity<>(packingNoteLineService.addPackingNoteLine(request, noteNumber), HttpStatus.CREATED);
    }

    /**
     * Update packing note line.
     *
     * @param noteNumber the note number
     * @param request    the request
     * @return the response entity
     * @throws ServerArchipelException  the server archipel exception
     * @throws RestWebServicesException the rest web services exception
     */
    @Operation(summary = "Handle the PATCH request to update a PackingNoteLine")
    @PatchMapping(path = "/packingNoteLines/{noteNumber}")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> updatePackingNoteLine(@PathVariable long noteNumber, @RequestBody PackingNoteLineDTO request) throws ServerArchipelException, RestWebServicesException {
        // The line update is keyed by note number from the path; which line within the note is
        // changed is taken from the body by the service.
        return new ResponseEntity<>(packingNoteLineService.updatePackingNoteLine(noteNumber, request), HttpStatus.OK);
    }
}
