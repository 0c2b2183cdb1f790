/*
 * Records delivery proof details for a packing note: an integer email status, external and
 * internal identifiers, and two proof flags. Only the email status has a getter; the other fields
 * can only be set.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class PackingNotePod extends PersistentObject {

	/**
	 * Plain int code with no range check; getEmailStatus returns whatever was last set, and 0
	 * before that.
	 */
	private int emailStatus;
	private String externalId;
	private String internalId;
	private boolean internalProofOfDelivery;
	private boolean proofOfDelivery;

	public PackingNotePod() {
		this(-1);
	}

	public PackingNotePod(long id) {
		super(id);
	}

	public void setEmailStatus(int emailStatus) {
		this.emailStatus = emailStatus;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public void setInternalId(String internalId) {
		this.internalId = internalId;
	}

	public void setInternalProofOfDelivery(boolean internalProofOfDelivery) {
		this.internalProofOfDelivery = internalProofOfDelivery;
	}

	public void setProofOfDelivery(boolean proofOfDelivery) {
		this.proofOfDelivery = proofOfDelivery;
	}

	public int getEmailStatus() {
		return emailStatus;
	}
}
