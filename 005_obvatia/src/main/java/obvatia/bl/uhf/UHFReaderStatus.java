package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

public class UHFReaderStatus extends PersistentObject {

	private int status;

	public UHFReaderStatus() {
		this(-1);
	}

	public UHFReaderStatus(long id) {
		super(id);
	}

	public int getStatus() {
		return status;
	}
}
