/*
 * Tests ReplacementRenewalProcedure with its three data delegates replaced by Mockito mocks, so no
 * database is used. The tests read the dates and lists that the procedure sets on the objects
 * passed in, and verify which objects it stores through storeInfo.
 */
package obvatia.dal.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.dal.billing.PDReplacementRenewal;
import obvatia.dto.garment.DTOWoReplacement;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * Replacement and renewal: the dates of the new lines roll up to their work order, and the
 * modification slots of the replaced wearer inventory.
 */
@ExtendWith(MockitoExtension.class)
class ReplacementRenewalProcedureTest {

	/**
	 * The maximum date, which the procedure treats as "no date" when it rolls line dates up to the
	 * work order.
	 */
	private static final Date MAX = ABSDateUtils.getABSMaxDate();

	@Mock private PDWorkOrder pdWorkOrder;
	@Mock private PDWorkOrderLine pdWorkOrderLine;
	@Mock private PDReplacementRenewal pdReplacementRenewal;

	/**
	 * Mockito builds the procedure and puts the three mocks above into it.
	 */
	@InjectMocks
	private ReplacementRenewalProcedure procedure;

	/**
	 * The waiting-for-approval status. It is passed to every checkWorkOrderDates call, and the
	 * work order's own status is compared against it.
	 */
	private final Status waitForApprove = new Status(8);

	/**
	 * The work order starts with an empty, mutable line list, so the lines the procedure adds can
	 * be checked afterwards.
	 */
	private static WorkOrder workOrder(Status status, Date expected, Date shipping) {
		WorkOrder wo = new WorkOrder(1);
		wo.setStatus(status);
		wo.setExpectedCompleteDate(expected);
		wo.setInternalShippingDate(shipping);
		wo.setAllWorkOrderLines(new ArrayList<>());
		return wo;
	}

	private static WorkOrderLine line(Date expected, Date shipping) {
		WorkOrderLine wol = new WorkOrderLine();
		wol.setExpectedDate(expected);
		wol.setInternalShippingDate(shipping);
		return wol;
	}

	@Test
	void laterLineDatesMoveTheWorkOrderAndTheMaximumDateCountsAsNone() throws Exception {
		WorkOrder wo = workOrder(new Status(2), Date.valueOf("2030-01-10"), MAX);
		WorkOrderLine wol = line(Date.valueOf("2030-01-12"), Date.valueOf("2030-01-05"));
		WorkOrderLine freeOfCharge = line(Date.valueOf("2030-01-11"), MAX);

		// The expected date rises from 01-10 to 01-12, the later of 01-12 and 01-11. The shipping
		// date of the order is the maximum date, so the line's earlier 01-05 is taken, and the
		// free-of-charge line's maximum date is ignored. The call answers true and stores the
		// order.
		assertTrue(procedure.checkWorkOrderDates(-1, new DTOWoReplacement(), null, waitForApprove, wo, null, wol, freeOfCharge, false));

		assertEquals(Date.valueOf("2030-01-12"), wo.getExpectedCompleteDate());
		assertEquals(Date.valueOf("2030-01-05"), wo.getInternalShippingDate());
		assertEquals(List.of(wol, freeOfCharge), wo.getAllWorkOrderLines());
		verify(pdWorkOrder).storeInfo(wo);
	}

	@Test
	void aWorkOrderWaitingForApprovalGivesItsLineNoDatesAndStaysUnstored() throws Exception {
		// Here the order's status is the waiting status itself. The procedure therefore answers
		// false, sets both line dates to the maximum date, stores the line and leaves the order as
		// it was.
		WorkOrder wo = workOrder(waitForApprove, Date.valueOf("2030-01-10"), Date.valueOf("2030-01-08"));
		WorkOrderLine wol = line(Date.valueOf("2030-01-12"), Date.valueOf("2030-01-09"));

		assertFalse(procedure.checkWorkOrderDates(-1, new DTOWoReplacement(), null, waitForApprove, wo, null, wol, null, false));

		assertEquals(MAX, wol.getExpectedDate());
		assertEquals(MAX, wol.getInternalShippingDate());
		assertEquals(Date.valueOf("2030-01-10"), wo.getExpectedCompleteDate());
		verify(pdWorkOrderLine).storeInfo(wol);
		verify(pdWorkOrder, never()).storeInfo(wo);
	}

	@Test
	void modificationSlotsAreLeftOutKeptOrInserted() throws Exception {
		WearerInventory wi = new WearerInventory(30);
		wi.setProduct(new Product(40));
		WearerInventoryModification kept = new WearerInventoryModification(50);
		// MockitoExtension uses strict stubs, so the test also fails if this stub is never used.
		when(pdReplacementRenewal.getModification(30, 40, (short) 2)).thenReturn(kept);
		ReplacementRenewal replace = new ReplacementRenewal();
		// Slot 0 with ID -2 is expected to add nothing. Slot 1 with ID -1 takes the stored
		// modification for sequence 2. Slot 2 with ID 7 becomes a new entry with sequence 3 and
		// database flag 'I', so the sequence is the slot index plus one.
		replace.setDestModification(0, new Modification(-2));
		replace.setDestModification(1, new Modification(-1));
		replace.setDestModification(2, new Modification(7));

		procedure.setWearerInventoryModifications(replace, wi);

		ArrayList<WearerInventoryModification> modifications = wi.getAllModifications();
		assertEquals(2, modifications.size());
		assertSame(kept, modifications.get(0));
		assertEquals(7, modifications.get(1).getID());
		assertEquals(3, modifications.get(1).getSequenceNumber());
		assertEquals('I', modifications.get(1).getDbFlag());
	}
}
