/*
 * Exposes the mobile exchange-cart-assistant endpoints under /mobile/eca. Each POST handler takes
 * a JSON request body and returns the EcaService result as the response body. The controller holds
 * no state of its own. Login, container scans and count processing each pass straight to the
 * service, which reports failures as an error code inside the returned DTO rather than by
 * throwing.
 */
package obvatia.rest.mobile.controllers;

import obvatia.dto.eca.request.ECALoginRequestDTO;
import obvatia.dto.eca.request.ECAProcessCountsRequestDTO;
import obvatia.dto.eca.request.ECAScanContainerRequestDTO;
import obvatia.dto.eca.response.ECALoginResponseDTO;
import obvatia.dto.eca.response.ECAProcessCountsResponseDTO;
import obvatia.dto.eca.response.ECAScanContainerResponseDTO;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.logging.ExcludeFromRestDBLogging;
import obvatia.rest.mobile.service.EcaService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@SuppressWarnings("unused")
@RestController
@RequestMapping("/mobile/eca")
@Tag(name = "ExchangeCartAssistant")
public class ExchangeCartAssistantController implements GenericController {

    /**
     * Supplied through the constructor, so Spring injects it when it builds the controller.
     */
    private final EcaService ecaService;

    public ExchangeCartAssistantController(EcaService ecaService) {
        this.ecaService = ecaService;
    }


    /**
     * Left out of REST database logging; none of the three POST endpoints carries this marker.
     */
    @ExcludeFromRestDBLogging
    @Operation(summary = "Used to check server connection")
    @GetMapping(path = "/v1/testConnection")
    public String testConnection() {
        // Constant reply with no service call, so a reply only shows that the server is reachable.
        return "OK";
    }

    @Operation(summary = "Login")
    @PostMapping(path = "/v1/login")
    public ECALoginResponseDTO login(@RequestBody ECALoginRequestDTO request) {
        return ecaService.login(request);
    }

    @Operation(summary = "Scan Container")
    @PostMapping(path = "/v1/scanContainer")
    public ECAScanContainerResponseDTO scanContainer(@RequestBody ECAScanContainerRequestDTO request) {
        return ecaService.scanContainer(request);
    }

    @Operation(summary = "Process Counts")
    @PostMapping(path = "/v1/processCounts")
    public ECAProcessCountsResponseDTO processCounts(@RequestBody ECAProcessCountsRequestDTO request) {
        return ecaService.processCounts(request);
    }

}
