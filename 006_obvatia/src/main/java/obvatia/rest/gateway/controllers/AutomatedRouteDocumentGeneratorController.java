/*
 * Exposes three POST endpoints that share one request body naming a route control. Each hands the
 * body to AutomatedRouteDocumentGeneratorService and returns the result with HTTP 200. Two
 * endpoints start a document run, either put-up documents or invoices, and the third reads back
 * the statuses of the route control's documents. Nothing is checked or converted here, so
 * validation and any error come from the service.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.gateway.dtos.RouteDocumentGeneratorGetStatusResponseDTO;
import obvatia.rest.gateway.dtos.RouteDocumentGeneratorRequestDTO;
import obvatia.rest.gateway.dtos.RouteDocumentGeneratorResponseDTO;
import obvatia.rest.gateway.service.AutomatedRouteDocumentGeneratorService;
import obvatia.rest.logging.RestLoggerForAutomatedGenerator;

import io.swagger.v3.oas.annotations.Operation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Starts the put-up documents and the invoices of a route control, named by plant code, route
 * number and driving date, and reads its document statuses.
 */
@RestController
@AbsTransactional
@RequestMapping("/gateway/routeDocumentGenerator")
public class AutomatedRouteDocumentGeneratorController implements GenericController {

    /**
     * Injected by Spring; every endpoint delegates to it.
     */
    @Autowired
    private AutomatedRouteDocumentGeneratorService automatedRouteDocumentGeneratorService;

    /**
     * An exception from the service leaves the method before a response is built, so HTTP 200 is
     * only sent for a call that completed.
     */
    @Operation(summary = "Start the put-up documents generation of a route control")
    @PostMapping(path = "/putUpDocs")
    @RestLoggerForAutomatedGenerator
    public ResponseEntity<RouteDocumentGeneratorResponseDTO> startPutUpDocs(@RequestBody RouteDocumentGeneratorRequestDTO request) throws Exception {
        return new ResponseEntity<>(automatedRouteDocumentGeneratorService.startPutUpDocsProcessService(request), HttpStatus.OK);
    }

    /**
     * Takes the same request type as startPutUpDocs; only the service method called differs.
     */
    @Operation(summary = "Start the invoice generation of a route control")
    @PostMapping(path = "/invoices")
    @RestLoggerForAutomatedGenerator
    public ResponseEntity<RouteDocumentGeneratorResponseDTO> startInvoices(@RequestBody RouteDocumentGeneratorRequestDTO request) throws Exception {
        return new ResponseEntity<>(automatedRouteDocumentGeneratorService.startInvoiceProcessService(request), HttpStatus.OK);
    }

    /**
     * Reading the status uses POST as well, because the route control is named in the request body
     * rather than in query parameters.
     */
    @Operation(summary = "Retrieve the document statuses of a route control")
    @PostMapping(path = "/status")
    @RestLoggerForAutomatedGenerator
    public ResponseEntity<RouteDocumentGeneratorGetStatusResponseDTO> getStatus(@RequestBody RouteDocumentGeneratorRequestDTO request) throws Exception {
        return new ResponseEntity<>(automatedRouteDocumentGeneratorService.getRouteControlStatusService(request), HttpStatus.OK);
    }
}
