/*
 * Holds the quantities for one product and size pair: the quantity to deliver, the part that
 * cannot be reduced, and the total ordered. Each pair is identified by an id plus a code and a
 * description.
 */
package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;

public class DTOLinenSmoothenerQuantities extends PersistentObject {

	/**
	 * Product and size each come as an id plus a code and a description; only the ids have getters
	 * here.
	 */
	private String productCode;
	private String productDescription;
	private long productID;
	/**
	 * No check ties qtyNotReducible, qtyToDeliver and totalOrderedQty together, so callers must
	 * keep whatever relation they need, for example that the quantity to deliver does not fall
	 * below the part that cannot be reduced.
	 */
	private int qtyNotReducible;
	private int qtyToDeliver;
	private String sizeCode;
	private String sizeDescription;
	private long sizeID;
	private int totalOrderedQty;

	public DTOLinenSmoothenerQuantities() {
		this(-1);
	}

	public DTOLinenSmoothenerQuantities(long id) {
		super(id);
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public void setQtyNotReducible(int qtyNotReducible) {
		this.qtyNotReducible = qtyNotReducible;
	}

	public void setQtyToDeliver(int qtyToDeliver) {
		this.qtyToDeliver = qtyToDeliver;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}

	public void setSizeID(long sizeID) {
		this.sizeID = sizeID;
	}

	public void setTotalOrderedQty(int totalOrderedQty) {
		this.totalOrderedQty = totalOrderedQty;
	}

	public long getProductID() {
		return productID;
	}

	public long getSizeID() {
		return sizeID;
	}

	public int getQtyToDeliver() {
		return qtyToDeliver;
	}

	public int getTotalOrderedQty() {
		return totalOrderedQty;
	}

	public int getQtyNotReducible() {
		return qtyNotReducible;
	}
}
