/*
 * Serializable holder of a single product id, set through either the constructor or the setter;
 * the no-argument constructor leaves it at 0.
 */
package obvatia.dto.product;

import java.io.Serializable;

public class DTOProductForConsNote implements Serializable {

	private long productID;

	public DTOProductForConsNote() {
	}

	public DTOProductForConsNote(long productID) {
		this.productID = productID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}
}
