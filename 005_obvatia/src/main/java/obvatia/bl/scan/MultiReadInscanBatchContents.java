/*
 * One summary row: product code and description, size description and a long quantity, filled in
 * through setters.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class MultiReadInscanBatchContents extends PersistentObject {

	private String productCode;
	private String productDescription;
	/**
	 * A long, so it defaults to 0 and can hold counts above Integer.MAX_VALUE.
	 */
	private long quantity;
	private String sizeDescription;

	public MultiReadInscanBatchContents() {
		this(-1);
	}

	public MultiReadInscanBatchContents(long id) {
		super(id);
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}
}
