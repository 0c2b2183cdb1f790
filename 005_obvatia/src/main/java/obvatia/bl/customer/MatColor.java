/*
 * A persistent mat color entry: a sequence number, an int type, a Color, a product line link and
 * the long id of a MatOrderingInfo. It implements IPOChild and carries a char dbFlag that this
 * class only stores and returns.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Color;

public class MatColor extends PersistentObject implements IPOChild {

	/**
	 * Kept as a plain long id rather than a MatOrderingInfo reference, and it reads 0 until set.
	 */
	private long matOrderingInfoID;

	public MatColor() {
		this(-1);
	}

	public MatColor(long id) {
		super(id);
	}

	private int sequenceNumber;
	private int matColorType;
	private Color color;
	private ProductListPerCustomer productListPerCustomer;
	/**
	 * Holds the char zero value until setDbFlag runs.
	 */
	private char dbFlag;

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public int getMatColorType() {
		return matColorType;
	}

	public void setMatColorType(int matColorType) {
		this.matColorType = matColorType;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public long getMatOrderingInfoID() {
		return matOrderingInfoID;
	}

	public void setMatOrderingInfoID(long matOrderingInfoID) {
		this.matOrderingInfoID = matOrderingInfoID;
	}
}
