/*
 * Persistent component and value string pair with the same shape as DefaultWebGridSettings;
 * neither string is checked, and both are null until their setters run.
 */
package obvatia.bl.applicationaccess.webX;

import obvatia.bl.PersistentObject;

public class SystemUserWebGridSettings extends PersistentObject {

	private String component;
	private String value;

	public SystemUserWebGridSettings() {
		this(-1);
	}

	public SystemUserWebGridSettings(long id) {
		super(id);
	}

	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
