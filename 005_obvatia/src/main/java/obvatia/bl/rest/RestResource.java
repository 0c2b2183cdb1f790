/*
 * Records a resource name and an int usage value on a persistent entity; the class offers setters
 * for both and no getters.
 */
package obvatia.bl.rest;

import obvatia.bl.PersistentObject;

public class RestResource extends PersistentObject {

	private String resourceName;
	private int allowUsage;

	public RestResource() {
		this(-1);
	}

	public RestResource(long id) {
		super(id);
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public void setAllowUsage(int allowUsage) {
		this.allowUsage = allowUsage;
	}
}
