/*
 * One validated entry of a batch: an id code, whether validation passed, an error message, a
 * status description and a to-be-ragged flag.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class MultiReadDirectIssuePoolBatchContents extends PersistentObject {

	private boolean validatedOK;
	private String errorMessage;
	private String IDCode;
	private String statusDescription;
	/**
	 * A Boolean wrapper, unlike validatedOK, so it can be null as a third state besides true and
	 * false; unboxing it while null throws NullPointerException.
	 */
	private Boolean toBeRagged;

	public MultiReadDirectIssuePoolBatchContents() {
		this(-1);
	}

	public MultiReadDirectIssuePoolBatchContents(long id) {
		super(id);
	}

	public boolean isValidatedOK() {
		return validatedOK;
	}

	public void setValidatedOK(boolean validatedOK) {
		this.validatedOK = validatedOK;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setIDCode(String IDCode) {
		this.IDCode = IDCode;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}

	public void setToBeRagged(Boolean toBeRagged) {
		this.toBeRagged = toBeRagged;
	}
}
