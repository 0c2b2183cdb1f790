/*
 * Exposes the route assistant's mobile operations as HTTP endpoints that pass their work to
 * RaService. Spring binds the JSON body to a request DTO and the session header to a String, and
 * both go unchanged to the RaService method of the same name, whose result becomes the response
 * body. Apart from testConnection, every endpoint is a POST that needs both the body and the
 * header. The controller holds no state beyond the injected service.
 */
package obvatia.rest.mobile.controllers;

import obvatia.dto.ra.ContactDataSyncRequest;
import obvatia.dto.ra.ContactDataSyncResponse;
import obvatia.dto.ra.DeliveryPointImagesSynchronizeRequest;
import obvatia.dto.ra.DeliveryPointImagesSynchronizeResponse;
import obvatia.dto.ra.LoadMCUAsExtraUnitResponse;
import obvatia.dto.ra.LoadMatCarryUnitAsExtraUnitRequest;
import obvatia.dto.ra.MobileDeviceDataDTO;
import obvatia.dto.ra.request.DownloadRequestDTO;
import obvatia.dto.ra.request.MarkRoutesAsExportedRequestDTO;
import obvatia.dto.ra.request.UploadRequestDTO;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.logging.ExcludeFromRestDBLogging;
import obvatia.rest.mobile.service.RaService;
import obvatia.spring.interceptor.SessionHeaderInterceptor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST entry points for the route assistant mobile app under /mobile/ra; each call hands its request and
 * the Abs-Mobile-Session header (the app's credentials) to RaService and returns whatever that gives back.
 */
@SuppressWarnings("unused")
@RestController
@RequestMapping("/mobile/ra")
@Tag(name = "RouteAssistant")
public class RouteAssistantController implements GenericController {

    private final RaService raService;

    public RouteAssistantController(RaService raService) {
        this.raService = raService;
    }


    /**
     * Marked with ExcludeFromRestDBLogging like its counterpart in the bulk packing controller,
     * and it takes no session header, so it answers OK even to a client without credentials.
     */
    @ExcludeFromRestDBLogging
    @Operation(summary = "Used to check server connection")
    @GetMapping(path = "/v1/testConnection")
    public String testConnection() {
        return "OK";
    }

    /**
     * The header name is taken from the SessionHeaderInterceptor constant, so it stays tied to
     * that constant; the header and body are both required by default, so a call missing either
     * fails with 400 before raService is reached.
     */
    @Operation(summary = "Download All Data")
    @PostMapping(path = "/v1/downloadAllData")
    public MobileDeviceDataDTO downloadAllData(@RequestBody DownloadRequestDTO request,
            @RequestHeader(SessionHeaderInterceptor.ABS_MOBILE_SESSION_HEADER) String absMobileSession) {
        return raService.downloadAllData(request, absMobileSession);
    }

    /**
     * This endpoint and markRoutesAsExportedToPDA return the service's String directly, which
     * Spring writes as raw body text rather than as JSON.
     */
    @Operation(summary = "Upload Route Data")
    @PostMapping(path = "/v1/uploadRouteData")
    public String uploadRouteData(@RequestBody UploadRequestDTO request,
            @RequestHeader(SessionHeaderInterceptor.ABS_MOBILE_SESSION_HEADER) String absMobileSession) {
        return raService.uploadRouteData(request, absMobileSession);
    }

    @Operation(summary = "Mark Routes As Exported To PDA")
    @PostMapping(path = "/v1/markRoutesAsExportedToPDA")
    public String markRoutesAsExportedToPDA(@RequestBody MarkRoutesAsExportedRequestDTO request,
            @RequestHeader(SessionHeaderInterceptor.ABS_MOBILE_SESSION_HEADER) String absMobileSession) {
        return raService.markRoutesAsExportedToPDA(request, absMobileSession);
    }

    /**
     * The request and response types here, like those of the remaining two endpoints, come from
     * obvatia.dto.ra rather than its request subpackage.
     */
    @Operation(summary = "Synchronize Delivery Point Images")
    @PostMapping(path = "/v1/synchronizeDeliveryPointImages")
    public DeliveryPointImagesSynchronizeResponse synchronizeDeliveryPointImages(@RequestBody DeliveryPointImagesSynchronizeRequest request,
            @RequestHeader(SessionHeaderInterceptor.ABS_MOBILE_SESSION_HEADER) String absMobileSession) {
        return raService.synchronizeDeliveryPointImages(request, absMobileSession);
    }

    @Operation(summary = "Load Mat Carry Unit As Extra Unit")
    @PostMapping(path = "/v1/loadMatCarryUnitAsExtraUnit")
    public LoadMCUAsExtraUnitResponse loadMatCarryUnitAsExtraUnit(@RequestBody LoadMatCarryUnitAsExtraUnitRequest request,
            @RequestHeader(SessionHeaderInterceptor.ABS_MOBILE_SESSION_HEADER) String absMobileSession) {
        return raService.loadMatCarryUnitAsExtraUnit(request, absMobileSession);
    }

    @Operation(summary = "Synchronize Contact Data")
    @PostMapping(path = "/v1/synchronizeContactData")
    public ContactDataSyncResponse synchronizeContactData(@RequestBody ContactDataSyncRequest request,
            @RequestHeader(SessionHeaderInterceptor.ABS_MOBILE_SESSION_HEADER) String absMobileSession) {
        // The service result, or any exception it throws, goes back to the client unchanged.
        return raService.synchronizeContactData(request, absMobileSession);
    }

}
