package obvatia.bl.applicationaccess.webX;

import obvatia.bl.PersistentObject;
import org.springframework.stereotype.Component;

public class DefaultWebGridSettings extends PersistentObject {

	private Component component;

	public DefaultWebGridSettings() {
		this(-1);
	}

	public DefaultWebGridSettings(long id) {
		super(id);
	}

	public void setComponent(Component component) {
		this.component = component;
	}
}
