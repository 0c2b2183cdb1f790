/*
 * Records a counted delivery quantity for one mix of cleanroom batch, delivery date, distribution
 * point, finishing method, product and size, and can be tied to a packing note. Each accessor
 * reads or writes one field directly, with no checks and no derived values.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

public class CleanCountDelivery extends PersistentObject {

	/**
	 * References are stored as given, so changes made to those objects elsewhere are seen through
	 * the getters.
	 */
	private CleanroomBatch cleanroomBatch;
	private Date deliveryDate;
	private DistributionPoint distributionPoint;
	private FinishingMethod finishingMethod;
	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * quantity and quantityCOG are two separate counts that both start at 0, and setting one never
	 * changes the other.
	 */
	private int quantity;
	private int quantityCOG;
	/**
	 * Null until setPackingNote is called.
	 */
	private PackingNote packingNote;

	public CleanCountDelivery() {
		// Passes -1 as the id to PersistentObject.
		this(-1);
	}

	public CleanCountDelivery(long id) {
		super(id);
	}

	public CleanroomBatch getCleanroomBatch() {
		return cleanroomBatch;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public Product getProduct() {
		return product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getQuantityCOG() {
		return quantityCOG;
	}

	public void setQuantityCOG(int quantityCOG) {
		this.quantityCOG = quantityCOG;
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public void setCleanroomBatch(CleanroomBatch cleanroomBatch) {
		this.cleanroomBatch = cleanroomBatch;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}
}
