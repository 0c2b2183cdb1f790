package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class ComportConfiguration extends PersistentObject {

	public ComportConfiguration() {
		this(-1);
	}

	public ComportConfiguration(long id) {
		super(id);
	}
}
