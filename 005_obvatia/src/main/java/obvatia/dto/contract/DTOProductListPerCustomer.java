/*
 * Links a customer id to a product id, a size definition id and a finishing method id under a
 * PersistentObject id.
 */
package obvatia.dto.contract;

import obvatia.bl.PersistentObject;

public class DTOProductListPerCustomer extends PersistentObject {

	public DTOProductListPerCustomer() {
		this(-1);
	}

	public DTOProductListPerCustomer(long id) {
		super(id);
	}

	/**
	 * All four ids are primitive longs with plain getters and setters, so each reads 0 until set
	 * and no id is checked against another.
	 */
	private long sizeDefinitionID;
	private long customerID;
	private long productID;
	private long finishingMethodID;

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}
}
