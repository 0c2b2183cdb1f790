/*
 * Exposes add and modify endpoints for a consumption point's logistics data. Each endpoint has
 * ConsumptionPointLogisticsRestService turn the request into a domain object, then persists that
 * object through a data-access bean or the contract service. The private ok helper builds every
 * success body, so a client sees error code OK with 201 for a POST and 200 for a PATCH. A failure
 * in the service or in the store propagates as an exception, and no success body is built.
 */
package obvatia.rest.gateway.controllers;

import obvatia.bl.contract.ContractService;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.gateway.dtos.CPLStandardDeliveryTypeDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.ProductListPerDistributionPointTypeDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineInstructionTypeAllDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineTypeDTO;
import obvatia.rest.gateway.service.ConsumptionPointLogisticsRestService;

import io.swagger.v3.oas.annotations.Operation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The logistics of the customers' consumption (distribution) points for the API gateway: their
 * standard delivery, product lists, standard delivery lines and the instructions of their amounts.
 * The service builds and checks each object from the request; it is stored here, as the service
 * leaves it to its caller. Every endpoint writes, under AbsTransactional with doCommit = true.
 */
@RestController
@AbsTransactional
@RequestMapping("/gateway/consumptionPointLogistics")
public class ConsumptionPointLogisticsController implements GenericController {

    /**
     * Used here only to build objects from requests; the fields below do the writing.
     */
    @Autowired
    private ConsumptionPointLogisticsRestService consumptionPointLogisticsRestService;

    /**
     * These fields carry no Autowired annotation. Per GenericController, fields of a controller
     * without an annotation are filled with the server's beans.
     */
    private PDStandardDelivery pdStandardDelivery;
    private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private PDStandardDeliveryLine pdStandardDeliveryLine;
    private ContractService contractService;

    /**
     * Every success answer goes through here: a fresh GatewayResponseDTO with error code OK and
     * the given status, so only the status tells a creation from an update.
     */
    private static ResponseEntity<GatewayResponseDTO> ok(HttpStatus status) {
        GatewayResponseDTO response = new GatewayResponseDTO();
        response.setErrorCode("OK");
        return new ResponseEntity<>(response, status);
    }

    @Operation(summary = "Used to modify the standard delivery of a consumption point")
    @PatchMapping(path = "/standardDelivery")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> modifyStandardDelivery(@RequestBody CPLStandardDeliveryTypeDTO request) throws Exception {
        // The service call comes first, so a request it rejects throws before anything is stored.
        pdStandardDelivery.store(consumptionPointLogisticsRestService.getStandardDeliveryFromRequest(request));
        return ok(HttpStatus.OK);
    }

    @Operation(summary = "Used to add a product to the product list of a consumption point")
    @PostMapping(path = "/productListPerDistributionPoint")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addProductListPerDistributionPoint(@RequestBody ProductListPerDistributionPointTypeDTO request) throws Exception {
        // The true flag marks the add path, and the built object is created rather than stored.
        // The modify endpoint below passes false for the same request type.
        pdProductListPerDistributionPoint.create(consumptionPointLogisticsRestService.getProductListPerDistributionPointFromRequest(request, true));
        return ok(HttpStatus.CREATED);
    }

    @Operation(summary = "Used to modify a product of the product list of a consumption point")
    @PatchMapping(path = "/productListPerDistributionPoint")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> modifyProductListPerDistributionPoint(@RequestBody ProductListPerDistributionPointTypeDTO request) throws Exception {
        // False selects the modify path of the same builder that the add endpoint uses, and the
        // result is stored instead of created.
        pdProductListPerDistributionPoint.store(consumptionPointLogisticsRestService.getProductListPerDistributionPointFromRequest(request, false));
        return ok(HttpStatus.OK);
    }

    @Operation(summary = "Used to add a standard delivery line")
    @PostMapping(path = "/standardDeliveryLine")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addStandardDeliveryLine(@RequestBody StandardDeliveryLineTypeDTO request) throws Exception {
        // A new line goes through ContractService.addStandardDeliveryLine rather than
        // pdStandardDeliveryLine. Changes to an existing line are stored directly, as below.
        contractService.addStandardDeliveryLine(consumptionPointLogisticsRestService.getStandardDeliveryLineFromRequest(request, true));
        return ok(HttpStatus.CREATED);
    }

    @Operation(summary = "Used to modify a standard delivery line")
    @PatchMapping(path = "/standardDeliveryLine")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> modifyStandardDeliveryLine(@RequestBody StandardDeliveryLineTypeDTO request) throws Exception {
        // Builds with false and stores through pdStandardDeliveryLine, unlike the add path above,
        // which goes through the contract service.
        pdStandardDeliveryLine.store(consumptionPointLogisticsRestService.getStandardDeliveryLineFromRequest(request, false));
        return ok(HttpStatus.OK);
    }

    @Operation(summary = "Used to add instructions to the amount of a day of a standard delivery line")
    @PostMapping(path = "/standardDeliveryLine/instructions")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addInstructions(@RequestBody StandardDeliveryLineInstructionTypeAllDTO request) throws Exception {
        // Adding instructions still calls the standard delivery line store with the service's
        // result. Store is used on both instruction paths, so only the flag and the 201 status
        // differ from the modify endpoint.
        pdStandardDeliveryLine.store(consumptionPointLogisticsRestService.getStandardDeliveryLineInstructionFromRequest(request, true));
        return ok(HttpStatus.CREATED);
    }

    @Operation(summary = "Used to modify the instructions of the amount of a day of a standard delivery line")
    @PatchMapping(path = "/standardDeliveryLine/instructions")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> modifyInstructions(@RequestBody StandardDeliveryLineInstructionTypeAllDTO request) throws Exception {
        // Same call as addInstructions but with false, and the answer is 200 instead of 201.
        pdStandardDeliveryLine.store(consumptionPointLogisticsRestService.getStandardDeliveryLineInstructionFromRequest(request, false));
        return ok(HttpStatus.OK);
    }
}
