package obvatia.x.model.billing.routecheckin;

import java.io.Serializable;

/**
 * A contact status offered in the follow-up note popup: its label and status code.
 */
public class ContactStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both fields are final, so a status never changes after it is built.
	 */
	private final String label;
	private final int value;

	public ContactStatus(String label, int value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public int getValue() {
		return value;
	}
}
