/*
 * Exposes the bulk packing assistant's mobile operations as HTTP endpoints that pass their work
 * straight through. Spring binds each JSON body to a request DTO, the BpaService method of the
 * same name receives it unchanged, and the DTO it returns is serialized back as the response body.
 * The controller holds no state of its own beyond the injected service and enforces no call order,
 * so any sequencing such as logging in before scanning is not checked here. Only testConnection is
 * a GET without a body; every other endpoint is a POST that needs one.
 */
package obvatia.rest.mobile.controllers;

import obvatia.dto.bpa.request.BPAAddReplacementMatRequestDTO;
import obvatia.dto.bpa.request.BPABulkPackingRequestDTO;
import obvatia.dto.bpa.request.BPACompletePackingRequestDTO;
import obvatia.dto.bpa.request.BPADeliveryDayRequestDTO;
import obvatia.dto.bpa.request.BPAFullyPackProductRequestDTO;
import obvatia.dto.bpa.request.BPALogOutDTO;
import obvatia.dto.bpa.request.BPAProcessScanMatForPack2RequestDTO;
import obvatia.dto.bpa.request.BPAReturnItemsRequestDTO;
import obvatia.dto.bpa.request.BPAReturnQtyProductRequestDTO;
import obvatia.dto.bpa.request.BPARouteControlContainerRequestDTO;
import obvatia.dto.bpa.request.BPARouteControlRequestDTO;
import obvatia.dto.bpa.request.BPAScanCustomerLogoMatRequestDTO;
import obvatia.dto.bpa.request.BPAScanHiveLocationRequestDTO;
import obvatia.dto.bpa.request.BPAScanMatRequestDTO;
import obvatia.dto.bpa.request.BPAScanMatsForPack2RequestDTO;
import obvatia.dto.bpa.request.BPAShortPack2RequestDTO;
import obvatia.dto.bpa.request.BPAShortageRequestDTO;
import obvatia.dto.bpa.request.BPAStoreMatRequestDTO;
import obvatia.dto.bpa.request.BPASystemUserRequestDTO;
import obvatia.dto.bpa.request.BPAUndoMatScanRequestDTO;
import obvatia.dto.bpa.response.BPAAddReplacementMatResponseDTO;
import obvatia.dto.bpa.response.BPABulkPackingLineReponseDTO;
import obvatia.dto.bpa.response.BPACompletePackingResponseDTO;
import obvatia.dto.bpa.response.BPADeliveryDaysResponseDTO;
import obvatia.dto.bpa.response.BPAFullyPackProductResponseDTO;
import obvatia.dto.bpa.response.BPAProcessScanMatForPack2ResponseDTO;
import obvatia.dto.bpa.response.BPAReturnItemsResponseDTO;
import obvatia.dto.bpa.response.BPAReturnQtyProductResponseDTO;
import obvatia.dto.bpa.response.BPARouteControlContainerResponseDTO;
import obvatia.dto.bpa.response.BPARouteControlsResponseDTO;
import obvatia.dto.bpa.response.BPAScanCustomerLogoMatResponseDTO;
import obvatia.dto.bpa.response.BPAScanHiveLocationResponsetDTO;
import obvatia.dto.bpa.response.BPAScanMatResponseDTO;
import obvatia.dto.bpa.response.BPAScanMatsForPack2ResponseDTO;
import obvatia.dto.bpa.response.BPAShortPack2ResponseDTO;
import obvatia.dto.bpa.response.BPAShortageResponseDTO;
import obvatia.dto.bpa.response.BPAStoreMatResponseDTO;
import obvatia.dto.bpa.response.BPASystemUserResponseDTO;
import obvatia.dto.bpa.response.BPAUndoMatScanResponseDTO;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.logging.ExcludeFromRestDBLogging;
import obvatia.rest.mobile.service.BpaService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST entry points for the bulk packing assistant mobile app under /mobile/bpa; each call hands its
 * request straight to BpaService and returns whatever that gives back.
 */
@SuppressWarnings("unused")
@RestController
@RequestMapping("/mobile/bpa")
@Tag(name = "BulkPackingAssistant")
public class BulkPackingAssistantController implements GenericController {

    /**
     * The only collaborator; every endpoint except testConnection delegates to it, so this class
     * keeps no per-request data between calls.
     */
    private final BpaService bpaService;

    public BulkPackingAssistantController(BpaService bpaService) {
        this.bpaService = bpaService;
    }


    /**
     * The only endpoint here that carries ExcludeFromRestDBLogging and the only one that skips the
     * service: a GET to /mobile/bpa/v1/testConnection answers with the plain text OK, so the app
     * can check that the server responds without touching packing data.
     */
    @ExcludeFromRestDBLogging
    @Operation(summary = "Used to check server connection")
    @GetMapping(path = "/v1/testConnection")
    public String testConnection() {
        return "OK";
    }

    @Operation(summary = "Login")
    @PostMapping(path = "/v1/login")
    public BPASystemUserResponseDTO login(@RequestBody BPASystemUserRequestDTO request) {
        // The service result is returned as is: a null becomes an empty 200 response, and any
        // exception passes unchanged to Spring's error handling, as with every endpoint in this
        // class.
        return bpaService.login(request);
    }

    /**
     * This endpoint and getDeliveryDaysForStepPacking take and return the same DTO types and
     * differ only in which service method runs, so changing either DTO changes both contracts.
     */
    @Operation(summary = "Get Delivery Days")
    @PostMapping(path = "/v1/getDeliveryDays")
    public BPADeliveryDaysResponseDTO getDeliveryDays(@RequestBody BPADeliveryDayRequestDTO request) {
        return bpaService.getDeliveryDays(request);
    }

    @Operation(summary = "Get Delivery Days For Step Packing")
    @PostMapping(path = "/v1/getDeliveryDaysForStepPacking")
    public BPADeliveryDaysResponseDTO getDeliveryDaysForStepPacking(@RequestBody BPADeliveryDayRequestDTO request) {
        return bpaService.getDeliveryDaysForStepPacking(request);
    }

    /**
     * Same pairing as the delivery-day endpoints: this one and getRouteControlsForStepPacking
     * share BPARouteControlRequestDTO and BPARouteControlsResponseDTO.
     */
    @Operation(summary = "Get Route Controls")
    @PostMapping(path = "/v1/getRouteControls")
    public BPARouteControlsResponseDTO getRouteControls(@RequestBody BPARouteControlRequestDTO request) {
        return bpaService.getRouteControls(request);
    }

    @Operation(summary = "Get Route Controls For Step Packing")
    @PostMapping(path = "/v1/getRouteControlsForStepPacking")
    public BPARouteControlsResponseDTO getRouteControlsForStepPacking(@RequestBody BPARouteControlRequestDTO request) {
        return bpaService.getRouteControlsForStepPacking(request);
    }

    /**
     * This endpoint, getBulkPackingLinesForBPA2 and getBulkPackingLogoMats all take
     * BPABulkPackingRequestDTO and return BPABulkPackingLineReponseDTO, so a field added to either
     * type appears in all three.
     */
    @Operation(summary = "Get Bulk Packing Lines")
    @PostMapping(path = "/v1/getBulkPackingLines")
    public BPABulkPackingLineReponseDTO getBulkPackingLines(@RequestBody BPABulkPackingRequestDTO request) {
        return bpaService.getBulkPackingLines(request);
    }

    @Operation(summary = "Get Bulk Packing Lines For BPA2")
    @PostMapping(path = "/v1/getBulkPackingLinesForBPA2")
    public BPABulkPackingLineReponseDTO getBulkPackingLinesForBPA2(@RequestBody BPABulkPackingRequestDTO request) {
        return bpaService.getBulkPackingLinesForBPA2(request);
    }

    @Operation(summary = "Get Bulk Packing Logo Mats")
    @PostMapping(path = "/v1/getBulkPackingLogoMats")
    public BPABulkPackingLineReponseDTO getBulkPackingLogoMats(@RequestBody BPABulkPackingRequestDTO request) {
        return bpaService.getBulkPackingLogoMats(request);
    }

    @Operation(summary = "Scan Mat")
    @PostMapping(path = "/v1/scanMat")
    public BPAScanMatResponseDTO scanMat(@RequestBody BPAScanMatRequestDTO request) {
        return bpaService.scanMat(request);
    }

    /**
     * Shares both its request and response types with updateCustomerLogoMatRecords further down;
     * only the service method differs.
     */
    @Operation(summary = "Scan Customer Logo Mat")
    @PostMapping(path = "/v1/scanCustomerLogoMat")
    public BPAScanCustomerLogoMatResponseDTO scanCustomerLogoMat(@RequestBody BPAScanCustomerLogoMatRequestDTO request) {
        return bpaService.scanCustomerLogoMat(request);
    }

    /**
     * The Pack2 endpoints (this one, shortProductForPack2 and processScanMatForPack2) each have
     * their own DTO pair, separate from those of scanMat and shortProduct.
     */
    @Operation(summary = "Scan Mats For Pack2")
    @PostMapping(path = "/v1/scanMatsForPack2")
    public BPAScanMatsForPack2ResponseDTO scanMatsForPack2(@RequestBody BPAScanMatsForPack2RequestDTO request) {
        return bpaService.scanMatsForPack2(request);
    }

    @Operation(summary = "Scan Route Control Container")
    @PostMapping(path = "/v1/scanRouteControlContainer")
    public BPARouteControlContainerResponseDTO scanRouteControlContainer(@RequestBody BPARouteControlContainerRequestDTO request) {
        return bpaService.scanRouteControlContainer(request);
    }

    /**
     * This endpoint and unlinkMatFromStockLocation both use BPAScanHiveLocationRequestDTO and
     * BPAScanHiveLocationResponsetDTO, even though the URL names a stock location.
     */
    @Operation(summary = "Scan Active Stock Location")
    @PostMapping(path = "/v1/scanActiveStockLocation")
    public BPAScanHiveLocationResponsetDTO scanActiveStockLocation(@RequestBody BPAScanHiveLocationRequestDTO request) {
        return bpaService.scanActiveStockLocation(request);
    }

    @Operation(summary = "Unlink Mat From Stock Location")
    @PostMapping(path = "/v1/unlinkMatFromStockLocation")
    public BPAScanHiveLocationResponsetDTO unlinkMatFromStockLocation(@RequestBody BPAScanHiveLocationRequestDTO request) {
        return bpaService.unlinkMatFromStockLocation(request);
    }

    /**
     * Uses BPAShortageRequestDTO and BPAShortageResponseDTO, which are not the types of
     * shortProductForPack2, so the two endpoints cannot be called with the same body shape.
     */
    @Operation(summary = "Short Product")
    @PostMapping(path = "/v1/shortProduct")
    public BPAShortageResponseDTO shortProduct(@RequestBody BPAShortageRequestDTO request) {
        return bpaService.shortProduct(request);
    }

    @Operation(summary = "Short Product For Pack2")
    @PostMapping(path = "/v1/shortProductForPack2")
    public BPAShortPack2ResponseDTO shortProductForPack2(@RequestBody BPAShortPack2RequestDTO request) {
        return bpaService.shortProductForPack2(request);
    }

    @Operation(summary = "Store Mat")
    @PostMapping(path = "/v1/storeMat")
    public BPAStoreMatResponseDTO storeMat(@RequestBody BPAStoreMatRequestDTO request) {
        return bpaService.storeMat(request);
    }

    /**
     * Takes the same DTO pair as scanCustomerLogoMat.
     */
    @Operation(summary = "Update Customer Logo Mat Records")
    @PostMapping(path = "/v1/updateCustomerLogoMatRecords")
    public BPAScanCustomerLogoMatResponseDTO updateCustomerLogoMatRecords(@RequestBody BPAScanCustomerLogoMatRequestDTO request) {
        return bpaService.updateCustomerLogoMatRecords(request);
    }

    @Operation(summary = "Fully Pack Product")
    @PostMapping(path = "/v1/fullyPackProduct")
    public BPAFullyPackProductResponseDTO fullyPackProduct(@RequestBody BPAFullyPackProductRequestDTO request) {
        return bpaService.fullyPackProduct(request);
    }

    /**
     * Its DTOs are the BPAReturnItems pair, not types named after stock room locations.
     */
    @Operation(summary = "Get Products For Stock Room Location")
    @PostMapping(path = "/v1/getProductsForStockRoomLocation")
    public BPAReturnItemsResponseDTO getProductsForStockRoomLocation(@RequestBody BPAReturnItemsRequestDTO request) {
        return bpaService.getProductsForStockRoomLocation(request);
    }

    @Operation(summary = "Complete Packing")
    @PostMapping(path = "/v1/completePacking")
    public BPACompletePackingResponseDTO completePacking(@RequestBody BPACompletePackingRequestDTO request) {
        return bpaService.completePacking(request);
    }

    @Operation(summary = "Return Qty Product")
    @PostMapping(path = "/v1/returnQtyProduct")
    public BPAReturnQtyProductResponseDTO returnQtyProduct(@RequestBody BPAReturnQtyProductRequestDTO request) {
        return bpaService.returnQtyProduct(request);
    }

    /**
     * BPALogOutDTO serves as both the request body and the response, so whatever fields the client
     * sends define the shape it gets back.
     */
    @Operation(summary = "Logout")
    @PostMapping(path = "/v1/logout")
    public BPALogOutDTO logout(@RequestBody BPALogOutDTO request) {
        return bpaService.logout(request);
    }

    @Operation(summary = "Add Replacement Mat")
    @PostMapping(path = "/v1/addReplacementMat")
    public BPAAddReplacementMatResponseDTO addReplacementMat(@RequestBody BPAAddReplacementMatRequestDTO request) {
        return bpaService.addReplacementMat(request);
    }

    @Operation(summary = "Undo Mat Scan")
    @PostMapping(path = "/v1/undoMatScan")
    public BPAUndoMatScanResponseDTO undoMatScan(@RequestBody BPAUndoMatScanRequestDTO request) {
        return bpaService.undoMatScan(request);
    }

    /**
     * Like the other endpoints, adds nothing beyond binding and delegation; any validation of the
     * scanned mat happens in BpaService.
     */
    @Operation(summary = "Process Scan Mat For Pack2")
    @PostMapping(path = "/v1/processScanMatForPack2")
    public BPAProcessScanMatForPack2ResponseDTO processScanMatForPack2(@RequestBody BPAProcessScanMatForPack2RequestDTO request) {
        return bpaService.processScanMatForPack2(request);
    }

}
