package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;

public class DTORouteCheckInReviewStatus extends PersistentObject {

	public DTORouteCheckInReviewStatus() {
		this(-1);
	}

	public DTORouteCheckInReviewStatus(long id) {
		super(id);
	}
}
