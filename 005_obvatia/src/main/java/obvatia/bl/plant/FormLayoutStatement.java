/*
 * Holds one boolean, chargeStatementHandling, which starts false and has a setter but no getter in
 * this class.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class FormLayoutStatement extends PersistentObject {

	private boolean chargeStatementHandling;

	public FormLayoutStatement() {
		this(-1);
	}

	public FormLayoutStatement(long id) {
		super(id);
	}

	public void setChargeStatementHandling(boolean chargeStatementHandling) {
		this.chargeStatementHandling = chargeStatementHandling;
	}
}
