/*
 * Unit tests of TruckLoadService against a Mockito mock of PDTruckLoad. Each test stubs one
 * data-access call, calls the matching service method and compares only the derived values:
 * statuses in one test and weights in the other.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.when;

import obvatia.bl.truckload.TruckLoadRouteStatus;
import obvatia.dal.delivery.PDTruckLoad;
import obvatia.rest.client.dtos.truckload.TruckLoadManagerPNContainer;
import obvatia.rest.client.dtos.truckload.TruckLoadRouteDetails;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * The truck load manager: the status of each route of a delivery day, and the weight of the
 * containers packed for a route.
 */
@ExtendWith(MockitoExtension.class)
class TruckLoadServiceTest {

	@Mock
	private PDTruckLoad pdTruckLoad;

	@InjectMocks
	private TruckLoadService service;

	/**
	 * Every route gets the same planned start time of 480; only the control start time, truck load
	 * status and packing status vary between the rows of the test.
	 */
	private static TruckLoadRouteDetails route(long startTime, int truckLoadStatus, int packingStatus) {
		TruckLoadRouteDetails route = new TruckLoadRouteDetails();
		route.setRouteStartTime(480);
		route.setRouteControlStartTime(startTime);
		route.setTruckLoadStatus(truckLoadStatus);
		route.setPackingStatus(packingStatus);
		return route;
	}

	private static TruckLoadManagerPNContainer container(String primaryID, double weight, double tare) {
		TruckLoadManagerPNContainer container = new TruckLoadManagerPNContainer();
		container.setContainerPrimaryID(primaryID);
		container.setWeight(weight);
		container.setTareWeight(tare);
		return container;
	}

	@Test
	void routeStatusGoesByPriorityAndLoadedRoutesCanBeHidden() throws Exception {
		// thenAnswer builds a fresh list on every call, so each of the two service calls below
		// starts from all five rows even if the service removes rows from the list it receives.
		when(pdTruckLoad.getRoutesDetailsPerDeliveryDay(20240105L)).thenAnswer(call -> new ArrayList<>(List.of(
				route(495, 3, 4), // started off its planned time: departed, whatever was loaded
				route(480, 3, 4), // started on its planned time counts as not departed
				route(-999, 4, 4),
				route(-999, 0, 4),
				route(-999, 1, 2))));

		// With true all five rows come back in input order: (495,3,4) departed, (480,3,4) loaded,
		// (-999,4,4) loading, (-999,0,4) packed and (-999,1,2) packing.
		List<TruckLoadRouteStatus> all = service.getRoutesDetailsPerDeliveryDay(20240105L, true).stream()
				.map(TruckLoadRouteDetails::getStatus).toList();
		List<TruckLoadRouteStatus> open = service.getRoutesDetailsPerDeliveryDay(20240105L, false).stream()
				.map(TruckLoadRouteDetails::getStatus).toList();

		assertEquals(List.of(TruckLoadRouteStatus.DEPARTED, TruckLoadRouteStatus.LOADED, TruckLoadRouteStatus.LOADING,
				TruckLoadRouteStatus.PACKED, TruckLoadRouteStatus.PACKING), all);
		// With false the departed and loaded routes are left out and the other three keep their
		// order.
		assertEquals(List.of(TruckLoadRouteStatus.LOADING, TruckLoadRouteStatus.PACKED, TruckLoadRouteStatus.PACKING), open);
	}

	@Test
	void tareCountsOncePerUniqueContainerAndOnEveryOtherRow() throws Exception {
		// Worked weights: the first K1 row is 10 + 3 = 13, and the second K1 row stays 5. Rows
		// without a primary ID each add their own tare: 4 + 2 = 6 and 6 + 2 = 8.
		when(pdTruckLoad.getPackingNoteContainersPerRoute(7L, true)).thenReturn(List.of(
				container("K1", 10, 3), container("K1", 5, 3), container(null, 4, 2), container(null, 6, 2)));

		// The route ID 7 and the flag true must match the stub exactly for these rows to be
		// returned.
		List<Double> weights = service.getPackingNoteContainersPerRoute(7L, true).stream()
				.map(TruckLoadManagerPNContainer::getWeight).toList();

		assertEquals(List.of(13.0, 5.0, 6.0, 8.0), weights);
	}
}
