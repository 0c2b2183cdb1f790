/*
 * The service is built directly: its truck data access is a mock and its other fields are set by
 * reflection. Each test passes an end-of-route transaction to setRouteControlInfoForEndRoute with
 * the route control prepared in setUp. The device's return moment arrives as a yyyyMMddHHmmss
 * number in longDate1 and the mileage in double1. The tests read back the return date and time,
 * the status and the driver from the route control, and verify the mileage update on the mock.
 */
package obvatia.bl.webservices.ra;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Plant;
import obvatia.dal.delivery.PDTruck;
import obvatia.dto.ra.TransactionDTO;

import java.sql.Date;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalTime;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The end of a route sent by the route assistant: the truck's mileage is kept, and without
 * settlement the return day follows from the driving day and the times.
 */
class RouteAssistantEndRouteTest {

	private final PDTruck pdTruck = mock(PDTruck.class);
	private final RouteAssistantMobileWS ws = new RouteAssistantMobileWS();
	private final RouteControl rc = new RouteControl(4);

	@BeforeEach
	void setUp() {
		ReflectionTestUtils.setField(ws, "pdTruck", pdTruck);
		ReflectionTestUtils.setField(ws, "versionPDA", "8.0.0");
		Truck truck = new Truck();
		truck.setCode("T1");
		rc.setTruck(truck);
		Plant plant = new Plant();
		plant.setID(2);
		rc.setPlant(plant);
		// The driving day of 2024-05-10 and the start time of 06:00 are what the tests compare
		// return moments against.
		rc.setDrivingDate(Date.valueOf("2024-05-10"));
		rc.setStartTime(Time.valueOf("06:00:00"));
	}

	private static TransactionDTO endRoute(long returned) {
		TransactionDTO end = new TransactionDTO();
		end.setLongDate1(returned);
		end.setDouble1(1234.5);
		return end;
	}

	private LocalDate returnDay() {
		return new Date(rc.getReturnDate().getTime()).toLocalDate();
	}

	@Test
	void returnAfterTheStartTimeIsOnTheDrivingDay() throws Exception {
		// The device sends 2024-05-11 18:30; 18:30 is after the 06:00 start, so the return day
		// becomes the driving day 2024-05-10 and not the day that was sent.
		ws.setRouteControlInfoForEndRoute(endRoute(20240511183000L), rc);

		assertThat(returnDay()).isEqualTo(LocalDate.of(2024, 5, 10));
		assertThat(rc.getReturnTime().toLocalTime()).isEqualTo(LocalTime.of(18, 30));
		assertThat(rc.getPocketPCStatus()).isEqualTo(2);
		// The mileage goes out with the truck code T1 and plant ID 2 from setUp and the 1234.5 set
		// in endRoute.
		verify(pdTruck).updateTruckMileage("T1", 2, 1234.5);
	}

	@Test
	void returnBeforeTheStartTimeIsOnTheNextDay() throws Exception {
		// 02:15 is before the 06:00 start, so the return falls on the day after the driving day,
		// 2024-05-11.
		ws.setRouteControlInfoForEndRoute(endRoute(20240511021500L), rc);

		assertThat(returnDay()).isEqualTo(LocalDate.of(2024, 5, 11));
	}

	@Test
	void withSettlementTheDayTheDeviceSentStands() throws Exception {
		// With settlement active, the 2024-05-12 sent by the device is kept, though the driving
		// day is 2024-05-10.
		ReflectionTestUtils.setField(ws, "settlementActive", true);

		ws.setRouteControlInfoForEndRoute(endRoute(20240512183000L), rc);

		assertThat(returnDay()).isEqualTo(LocalDate.of(2024, 5, 12));
	}

	@Test
	void reliefDriverNeedsTheEmployeeIDAndNumber() throws Exception {
		TransactionDTO end = endRoute(20240510183000L);
		// Only the employee number is set here, so the route control must not be marked as having
		// a relief driver.
		end.setLong2(310L);
		ws.setRouteControlInfoForEndRoute(end, rc);
		assertThat(rc.isReliefDriver()).isFalse();

		// The same transaction is sent again with the driver ID 88 added; with both values set,
		// the driver carries ID 88 and employee number 310.
		end.setLong1(88L);
		ws.setRouteControlInfoForEndRoute(end, rc);
		assertThat(rc.isReliefDriver()).isTrue();
		assertThat(rc.getDriver().getID()).isEqualTo(88);
		assertThat(rc.getDriver().getEmployeeNumber()).isEqualTo(310);
	}
}
