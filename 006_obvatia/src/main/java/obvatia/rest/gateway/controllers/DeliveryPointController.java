/*
 * Answers two GET queries about customers' delivery points. Each copies its query parameters into
 * a request DTO and passes it to DeliveryPointRestService, and the result is returned with HTTP
 * 200. The customer service days query builds its result from the request alone. The extended
 * service days query also passes the cursor, since-timestamp and page size as a separate
 * pagination object. No value is checked here beyond Spring's parameter binding.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.gateway.dtos.CustomerServiceDayRequestDTO;
import obvatia.rest.gateway.dtos.CustomerServiceDayResponseDTO;
import obvatia.rest.gateway.dtos.ExtServiceDayRequestDTO;
import obvatia.rest.gateway.dtos.ExtServiceDayResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.service.DeliveryPointRestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The service days of the customers' delivery points for the API gateway: the visit scheme of a
 * year for a product at a distribution point, and the product groups served in a period.
 */
@RestController
@AbsTransactional
@RequestMapping("/gateway/deliveryPoints")
public class DeliveryPointController implements GenericController {

    /**
     * Injected by Spring; both endpoints delegate to it.
     */
    @Autowired
    private DeliveryPointRestService deliveryPointRestService;

    /**
     * Every parameter except yearNumber is required. Spring rejects a request that lacks one, or
     * whose numbers do not parse, before this method runs.
     */
    @Operation(summary = "Used to retrieve the service days of a year for a product of a distribution point")
    @GetMapping(path = "/customerServiceDays")
    public ResponseEntity<PaginableList<CustomerServiceDayResponseDTO>> getCustomerServiceDays(@Parameter(name = "customerNumber", description = "customerNumber is mandatory") @RequestParam long customerNumber,
                                                                                               @RequestParam long departmentNumber, @RequestParam long distributionPointNumber,
                                                                                               @RequestParam String productCode, @RequestParam String sizeDefinitionCode,
                                                                                               @RequestParam String finishingMethodCode,
                                                                                               @Parameter(name = "yearNumber", description = "When missing, the current year") @RequestParam(required = false) Integer yearNumber,
                                                                                               @Parameter(name = "showPlannedForPast", description = "Y or N") @RequestParam Character showPlannedForPast,
                                                                                               @RequestParam String languageCode) throws Exception {
        // Parameters are copied one to one. A missing yearNumber is passed on as null, and
        // showPlannedForPast is passed as the single character given, with no Y or N check here.
        CustomerServiceDayRequestDTO request = new CustomerServiceDayRequestDTO();
        request.setCustomerNumber(customerNumber);
        request.setDepartmentNumber(departmentNumber);
        request.setDistributionPointNumber(distributionPointNumber);
        request.setProductCode(productCode);
        request.setSizeDefinitionCode(sizeDefinitionCode);
        request.setFinishingMethodCode(finishingMethodCode);
        request.setYearNumber(yearNumber);
        request.setShowPlannedForPast(showPlannedForPast);
        request.setLanguageCode(languageCode);
        // The service's PaginableList is returned with 200 whatever its size; an empty result is
        // not turned into another status here.
        return new ResponseEntity<>(deliveryPointRestService.getCustomerServiceDay(request), HttpStatus.OK);
    }

    /**
     * sinceTimestamp, cursor and limit have defaults. A call that gives only customerNumber,
     * fromDate and toDate therefore reads from cursor 0, 500 records per page, since the default
     * timestamp. fromDate and toDate are required longs holding eight-digit yyyyMMdd values.
     */
    @Operation(summary = "Used to retrieve a paginable list of the product groups served at the delivery points of a customer in a period")
    @GetMapping(path = "/extServiceDays")
    public ResponseEntity<PaginableList<ExtServiceDayResponseDTO>> getExtServiceDays(@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                                     @Parameter(name = "cursor", description = "Last cursor value returned Ex: cursor=2534") @RequestParam(defaultValue = "0") long cursor,
                                                                                     @Parameter(name = "limit", description = "Number of returned records per page, Ex: limit=100. When missing, the default value is 500") @RequestParam(defaultValue = "500") int limit,
                                                                                     @Parameter(name = "customerNumber", description = "customerNumber is mandatory") @RequestParam long customerNumber,
                                                                                     @RequestParam(required = false) String deliveryPointCode,
                                                                                     @Parameter(name = "fromDate", description = "yyyyMMdd") @RequestParam long fromDate,
                                                                                     @Parameter(name = "toDate", description = "yyyyMMdd") @RequestParam long toDate,
                                                                                     @RequestParam(required = false) String languageCode) throws Exception {
        // Only the filter values go into the request DTO; the pagination values are kept apart and
        // passed next to it.
        ExtServiceDayRequestDTO request = new ExtServiceDayRequestDTO();
        request.setCustomerNumber(customerNumber);
        // deliveryPointCode and languageCode may be null here, because both are optional query
        // parameters.
        request.setDeliveryPointCode(deliveryPointCode);
        request.setFromDate(fromDate);
        request.setToDate(toDate);
        request.setLanguageCode(languageCode);
        // Timestamp.valueOf reads the LocalDateTime in the JVM's default time zone, so the default
        // since value maps to an instant that depends on the server's zone. The pagination
        // arguments go in the order cursor, timestamp, limit.
        return new ResponseEntity<>(deliveryPointRestService.getExtServiceDay(request, new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit)), HttpStatus.OK);
    }
}
