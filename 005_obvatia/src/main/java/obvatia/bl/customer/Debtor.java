/*
 * A Customer subtype that adds an ownDebtor flag, which can be set here, and EDI information from
 * the gateway's customer DTOs, which can be read here.
 */
package obvatia.bl.customer;

import obvatia.rest.gateway.dtos.customer.CustomerEDIInfo;


public class Debtor extends Customer {

	public Debtor() {
		this(-1);
	}

	public Debtor(long id) {
		super(id);
	}

	private boolean ownDebtor;
	private CustomerEDIInfo customerEDIInfo;

	public void setOwnDebtor(boolean ownDebtor) {
		this.ownDebtor = ownDebtor;
	}

	public CustomerEDIInfo getCustomerEDIInfo() {
		return customerEDIInfo;
	}
}
