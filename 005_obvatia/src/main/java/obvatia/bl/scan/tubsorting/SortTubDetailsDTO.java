package obvatia.bl.scan.tubsorting;

import obvatia.bl.PersistentObject;

public class SortTubDetailsDTO extends PersistentObject {

	public SortTubDetailsDTO() {
		this(-1);
	}

	public SortTubDetailsDTO(long id) {
		super(id);
	}
}
