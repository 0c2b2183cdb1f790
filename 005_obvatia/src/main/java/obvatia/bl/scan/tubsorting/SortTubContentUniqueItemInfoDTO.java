package obvatia.bl.scan.tubsorting;

import obvatia.bl.PersistentObject;

public class SortTubContentUniqueItemInfoDTO extends PersistentObject {

	public SortTubContentUniqueItemInfoDTO() {
		this(-1);
	}

	public SortTubContentUniqueItemInfoDTO(long id) {
		super(id);
	}
}
