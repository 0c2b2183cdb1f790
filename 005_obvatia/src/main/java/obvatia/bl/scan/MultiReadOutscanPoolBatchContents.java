/*
 * Holds one product-and-size row of a multi-read outscan pool batch. It keeps ordered, approved,
 * delivered, actually delivered and scanned quantities, two balances, and the product, size and
 * finishing method as text. Each field is set through a plain setter that stores the value
 * unchecked, and the class computes nothing itself. So balance and balanceBasedOnActualDelivery
 * hold whatever the caller passes, not a figure derived from the quantities held here.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class MultiReadOutscanPoolBatchContents extends PersistentObject {

	private long actualDelivery;
	private long approvedQuantity;
	private long balance;
	private long balanceBasedOnActualDelivery;
	private String finishingMethodDescription;
	private String productCode;
	private String productDescription;
	private long quantityDelivered;
	private long quantityOrdered;
	private long quantityScanned;
	private String sizeDescription;

	public MultiReadOutscanPoolBatchContents() {
		// Delegates with -1 as the id, so all counts start at 0 and the codes and descriptions at
		// null.
		this(-1);
	}

	public MultiReadOutscanPoolBatchContents(long id) {
		super(id);
	}

	public void setActualDelivery(long actualDelivery) {
		this.actualDelivery = actualDelivery;
	}

	public void setApprovedQuantity(long approvedQuantity) {
		this.approvedQuantity = approvedQuantity;
	}

	public void setBalance(long balance) {
		this.balance = balance;
	}

	public void setBalanceBasedOnActualDelivery(long balanceBasedOnActualDelivery) {
		this.balanceBasedOnActualDelivery = balanceBasedOnActualDelivery;
	}

	public void setFinishingMethodDescription(String finishingMethodDescription) {
		this.finishingMethodDescription = finishingMethodDescription;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public void setQuantityDelivered(long quantityDelivered) {
		this.quantityDelivered = quantityDelivered;
	}

	public void setQuantityOrdered(long quantityOrdered) {
		this.quantityOrdered = quantityOrdered;
	}

	public void setQuantityScanned(long quantityScanned) {
		this.quantityScanned = quantityScanned;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}
}
