/*
 * Models one line of an internet order: the article as product, size definition and finishing
 * method, with a quantity, a minimum stock, a standard delivery amount, a type and a status. The
 * line does not point back to its InternetOrder; the order holds its lines in a list.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class InternetOrderLine extends PersistentObject {

	private FinishingMethod finishingMethod;
	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * A boxed Integer, unlike the other counts, so null stays distinct from 0. Unboxing
	 * getStandardDeliveryAmount into an int throws NullPointerException when the value is null.
	 */
	private Integer standardDeliveryAmount;
	private int status;
	private int minStock;
	private int quantity;
	/**
	 * This class defines no constants for type or status and checks no range for either.
	 */
	private int type;

	public InternetOrderLine() {
		this(-1);
	}

	public InternetOrderLine(long id) {
		super(id);
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public Integer getStandardDeliveryAmount() {
		return standardDeliveryAmount;
	}

	public void setStandardDeliveryAmount(Integer standardDeliveryAmount) {
		this.standardDeliveryAmount = standardDeliveryAmount;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setMinStock(int minStock) {
		this.minStock = minStock;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getMinStock() {
		return minStock;
	}

	public int getQuantity() {
		return quantity;
	}

	public int getType() {
		return type;
	}
}
