/*
 * Maps the truck load assistant app's calls to TlaService: each POST takes its request DTO from
 * the JSON body and returns the service's answer as the JSON reply. One GET, testConnection,
 * answers on its own without the service. The controller keeps no state besides the service
 * reference. It does not check the order of calls either, such as login before scans or finish
 * after validation. Any such rules are left to TlaService and to the app. Every full path joins
 * the class mapping with the method path, e.g. /mobile/tla/v1/login.
 */
package obvatia.rest.mobile.controllers;

import obvatia.dto.rest.RestSessionLogOutDTO;
import obvatia.dto.tla.request.TLAFinishTruckLoadingRequestDTO;
import obvatia.dto.tla.request.TLAIdentifyRouteRequestDTO;
import obvatia.dto.tla.request.TLALoginRequestDTO;
import obvatia.dto.tla.request.TLAMarkReadyForTransferRequestDTO;
import obvatia.dto.tla.request.TLAMergeContainersRequestDTO;
import obvatia.dto.tla.request.TLAProcessScanRequestDTO;
import obvatia.dto.tla.request.TLARouteInfoRequestDTO;
import obvatia.dto.tla.request.TLAScanIDRequestDTO;
import obvatia.dto.tla.request.TLAStopDetailsRequestDTO;
import obvatia.dto.tla.request.TLATruckIdentificationRequestDTO;
import obvatia.dto.tla.request.TLATruckLoadingInfoRequestDTO;
import obvatia.dto.tla.request.TLAUnprocessIDCodeForTruckLoadingRequestDTO;
import obvatia.dto.tla.request.TLAValidateFinishTruckLoadingRequestDTO;
import obvatia.dto.tla.response.TLAFinishTruckLoadingResponseDTO;
import obvatia.dto.tla.response.TLAIdentifyRouteResponseDTO;
import obvatia.dto.tla.response.TLALoginResponseDTO;
import obvatia.dto.tla.response.TLAMarkReadyForTransferResponseDTO;
import obvatia.dto.tla.response.TLAMergeContainersResponseDTO;
import obvatia.dto.tla.response.TLAProcessScanResponseDTO;
import obvatia.dto.tla.response.TLARouteInfoResponseDTO;
import obvatia.dto.tla.response.TLAScanIDResponseDTO;
import obvatia.dto.tla.response.TLAStopDetailsResponseDTO;
import obvatia.dto.tla.response.TLATruckIdentificationResponseDTO;
import obvatia.dto.tla.response.TLATruckLoadingInfoResponseDTO;
import obvatia.dto.tla.response.TLAUnprocessIDCodeForTruckLoadingResponseDTO;
import obvatia.dto.tla.response.TLAValidateFinishTruckLoadingResponseDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.logging.ExcludeFromRestDBLogging;
import obvatia.rest.mobile.service.TlaService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST entry points for the truck load assistant mobile app under /mobile/tla; each call hands its
 * request straight to TlaService and returns whatever that gives back.
 */
@SuppressWarnings("unused")
@RestController
@RequestMapping("/mobile/tla")
@Tag(name = "TruckLoadAssistant")
public class TruckLoadAssistantController implements GenericController {

    /**
     * The only collaborator. It is final and set once through the constructor, so every request of
     * every user goes through the same TlaService bean.
     */
    private final TlaService tlaService;

    /**
     * Spring calls this single constructor with the TlaService bean, since the class has no other
     * constructor.
     */
    public TruckLoadAssistantController(TlaService tlaService) {
        this.tlaService = tlaService;
    }


    /**
     * This one endpoint carries ExcludeFromRestDBLogging, is a GET and takes no body. It never
     * touches TlaService, so its answer does not depend on login or loading state.
     */
    @ExcludeFromRestDBLogging
    @Operation(summary = "Used to check server connection")
    @GetMapping(path = "/v1/testConnection")
    public String testConnection() {
        // The fixed reply shows only that the web layer is reachable; it says nothing about the
        // database or the service behind it.
        return "OK";
    }

    @Operation(summary = "Login")
    @PostMapping(path = "/v1/login")
    public TLALoginResponseDTO login(@RequestBody TLALoginRequestDTO request) {
        // Spring binds the JSON body into the DTO and writes the returned DTO back as JSON. A null
        // from the service would give an empty body with status 200.
        return tlaService.login(request);
    }

    @Operation(summary = "Scan Identify Route")
    @PostMapping(path = "/v1/scanIdentifyRoute")
    public TLAIdentifyRouteResponseDTO scanIdentifyRoute(@RequestBody TLAIdentifyRouteRequestDTO request) {
        // Like every endpoint below, this passes the request on as is. Any validation or lookup of
        // the scanned code happens in TlaService.
        return tlaService.scanIdentifyRoute(request);
    }

    @Operation(summary = "Get Route Info")
    @PostMapping(path = "/v1/getRouteInfo")
    public TLARouteInfoResponseDTO getRouteInfo(@RequestBody TLARouteInfoRequestDTO request) {
        return tlaService.getRouteInfo(request);
    }

    @Operation(summary = "Get Truck Loading Info")
    @PostMapping(path = "/v1/getTruckLoadingInfo")
    public TLATruckLoadingInfoResponseDTO getTruckLoadingInfo(@RequestBody TLATruckLoadingInfoRequestDTO request) {
        // Uses POST although it only reads, because the request DTO travels in the body.
        return tlaService.getTruckLoadingInfo(request);
    }

    @Operation(summary = "Scan ID Code For Truck Loading")
    @PostMapping(path = "/v1/scanIDCodeForTruckLoading")
    public TLAScanIDResponseDTO scanIDCodeForTruckLoading(@RequestBody TLAScanIDRequestDTO request) {
        // The request and response DTOs here do not share the method's name (TLAScanID...), unlike
        // most pairs, so they must be looked up by type.
        return tlaService.scanIDCodeForTruckLoading(request);
    }

    @Operation(summary = "Process ID Code For Truck Loading")
    @PostMapping(path = "/v1/processIDCodeForTruckLoading")
    public TLAProcessScanResponseDTO processIDCodeForTruckLoading(@RequestBody TLAProcessScanRequestDTO request) {
        // Uses the TLAProcessScan DTO pair. Whether a code must pass scanIDCodeForTruckLoading
        // first is not checked here.
        return tlaService.processIDCodeForTruckLoading(request);
    }

    @Operation(summary = "Merge Containers")
    @PostMapping(path = "/v1/mergeContainers")
    public TLAMergeContainersResponseDTO mergeContainers(@RequestBody TLAMergeContainersRequestDTO request) {
        return tlaService.mergeContainers(request);
    }

    @Operation(summary = "Get Stop Details")
    @PostMapping(path = "/v1/getStopDetails")
    public TLAStopDetailsResponseDTO getStopDetails(@RequestBody TLAStopDetailsRequestDTO request) {
        return tlaService.getStopDetails(request);
    }

    @Operation(summary = "Finish Truck Loading")
    @PostMapping(path = "/v1/finishTruckLoading")
    public TLAFinishTruckLoadingResponseDTO finishTruckLoading(@RequestBody TLAFinishTruckLoadingRequestDTO request) {
        // Finishing does not call validateFinishTruckLoading; the two stay separate calls for the
        // app to make.
        return tlaService.finishTruckLoading(request);
    }

    @Operation(summary = "Scan Truck Identification Barcode")
    @PostMapping(path = "/v1/scanTruckIdentificationBarcode")
    public TLATruckIdentificationResponseDTO scanTruckIdentificationBarcode(@RequestBody TLATruckIdentificationRequestDTO request) {
        return tlaService.scanTruckIdentificationBarcode(request);
    }

    @Operation(summary = "Logout")
    @PostMapping(path = "/v1/logout")
    public RestSessionLogOutDTO logout(@RequestBody RestSessionLogOutDTO request) {
        // Logout uses RestSessionLogOutDTO both as request and as response, unlike the
        // TLA-specific pairs of the other endpoints.
        return tlaService.logout(request);
    }

    @Operation(summary = "Mark Ready For Transfer")
    @PostMapping(path = "/v1/markReadyForTransfer")
    public TLAMarkReadyForTransferResponseDTO markReadyForTransfer(@RequestBody TLAMarkReadyForTransferRequestDTO request) {
        return tlaService.markReadyForTransfer(request);
    }

    @Operation(summary = "Validate Finish Truck Loading")
    @PostMapping(path = "/v1/validateFinishTruckLoading")
    public TLAValidateFinishTruckLoadingResponseDTO validateFinishTruckLoading(@RequestBody TLAValidateFinishTruckLoadingRequestDTO request) {
        // Kept apart from finishTruckLoading, so the app can ask for validation without finishing.
        return tlaService.validateFinishTruckLoading(request);
    }

    @Operation(summary = "Unprocess ID Code For Truck Loading")
    @PostMapping(path = "/v1/unprocessIDCodeForTruckLoading")
    public TLAUnprocessIDCodeForTruckLoadingResponseDTO unprocessIDCodeForTruckLoading(@RequestBody TLAUnprocessIDCodeForTruckLoadingRequestDTO request) throws ServerArchipelException {
        // Only this method declares the checked ServerArchipelException; it passes up unchanged to
        // Spring's exception handling. The other methods can only let unchecked exceptions out.
        return tlaService.unprocessIDCodeForTruckLoading(request);
    }

}
