package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;

/**
 * Carries only an id. The review flags it covers are listed in ReviewCategory.
 */
public class DTORouteCheckInReviewStatus extends PersistentObject {

	public DTORouteCheckInReviewStatus() {
		this(-1);
	}

	public DTORouteCheckInReviewStatus(long id) {
		super(id);
	}

	/**
	 * The review flags of a route check-in; each name is the column of ROUTECONTROLEXTRAINFO that
	 * holds the flag.
	 */
	public enum ReviewCategory {
		INVOICEADJUSTMENTREVIEW,
		WEARERMAINTENANCEREVIEW,
		NEXTROUTEREVIEW
	}
}
