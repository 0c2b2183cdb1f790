package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;

public class DTOContainer extends PersistentObject {

	public DTOContainer() {
		this(-1);
	}

	public DTOContainer(long id) {
		super(id);
	}
}
