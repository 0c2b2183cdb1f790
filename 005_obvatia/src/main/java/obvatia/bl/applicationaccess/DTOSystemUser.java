package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class DTOSystemUser implements Serializable {

	private long id;

	public long getId() {
		return id;
	}
}
