package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.garment.PDWearerTempAssignment;
import obvatia.dal.scan.PDDeliveryLoad;
import obvatia.dal.scan.PDDeliveryLoadDetail;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Temporary assignment of a scanned pool garment to a wearer for a delivery lot: the garment is
 * registered on the lot's open line of the wearer for its product and size and assigned to the
 * wearer until it comes back; the lot closes once all its lines are delivered.
 */
@Service
@Scope("prototype")
public class TemporaryAssignPoolProcess implements MethodObject {

	/** The garment was assigned and registered on the lot. */
	public static final int ASSIGNED = 0;
	/** The lot has no open line of the wearer for the garment's product and size. */
	public static final int NO_OPEN_LINE = 1;
	/** The garment is assigned already. */
	public static final int ALREADY_ASSIGNED = 2;

	private PDDeliveryLoad pdDeliveryLoad;
	private PDDeliveryLoadDetail pdDeliveryLoadDetail;
	private PDWearerTempAssignment pdWearerTempAssignment;

	public int processTemporaryAssignPoolGarments(UniqueItemScanInfo uisi, WearerEmployment we, DeliveryLoad dl) throws ServerArchipelException {
		// This is checked before the lot is looked at. A garment that is assigned already gives
		// ALREADY_ASSIGNED even when the lot has no open line for it.
		if (pdWearerTempAssignment.alreadyAssigned(uisi.getId())) {
			return ALREADY_ASSIGNED;
		}
		// The line is found by lot, wearer employment and garment. The lookup only returns a line
		// that is still open.
		DeliveryLoadDetail detail = pdDeliveryLoadDetail.getOpenDeliveryLoadDetailForWearerEmployment(dl.getID(), we.getID(), uisi.getId());
		if (detail == null) {
			return NO_OPEN_LINE;
		}
		pdDeliveryLoadDetail.registerTemporaryAssignment(detail.getID(), uisi.getId(), we.getID());
		// The status is updated after the registration, so the garment just registered counts when
		// deciding whether all lines are delivered.
		pdDeliveryLoad.updateDeliveryLoadStatus(dl.getID());
		return ASSIGNED;
	}
}
