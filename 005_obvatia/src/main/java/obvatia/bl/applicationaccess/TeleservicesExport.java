package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class TeleservicesExport extends PersistentObject {

	private Contact contact;
	private int status;

	public TeleservicesExport() {
		this(-1);
	}

	public TeleservicesExport(long id) {
		super(id);
	}

	public Contact getContact() {
		return contact;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
