package obvatia.bl.customer.serviceevent;

import obvatia.bl.PersistentObject;

public class ServiceEventCharge extends PersistentObject {

	public ServiceEventCharge() {
		this(-1);
	}

	public ServiceEventCharge(long id) {
		super(id);
	}

	private int status;
	private int type;

	public void setStatus(int status) {
		this.status = status;
	}

	public void setType(int type) {
		this.type = type;
	}
}
