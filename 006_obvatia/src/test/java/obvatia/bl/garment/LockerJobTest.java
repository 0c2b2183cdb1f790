package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertThrows;

import obvatia.JobServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.customer.DeliveryPoint;

import org.junit.jupiter.api.Test;

/**
 * A locker occupied through the client's garment manager is made for its customer; the same bank and
 * locker of the customer once more is refused.
 */
class LockerJobTest {

	@Test
	void aDuplicateLockerIsRefused() throws Exception {
		JobServer server = JobServer.get();
		Customer customer = server.inServerSession(mgr -> CustomerJobTest.customer(mgr, server, 9310, 3));
		DeliveryPoint deliveryPoint = new DeliveryPoint();
		deliveryPoint.setCode("DPL9310");
		deliveryPoint.setActive(true);
		deliveryPoint.setCustomer(customer);
		// The delivery point is stored before the client call, because the locker points to it.
		server.inServerSession(mgr -> mgr.genericCreate(deliveryPoint));
		IGarmentMgr garment = server.client().getGarmentMgr(null);
		// The first call makes the locker. The second sends a fresh Locker with the same bank B1
		// and locker L1, so it is refused for its codes, not for being the same object.
		garment.updateLockerStatus(locker(deliveryPoint), customer, null, null);
		assertThrows(LockerAlreadyExistsException.class, () -> garment.updateLockerStatus(locker(deliveryPoint), customer, null, null));
	}

	private static Locker locker(DeliveryPoint deliveryPoint) {
		Locker locker = new Locker();
		locker.setBank("B1");
		locker.setLocker("L1");
		locker.setDeliveryPoint(deliveryPoint);
		return locker;
	}
}
