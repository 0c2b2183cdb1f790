package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class RouteExtraInfo extends PersistentObject {

	private int paymentCollectionConfirm;

	public RouteExtraInfo() {
		this(-1);
	}

	public RouteExtraInfo(long id) {
		super(id);
	}

	public void setPaymentCollectionConfirm(int paymentCollectionConfirm) {
		this.paymentCollectionConfirm = paymentCollectionConfirm;
	}
}
