package obvatia.bl.applicationaccess.webX;

import obvatia.bl.PersistentObject;

public class DefaultWebGridSettings extends PersistentObject {

	public DefaultWebGridSettings() {
		this(-1);
	}

	public DefaultWebGridSettings(long id) {
		super(id);
	}

}
