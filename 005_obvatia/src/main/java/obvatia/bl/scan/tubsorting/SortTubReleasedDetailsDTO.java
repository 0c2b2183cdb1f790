package obvatia.bl.scan.tubsorting;

import obvatia.bl.PersistentObject;

public class SortTubReleasedDetailsDTO extends PersistentObject {

	public SortTubReleasedDetailsDTO() {
		this(-1);
	}

	public SortTubReleasedDetailsDTO(long id) {
		super(id);
	}
}
