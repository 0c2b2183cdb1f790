package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

public class WorkstationUHFReader extends PersistentObject {

	public WorkstationUHFReader() {
		this(-1);
	}

	public WorkstationUHFReader(long id) {
		super(id);
	}
}
