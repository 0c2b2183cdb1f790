/*
 * Persistent pair of a component string and a value string, built like SystemUserWebGridSettings
 * but with no user link. Both strings stay null until set, and the no-argument constructor passes
 * -1 as id.
 */
package obvatia.bl.applicationaccess.webX;

import obvatia.bl.PersistentObject;

public class DefaultWebGridSettings extends PersistentObject {

	private String component;
	private String value;
	public DefaultWebGridSettings() {
		this(-1);
	}

	public DefaultWebGridSettings(long id) {
		super(id);
	}

	public void setComponent(String component) {
		this.component = component;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getComponent() {
		return component;
	}

	public String getValue() {
		return value;
	}
}
