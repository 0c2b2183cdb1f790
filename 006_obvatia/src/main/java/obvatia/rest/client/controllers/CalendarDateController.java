/*
 * Exposes two read-only GET endpoints that load calendar dates through data-access classes and
 * return them as long values converted by ABSDateUtils.
 */
package obvatia.rest.client.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/calendarDateControl")
@AbsTransactional
public class CalendarDateController implements GenericController {
    private PDNonBusinessDay pdNonBusinessDay;
    private PDRouteControl pdRouteControl;

    @GetMapping(value = "/nonBusinessDays")
    public List<Long> getNonBusinessDays(@RequestParam(name = "customerID") long customerID,
                                         @RequestParam(name = "departmentID") long departmentID) throws ServerArchipelException {
        // Non-business days are looked up for the customer and the department together; both
        // request parameters are required, so Spring rejects a request missing either one before
        // this runs.
        List<Date> nonBusinessDaysList = pdNonBusinessDay.getNonBusinessDaysForCustomerPlantAndDepartment(customerID, departmentID);
        return ABSDateUtils.fromDateListToLongList(nonBusinessDaysList);
    }

    @GetMapping(value = "/drivingDates")
    public List<Long> getRouteControlDrivingDatesForCancelledOrMovedStops(@RequestParam(name = "customerID") long customerID) throws ServerArchipelException {
        // Driving dates come from route control records for stops that were cancelled or moved,
        // and are filtered by customer only.
        List<Date> routeControlDrivingDateList = pdRouteControl.getRouteControlDrivingDatesForCancelledOrMovedStops(customerID);
        return ABSDateUtils.fromDateListToLongList(routeControlDrivingDateList);
    }
}
