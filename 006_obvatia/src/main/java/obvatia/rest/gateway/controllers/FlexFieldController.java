package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.dtos.ABSRestReponseEntity;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.AddFlexFieldDTO;
import obvatia.rest.gateway.dtos.AddFlexFieldPredefinedValueDTO;
import obvatia.rest.gateway.dtos.FlexFieldDTO;
import obvatia.rest.gateway.dtos.FlexFieldTemplateDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.ModifyFlexFieldDTO;
import obvatia.rest.gateway.dtos.ModifyFlexFieldPredefinedValueDTO;
import obvatia.rest.gateway.dtos.ModifyFlexFieldTemplateDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.rest.gateway.service.FlexFieldRestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.sql.SQLException;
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
 * The Class FlexFieldController.
 */
@RestController
@AbsTransactional
@RequestMapping("/gateway/flexFieldTemplates")
public class FlexFieldController implements GenericController {

    /**
     * Each handler runs under the class-level AbsTransactional; only methods that repeat it with
     * doCommit = true are meant to write, so a new write endpoint needs that annotation too.
     */
    @Autowired
    private FlexFieldRestService flexFieldService;

    /**
     * Gets the flex field templates.
     *
     * @param sinceTimestamp the since timestamp
     * @param cursor         the cursor
     * @param limit          the limit
     * @param dialogCode     the dialog code
     * @param activeOnly     the active only
     * @return the flex field templates
     * @throws ServerArchipelException the server archipel exception
     */
    @Operation(summary = "Used to retrieve a paginable list of flex field templates",
            description = "The load methods return a PaginableList that includes the record list, Id, and Timestamp of the last entry. The last cursor > 0 indicates that there is still data to be loaded. To receive the next batch of data, send the last timestamp and cursor to subsequent calls (e.g., /flexFieldTemplates?limit=10&fields=mainInfo&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
    @GetMapping
    public ResponseEntity<PaginableList<FlexFieldTemplateDTO>> getFlexFieldTemplates(@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                                     @Parameter(name = "cursor", description = "Last cursor value returned Ex: cursor=2534") @RequestParam(defaultValue = "0") long cursor,
                                                                                     @Parameter(name = "limit", description = "Number of returned records per page, Ex: limit=100. When missing, the defalut value is 500") @RequestParam(defaultValue = "500") int limit,
                                                                                     @Parameter(name = "dialogCode") @RequestParam String dialogCode,
                                                                                     @Parameter(name = "activeOnly") @RequestParam(required = false, defaultValue = "false") Boolean activeOnly)
            throws ServerArchipelException {
        // The since timestamp defaults to 1970-01-01T01:00, so a first call with no timestamp and
        // cursor 0 starts from the earliest records. Timestamp.valueOf reads the LocalDateTime in
        // the JVM's default time zone, so the same query string can select a different instant on
        // a server in another zone.
        return new ResponseEntity<>(flexFieldService.getFlexFieldTemplates(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit),
                dialogCode, activeOnly), HttpStatus.OK);
    }

    /**
     * Gets the flex field template.
     *
     * @param dialogCode         the dialog code
     * @param flexFieldGroupCode the flex field group code
     * @return the flex field template
     * @throws ServerArchipelException the server archipel exception
     */
    @Operation(summary = "Used to retrieve a flex field template by dialog code and flex field group code")
    @GetMapping(path = "/flexFieldTemplate")
    public ResponseEntity<FlexFieldTemplateDTO> getFlexFieldTemplate(@RequestParam String dialogCode,
                                                                     @RequestParam String flexFieldGroupCode)
            throws ServerArchipelException {
        // Both codes are required request parameters, so Spring rejects a call missing either
        // before this line runs; the lookup result is returned with 200 as it comes back from the
        // service.
        return new ResponseEntity<>(flexFieldService.getFlexFieldTemplate(dialogCode, flexFieldGroupCode), HttpStatus.OK);
    }

    /**
     * Adds the flex field template.
     *
     * @param request the request
     * @return the response entity
     * @throws RestWebServicesException the rest web services exception
     * @throws ServerArchipelException  the server archipel exception
     */
    @Operation(summary = "Used to add a flex field template")
    @PostMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addFlexFieldTemplate(@RequestBody FlexFieldTemplateDTO request) throws RestWebServicesException, ServerArchipelException {
        // Answers 201 Created whenever the service returns without throwing; validation failures
        // surface as the declared exceptions rather than a status chosen here.
        return new ResponseEntity<>(flexFieldService.addFlexFieldTemplate(request), HttpStatus.CREATED);
    }

    /**
     * Modify flex field template.
     *
     * @param request the request
     * @return the response entity
     * @throws RestWebServicesException the rest web services exception
     * @throws ServerArchipelException  the server archipel exception
     * @throws SQLException             the SQL exception
     */
    @Operation(summary = "Used to modify a flex field template")
    @PatchMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> modifyFlexFieldTemplate(@RequestBody ModifyFlexFieldTemplateDTO request)
            throws RestWebServicesException, ServerArchipelException, SQLException {
        // PATCH passes the whole modify DTO to the service; which fields count as absent or
        // cleared is decided there, not in this controller.
        return new ResponseEntity<>(flexFieldService.modifyFlexFieldTemplate(request), HttpStatus.OK);
    }

    /**
     * Removes the flex field template.
     *
     * @param dialogCode         the dialog code
     * @param flexFieldGroupCode the flex field group code
     * @return the response entity
     * @throws RestPreconditionFailedException the rest precondition failed exception
     * @throws ServerArchipelException         the server archipel exception
     */
    @Operation(summary = "Used to delete a flex field template")
    @DeleteMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> removeFlexFieldTemplate(@Parameter(name = "dialogCode", description = "dialogCode is mandatory") @RequestParam String dialogCode,
                                                                      @Parameter(name = "flexFieldGroupCode", description = "flexFieldGroupCode is mandatory") @RequestParam String flexFieldGroupCode)
            throws RestPreconditionFailedException, ServerArchipelException {
        // Deletion is keyed only by dialog code and group code; the service may refuse it with
        // RestPreconditionFailedException, which the caller sees instead of the 200 built here.
        return new ResponseEntity<>(flexFieldService.removeFlexFieldTemplate(dialogCode, flexFieldGroupCode), HttpStatus.OK);
    }

    /**
     * Gets the flex field.
     *
     * @param dialogCode         the dialog code
     * @param flexFieldGroupCode the flex field group code
     * @param flexFieldCode      the flex field code
     * @return the flex field
     * @throws ServerArchipelException the server archipel exception
     */
    @Operation(summary = "Used to retrieve a flex field")
    @GetMapping(path = "/flexField")
    public ResponseEntity<FlexFieldDTO> getFlexField(@RequestParam String dialogCode,
                                                     @RequestParam String flexFieldGroupCode,
                                                     @RequestParam String flexFieldCode)
            throws ServerArchipelException {
        // A flex field is addressed by three codes, dialog, group and field, all required request
        // parameters.
        return new ResponseEntity<>(flexFieldService.getFlexField(dialogCode, flexFieldGroupCode, flexFieldCode), HttpStatus.OK);
    }

    /**
     * Adds the flex field.
     *
     * @param request the request
     * @return the response entity
     * @throws RestWebServicesException the rest web services exception
     * @throws ServerArchipelException  the server archipel exception
     * @throws SQLException             the SQL exception
     */
    @Operation(summary = "Used to add a flex field")
    @PostMapping(path = "/flexField")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<ABSRestReponseEntity> addFlexField(@RequestBody AddFlexFieldDTO request)
            throws RestWebServicesException, ServerArchipelException, SQLException {
        // Unlike the other write endpoints in this class, this one returns ABSRestReponseEntity
        // rather than GatewayResponseDTO, so clients must parse a different body shape for a
        // created field.
        return new ResponseEntity<>(flexFieldService.addFlexField(request), HttpStatus.CREATED);
    }

    /**
     * Modify flex field.
     *
     * @param request the request
     * @return the response entity
     * @throws RestWebServicesException the rest web services exception
     * @throws ServerArchipelException  the server archipel exception
     * @throws SQLException             the SQL exception
     */
    @Operation(summary = "Used to modify a flex field")
    @PatchMapping(path = "/flexField")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> modifyFlexField(@RequestBody ModifyFlexFieldDTO request)
            throws RestWebServicesException, ServerArchipelException, SQLException {
        // Answers 200 on success; the SQLException in the throws clause reaches the caller
        // unwrapped from the service.
        return new ResponseEntity<>(flexFieldService.modifyFlexField(request), HttpStatus.OK);
    }

    /**
     * Removes the flex field.
     *
     * @param dialogCode         the dialog code
     * @param flexFieldGroupCode the flex field group code
     * @param flexFieldCode      the flex field code
     * @return the response entity
     * @throws RestPreconditionFailedException the rest precondition failed exception
     * @throws ServerArchipelException         the server archipel exception
     */
    @DeleteMapping(path = "/flexField")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> removeFlexField(@Parameter(name = "dialogCode", description = "dialogCode is mandatory") @RequestParam String dialogCode,
                                                              @Parameter(name = "flexFieldGroupCode", description = "flexFieldGroupCode is mandatory") @RequestParam String flexFieldGroupCode,
                                                              @Parameter(name = "flexFieldCode", description = "flexFieldCode is mandatory") @RequestParam String flexFieldCode)
            throws RestPreconditionFailedException, ServerArchipelException {
        // Removal needs all three codes; no Operation annotation is set here, so the generated API
        // docs carry no summary for this endpoint.
        return new ResponseEntity<>(flexFieldService.removeFlexField(dialogCode, flexFieldGroupCode, flexFieldCode), HttpStatus.OK);
    }

    /**
     * Adds the flex field predefined value.
     *
     * @param request the request
     * @return the response entity
     * @throws RestPreconditionFailedException the rest precondition failed exception
     * @throws ServerArchipelException         the server archipel exception
     */
    @Operation(summary = "Used to add a flex field value")
    @PostMapping(path = "/flexField/predefValue")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addFlexFieldPredefinedValue(@RequestBody AddFlexFieldPredefinedValueDTO request)
            throws RestPreconditionFailedException, ServerArchipelException {
        // Predefined values hang under a specific flex field, so the request DTO must identify
        // dialog, group and field for the service to attach the value.
        return new ResponseEntity<>(flexFieldService.addFlexFieldPredefinedValue(request), HttpStatus.CREATED);
    }

    /**
     * Modify flex field predefined value.
     *
     * @param request the request
     * @return the response entity
     * @throws RestPreconditionFailedException the rest precondition failed exception
     * @throws ServerArchipelException         the server archipel exception
     */
    @Operation(summary = "Used to modify a flex field value")
    @PatchMapping(path = "/flexField/predefValue")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> modifyFlexFieldPredefinedValue(@RequestBody ModifyFlexFieldPredefinedValueDTO request)
            throws RestPreconditionFailedException, ServerArchipelException {
        // Changes an existing predefined value; a missing target is reported by the service
        // through RestPreconditionFailedException.
        return new ResponseEntity<>(flexFieldService.modifyFlexFieldPredefinedValue(request), HttpStatus.OK);
    }

    /**
     * Removes the flex field predefined value.
     *
     * @param dialogCode         the dialog code
     * @param flexFieldGroupCode the flex field group code
     * @param flexFieldCode      the flex field code
     * @param predefinedValue    the predefined value
     * @return the response entity
     * @throws RestPreconditionFailedException the rest precondition failed exception
     * @throws ServerArchipelException         the server archipel exception
     */
    @Operation(summary = "Used to delete a flex field value")
    @DeleteMapping(path = "/flexField/predefValue")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> removeFlexFieldPredefinedValue(@Parameter(name = "dialogCode", description = "dialogCode is mandatory") @RequestParam String dialogCode,
                                                                             @Parameter(name = "flexFieldGroupCode", description = "flexFieldGroupCode is mandatory") @RequestParam String flexFieldGroupCode,
                                                                             @Parameter(name = "flexFieldCode", description = "flexFieldCode is mandatory") @RequestParam String flexFieldCode,
                                                                             @Parameter(name = "predefinedValue", description = "predefinedValue is mandatory") @RequestParam String predefinedValue)
            throws RestPreconditionFailedException, ServerArchipelException {
        // The value itself is part of the key for deletion, together with the three codes, so it
        // must match the stored value exactly as sent in the query string.
        return new ResponseEntity<>(flexFieldService.removeFlexFieldPredefinedValue(dialogCode, flexFieldGroupCode, flexFieldCode, predefinedValue),
                HttpStatus.OK);
    }
}
