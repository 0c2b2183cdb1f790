/*
 * Carries a selected product, its size definition, a customer-related id and whether the item is
 * customer-owned. The class exposes getters only.
 */
package obvatia.bl.issueworkordersinbatch;

import java.io.Serializable;

public class DTOProductSelected implements Serializable {

	private long productID;
	private long sizeDefinitionID;
	private long customerRelatedID;
	private boolean customerOwned;

	public long getProductID() {
		return productID;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public long getCustomerRelatedID() {
		return customerRelatedID;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}
}
