/*
 * Tests DeliveryPointRestService's two calculateVisitScheme overloads, which return a map from
 * week number to seven day values, and the date-range check of getExtServiceDay. The collaborators
 * are Mockito mocks injected into the service. Each test stubs only what its own path calls,
 * because the extension's default strict stubbing fails a test on unused stubs. The scheme tests
 * build their non-business days with closed, and the expected lists are read by week number.
 */
package obvatia.rest.gateway.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import obvatia.bl.AmountPerDay;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.dal.rest.PDDeliveryPointRest;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.ExtServiceDayRequestDTO;
import obvatia.server.DatabaseSettingsCache;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * The service days of a delivery point: a line's days with a non-negative amount are delivery
 * days (1), on a non-business day 2; a non-business day without delivery is 3 unless its close
 * status is 3, also without a line and in a language whose week starts on Sunday; and a date
 * range must not end before it starts.
 */
@ExtendWith(MockitoExtension.class)
class DeliveryPointRestServiceTest {

	@Mock
	private RestServicesCommonMethods restServicesCommonMethods;
	@Mock
	private PDDeliveryPointRest pdDeliveryPointRest;
	@Mock
	private PDNonBusinessDay pdNonBusinessDay;
	@Mock
	private PDDeliveryScheme pdDeliveryScheme;
	@Mock
	private DatabaseSettingsCache databaseSettingsCache;
	@Mock
	private PDCustomer pdCustomer;
	@InjectMocks
	private DeliveryPointRestService service;

	/**
	 * Builds a non-business day from an ISO date text such as "2025-03-03" together with the close
	 * status the service inspects.
	 */
	private static NonBusinessDay closed(String day, int closeStatus) {
		NonBusinessDay nonBusinessDay = new NonBusinessDay();
		nonBusinessDay.setNonBusinessDay(Date.valueOf(day));
		nonBusinessDay.setCloseStatus(closeStatus);
		return nonBusinessDay;
	}

	@Test
	void weeklyLineMarksItsDaysAroundNonBusinessDays() throws Exception {
		// The non-business days returned are Monday and Tuesday of week 10 with status 1, and
		// Tuesday of week 11 with status 3.
		when(pdNonBusinessDay.getDepartmentCollection(1, 2, 2025)).thenReturn(List.of(
				closed("2025-03-03", 1), closed("2025-03-04", 1), closed("2025-03-11", 3)));
		CustomerDeliverySchemePerWeek weekly = new CustomerDeliverySchemePerWeek();
		weekly.setFrequency(1);
		StandardDeliveryLine line = new StandardDeliveryLine(5);
		line.setDeliveryScheme(weekly);
		line.setDateActive(Date.valueOf("2025-01-01"));
		line.setDateInactive(Date.valueOf("2025-12-31"));
		// Day 1 has amount 2, so it is a delivery day. Day 2 has amount -1, so it is not. In week
		// 10, Monday therefore becomes 2 (delivery on a non-business day) and Tuesday becomes 3
		// (no delivery on a non-business day). In week 11, Monday is a plain 1.
		line.setAllAmounts(List.of(new AmountPerDay(new Day(1), 2), new AmountPerDay(new Day(2), -1)));
		Language english = new Language(1);
		// The UK locale starts the week on Monday, so index 0 of each list is Monday.
		english.setLocale(Locale.UK);

		Map<Integer, List<Integer>> scheme = service.calculateVisitScheme(1, 2, 2025, line, english);

		assertEquals(List.of(2, 3, 0, 0, 0, 0, 0), scheme.get(10)); // Monday 3 March closed, Tuesday 4 March closed
		assertEquals(List.of(1, 0, 0, 0, 0, 0, 0), scheme.get(11)); // Tuesday 11 March: close status 3 is ignored
		assertEquals(List.of(0, 0, 0, 0, 0, 0, 0), scheme.get(1)); // Monday 30 December 2024 is before the line starts
	}

	@Test
	void nonBusinessDayOfACustomerWithoutLineKeepsItsWeekdayInASundayFirstLanguage() throws Exception {
		when(pdNonBusinessDay.getDepartmentCollection(1, 2, 2025)).thenReturn(List.of(closed("2025-03-05", 1)));
		Customer customer = new Customer(1);
		// An empty scheme list means no line contributes delivery days, so only the non-business
		// day can produce a value.
		customer.setAllDeliverySchemes(new ArrayList<>());
		Language american = new Language(1);
		// The US locale starts the week on Sunday, yet the expected Wednesday value sits at index
		// 2, the same position it takes in a Monday-first week.
		american.setLocale(Locale.US);

		Map<Integer, List<Integer>> scheme = service.calculateVisitScheme(2025, customer, 2, 3, american);

		assertEquals(List.of(0, 0, 3, 0, 0, 0, 0), scheme.get(10)); // Wednesday 5 March closed
	}

	@Test
	void rangeEndingBeforeItStartsIsRefused() throws Exception {
		// validateCustomer is stubbed and validateDate runs for real, so both dates are parsed
		// before they are compared.
		when(restServicesCommonMethods.validateCustomer(anyLong(), anyBoolean())).thenReturn(1L);
		when(restServicesCommonMethods.validateDate(any())).thenCallRealMethod();
		ExtServiceDayRequestDTO request = new ExtServiceDayRequestDTO();
		request.setFromDate(20250310L);
		// The to-date of 9 March lies one day before the from-date of 10 March. The test expects
		// CPL009 and verifies that the persistence query is never made.
		request.setToDate(20250309L);

		assertEquals("CPL009", assertThrows(RestWebServicesException.class, () -> service.getExtServiceDay(request, null)).getErrorCode());
		verify(pdDeliveryPointRest, never()).getExtServiceDay(any(), any());
	}
}
