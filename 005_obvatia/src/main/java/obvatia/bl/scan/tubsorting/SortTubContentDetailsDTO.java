package obvatia.bl.scan.tubsorting;

import obvatia.bl.PersistentObject;

public class SortTubContentDetailsDTO extends PersistentObject {

	public SortTubContentDetailsDTO() {
		this(-1);
	}

	public SortTubContentDetailsDTO(long id) {
		super(id);
	}
}
