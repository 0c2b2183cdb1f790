package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class DistributionPointInfoDTO extends PersistentObject {

	public DistributionPointInfoDTO() {
		this(-1);
	}

	public DistributionPointInfoDTO(long id) {
		super(id);
	}
}
