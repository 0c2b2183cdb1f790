package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

public class DTOItemDetailsRouteReturns extends PersistentObject {

	public DTOItemDetailsRouteReturns() {
		this(-1);
	}

	public DTOItemDetailsRouteReturns(long id) {
		super(id);
	}
}
