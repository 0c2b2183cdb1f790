package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class ImportShuttleDataDTO extends PersistentObject {

	public ImportShuttleDataDTO() {
		this(-1);
	}

	public ImportShuttleDataDTO(long id) {
		super(id);
	}
}
