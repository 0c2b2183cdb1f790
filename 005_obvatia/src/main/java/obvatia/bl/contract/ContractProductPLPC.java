/*
 * PersistentObject subclass pointing at one ProductListPerCustomer through a single field, null
 * until setPlpc is called; the no-argument constructor passes -1 as the id.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;

public class ContractProductPLPC extends PersistentObject {

	public ContractProductPLPC() {
		this(-1);
	}

	public ContractProductPLPC(long id) {
		super(id);
	}

	private ProductListPerCustomer plpc;

	public void setPlpc(ProductListPerCustomer plpc) {
		this.plpc = plpc;
	}

	public ProductListPerCustomer getPlpc() {
		return plpc;
	}
}
