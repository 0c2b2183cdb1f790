/*
 * Holds a code and a description for a link to a delivery point, each set through a plain setter.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class DeliveryPointLink extends PersistentObject {

	public DeliveryPointLink() {
		this(-1);
	}

	public DeliveryPointLink(long id) {
		super(id);
	}

	private String code;
	private String description;

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
