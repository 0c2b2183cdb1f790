package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

public class DTOSmartBarcodeInfoRouteReturns extends PersistentObject {

	public DTOSmartBarcodeInfoRouteReturns() {
		this(-1);
	}

	public DTOSmartBarcodeInfoRouteReturns(long id) {
		super(id);
	}
}
