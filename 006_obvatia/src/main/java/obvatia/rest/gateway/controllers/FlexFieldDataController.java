/*
 * Serves the flex field values of one entity of a dialog over HTTP under /gateway/flexFieldData,
 * and every handler passes its input straight to FlexFieldDataRestService. The GET takes
 * dialogCode and entityCode from the query string and returns the service's list as it is, with no
 * paging. POST, PATCH and DELETE take a JSON body and wrap the service's GatewayResponseDTO in a
 * ResponseEntity. The controller keeps no state besides the injected service, and no handler
 * catches the exceptions that the service throws.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.DeleteFlexFieldDataDTO;
import obvatia.rest.gateway.dtos.FlexFieldDataDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.service.FlexFieldDataRestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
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
 * The values of the flex fields of a dialog's entity (customer, wearer, ...) for the API gateway.
 * Reads run under the class-level AbsTransactional; writes repeat it with doCommit = true.
 */
@RestController
@AbsTransactional
@RequestMapping("/gateway/flexFieldData")
public class FlexFieldDataController implements GenericController {

    /**
     * Spring injects this field after construction, and it is the only collaborator: every handler
     * calls exactly one method on it.
     */
    @Autowired
    private FlexFieldDataRestService flexFieldDataRestService;

    @Operation(summary = "Used to retrieve the flex field data of an entity of a dialog")
    @GetMapping
    public ResponseEntity<List<FlexFieldDataDTO>> getFlexFieldData(@Parameter(name = "dialogCode", description = "dialogCode is mandatory") @RequestParam String dialogCode,
                                                                   @Parameter(name = "entityCode", description = "entityCode is mandatory") @RequestParam String entityCode)
            throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(flexFieldDataRestService.getFlexFieldDataList(dialogCode, entityCode), HttpStatus.OK);
    }

    /**
     * Of the three writes in this controller, only this one answers 201 CREATED; modify and remove
     * answer 200 OK with the service's GatewayResponseDTO as the body.
     */
    @Operation(summary = "Used to add flex field data")
    @PostMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addFlexFieldData(@RequestBody FlexFieldDataDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(flexFieldDataRestService.addFlexFieldData(request), HttpStatus.CREATED);
    }

    @Operation(summary = "Used to modify flex field data")
    @PatchMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> modifyFlexFieldData(@RequestBody FlexFieldDataDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(flexFieldDataRestService.modifyFlexFieldData(request), HttpStatus.OK);
    }

    /**
     * The DELETE names its target in a JSON body of type DeleteFlexFieldDataDTO, not in the query
     * string, so a client has to send a body with this method.
     */
    @Operation(summary = "Used to delete flex field data")
    @DeleteMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> removeFlexFieldData(@RequestBody DeleteFlexFieldDataDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(flexFieldDataRestService.removeFlexFieldData(request), HttpStatus.OK);
    }
}
