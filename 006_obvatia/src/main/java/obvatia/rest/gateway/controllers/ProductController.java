/*
 * Serves products over HTTP under /gateway/products, along with their sizes, finishing methods,
 * pack contents and the product groups. Each handler turns the request into arguments for one
 * ProductRestService call and sets the status: 200 for reads and changes, 201 for additions, and
 * 404 when a lookup by code returns null. Every paged GET shares the same three query parameters
 * (sinceTimestamp, cursor, limit), and the page helper folds them into one
 * PaginationRequestParamDTO. The controller holds no state besides the injected service. Spring
 * matches the literal sub-paths before the /{productCode} pattern.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.AddProductDTO;
import obvatia.rest.gateway.dtos.AddProductFinMethodDTO;
import obvatia.rest.gateway.dtos.AddProductResponseDTO;
import obvatia.rest.gateway.dtos.AddProductSizeDTO;
import obvatia.rest.gateway.dtos.DeletePackContentTypeDTO;
import obvatia.rest.gateway.dtos.DeleteProductFinMethodDTO;
import obvatia.rest.gateway.dtos.DeleteProductSizeRequestDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.GetProductDTO;
import obvatia.rest.gateway.dtos.PackContentsDTO;
import obvatia.rest.gateway.dtos.PackContentsTypeDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.ProductFinMethodTypeDTO;
import obvatia.rest.gateway.dtos.ProductGroupDTO;
import obvatia.rest.gateway.dtos.ProductSizeTypeDTO;
import obvatia.rest.gateway.dtos.ProductTypeDTO;
import obvatia.rest.gateway.service.ProductRestService;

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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Products, their sizes, finishing methods and pack contents, and product groups, for the API
 * gateway. Reads run under the class-level AbsTransactional; writes repeat it with doCommit = true.
 */
@RestController
@AbsTransactional
@RequestMapping("/gateway/products")
public class ProductController implements GenericController {

    /**
     * Spring injects this service, and every handler delegates to it. The controller keeps nothing
     * between calls.
     */
    @Autowired
    private ProductRestService productRestService;

    /**
     * Builds the paging argument that all five paged GETs pass to the service. Timestamp.valueOf
     * reads the zone-less LocalDateTime in the JVM default time zone, so the same sinceTimestamp
     * can give a different instant on servers set to different zones. The parameter has a default
     * value, so sinceTimestamp is never null here and Timestamp.valueOf does not throw. Cursor and
     * limit are passed on exactly as received, so a limit of 0 or below reaches the service
     * unchanged.
     */
    private static PaginationRequestParamDTO page(long cursor, LocalDateTime sinceTimestamp, int limit) {
        return new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit);
    }

    /**
     * For example, a call of GET /gateway/products?cursor=2534&limit=100 with no sinceTimestamp
     * gives page(2534, 1970-01-01T01:00, 100). With no parameters at all, the call gives cursor 0,
     * limit 500 and that same default timestamp, so the service gets the widest window that this
     * controller can express.
     */
    @Operation(summary = "Used to retrieve a paginable list of products")
    @GetMapping
    public ResponseEntity<PaginableList<GetProductDTO>> getProducts(@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                    @Parameter(name = "cursor", description = "Last cursor value returned Ex: cursor=2534") @RequestParam(defaultValue = "0") long cursor,
                                                                    @Parameter(name = "limit", description = "Number of returned records per page, Ex: limit=100. When missing, the default value is 500") @RequestParam(defaultValue = "500") int limit)
            throws ServerArchipelException {
        return new ResponseEntity<>(productRestService.getProducts(page(cursor, sinceTimestamp, limit)), HttpStatus.OK);
    }

    /**
     * Any single path segment that matches no literal route lands here. Spring prefers literal
     * paths, so a GET of /sizes, /finishingMethods, /packContents or /productGroups never reaches
     * this method, even if a product carries one of those codes.
     */
    @Operation(summary = "Used to retrieve a product by its code")
    @GetMapping(path = "/{productCode}")
    public ResponseEntity<GetProductDTO> getProduct(@PathVariable("productCode") String productCode) throws ServerArchipelException {
        GetProductDTO product = productRestService.getProductByCode(productCode);
        // A null from the service is the only case that gives 404, and then the body is empty. Any
        // other result is returned with 200.
        return product == null ? new ResponseEntity<>(HttpStatus.NOT_FOUND) : new ResponseEntity<>(product, HttpStatus.OK);
    }

    /**
     * Additions and changes of a product return AddProductResponseDTO, while every other write
     * here returns GatewayResponseDTO. Only additions answer 201.
     */
    @Operation(summary = "Used to add a product")
    @PostMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<AddProductResponseDTO> addProduct(@RequestBody AddProductDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(productRestService.addProduct(request), HttpStatus.CREATED);
    }

    /**
     * The PATCH takes a full ProductTypeDTO body, and the product to change is identified from
     * that body, because the path holds no code.
     */
    @Operation(summary = "Used to modify a product")
    @PatchMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<AddProductResponseDTO> modifyProduct(@RequestBody ProductTypeDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(productRestService.modifyProduct(request), HttpStatus.OK);
    }

    /**
     * productCode is required, so a request without it fails in Spring before the service is
     * called. onlyActive is an optional Boolean, so leaving it out passes null rather than false.
     * The service therefore sees three states: true, false or absent.
     */
    @Operation(summary = "Used to retrieve a paginable list of the sizes of a product")
    @GetMapping(path = "/sizes")
    public ResponseEntity<PaginableList<ProductSizeTypeDTO>> getProductSizes(@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                             @RequestParam(defaultValue = "0") long cursor, @RequestParam(defaultValue = "500") int limit,
                                                                             @Parameter(name = "productCode", description = "productCode is mandatory") @RequestParam String productCode,
                                                                             @RequestParam(required = false) Boolean onlyActive) throws ServerArchipelException {
        return new ResponseEntity<>(productRestService.getProductSizes(page(cursor, sinceTimestamp, limit), productCode, onlyActive), HttpStatus.OK);
    }

    /**
     * The size to add, and the product it belongs to, come entirely from the JSON body. The
     * response status is 201.
     */
    @Operation(summary = "Used to add a size to a product")
    @PostMapping(path = "/sizes")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addProductSize(@RequestBody AddProductSizeDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(productRestService.addProductSize(request), HttpStatus.CREATED);
    }

    /**
     * Like every DELETE in this controller, this one carries its target in the request body. The
     * path /sizes is shared with the GET and POST, and only the HTTP method tells them apart.
     */
    @Operation(summary = "Used to delete a size of a product")
    @DeleteMapping(path = "/sizes")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> deleteProductSize(@RequestBody DeleteProductSizeRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(productRestService.deleteProductSize(request), HttpStatus.OK);
    }

    /**
     * Same paging and required productCode as the sizes list, but with no active-only filter.
     */
    @Operation(summary = "Used to retrieve a paginable list of the finishing methods of a product")
    @GetMapping(path = "/finishingMethods")
    public ResponseEntity<PaginableList<ProductFinMethodTypeDTO>> getProductFinishingMethods(@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                                             @RequestParam(defaultValue = "0") long cursor, @RequestParam(defaultValue = "500") int limit,
                                                                                             @Parameter(name = "productCode", description = "productCode is mandatory") @RequestParam String productCode)
            throws ServerArchipelException {
        return new ResponseEntity<>(productRestService.getProductFinishingMethods(page(cursor, sinceTimestamp, limit), productCode), HttpStatus.OK);
    }

    /**
     * Adding and deleting a finishing method share the path /finishingMethods. POST answers 201
     * and DELETE answers 200.
     */
    @Operation(summary = "Used to add a finishing method to a product")
    @PostMapping(path = "/finishingMethods")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addProductFinishingMethod(@RequestBody AddProductFinMethodDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(productRestService.addProductFinishingMethod(request), HttpStatus.CREATED);
    }

    @Operation(summary = "Used to delete a finishing method of a product")
    @DeleteMapping(path = "/finishingMethods")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> deleteProductFinishingMethod(@RequestBody DeleteProductFinMethodDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(productRestService.deleteProductFinishingMethod(request), HttpStatus.OK);
    }

    /**
     * Lists the contents of the pack that productCode names. productCode is required, and paging
     * works as for the other lists.
     */
    @Operation(summary = "Used to retrieve a paginable list of the contents of a pack")
    @GetMapping(path = "/packContents")
    public ResponseEntity<PaginableList<PackContentsDTO>> getPackContents(@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                          @RequestParam(defaultValue = "0") long cursor, @RequestParam(defaultValue = "500") int limit,
                                                                          @Parameter(name = "productCode", description = "productCode is mandatory") @RequestParam String productCode)
            throws ServerArchipelException {
        return new ResponseEntity<>(productRestService.getPackContents(page(cursor, sinceTimestamp, limit), productCode), HttpStatus.OK);
    }

    /**
     * POST and PATCH both take a PackContentsTypeDTO. The HTTP method alone picks between adding
     * (201) and changing (200).
     */
    @Operation(summary = "Used to add pack contents")
    @PostMapping(path = "/packContents")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addPackContents(@RequestBody PackContentsTypeDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(productRestService.addPackContents(request), HttpStatus.CREATED);
    }

    @Operation(summary = "Used to modify pack contents")
    @PatchMapping(path = "/packContents")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> modifyPackContents(@RequestBody PackContentsTypeDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(productRestService.modifypackContents(request), HttpStatus.OK);
    }

    /**
     * The deletion uses its own DeletePackContentTypeDTO body, not the type used to add or change.
     */
    @Operation(summary = "Used to delete pack contents")
    @DeleteMapping(path = "/packContents")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> deletePackContents(@RequestBody DeletePackContentTypeDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(productRestService.deletePackContents(request), HttpStatus.OK);
    }

    /**
     * This is the only paged list here with no filter beyond sinceTimestamp, cursor and limit.
     */
    @Operation(summary = "Used to retrieve a paginable list of product groups")
    @GetMapping(path = "/productGroups")
    public ResponseEntity<PaginableList<ProductGroupDTO>> getProductGroups(@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                           @RequestParam(defaultValue = "0") long cursor, @RequestParam(defaultValue = "500") int limit)
            throws ServerArchipelException {
        return new ResponseEntity<>(productRestService.getProductGroups(page(cursor, sinceTimestamp, limit)), HttpStatus.OK);
    }

    /**
     * The path has two segments, so it never collides with /{productCode}, which matches only one
     * segment. As with products, a null result gives 404 with an empty body.
     */
    @Operation(summary = "Used to retrieve a product group by its code")
    @GetMapping(path = "/productGroups/{productGroupCode}")
    public ResponseEntity<ProductGroupDTO> getProductGroup(@PathVariable("productGroupCode") String productGroupCode) throws ServerArchipelException {
        ProductGroupDTO productGroup = productRestService.getProductGroup(productGroupCode);
        return productGroup == null ? new ResponseEntity<>(HttpStatus.NOT_FOUND) : new ResponseEntity<>(productGroup, HttpStatus.OK);
    }

    /**
     * The group DTO serves as the body for the GET by code, for the addition and for the change.
     * Addition answers 201 and change answers 200.
     */
    @Operation(summary = "Used to add a product group")
    @PostMapping(path = "/productGroups")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addProductGroup(@RequestBody ProductGroupDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(productRestService.addProducGroup(request), HttpStatus.CREATED);
    }

    @Operation(summary = "Used to modify a product group")
    @PatchMapping(path = "/productGroups")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> modifyProductGroup(@RequestBody ProductGroupDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(productRestService.modifyProductGroup(request), HttpStatus.OK);
    }
}
