package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Timestamp;

public class UniqueORPack extends PersistentObject {

	private PackingNoteLine assemblePackingNoteLine;
	private FinishingMethod finishingMethod;
	private long primaryID;
	private Product product;
	private SizeDefinition sizeDefinition;
	private Status status;
	private Employee deliveryEmployee;
	private Timestamp deliveryTimestamp;

	public UniqueORPack() {
		this(-1);
	}

	public UniqueORPack(long id) {
		super(id);
	}

	public PackingNoteLine getAssemblePackingNoteLine() {
		return assemblePackingNoteLine;
	}

	public void setAssemblePackingNoteLine(PackingNoteLine assemblePackingNoteLine) {
		this.assemblePackingNoteLine = assemblePackingNoteLine;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public long getPrimaryID() {
		return primaryID;
	}

	public Product getProduct() {
		return product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public Status getStatus() {
		return status;
	}

	public void setDeliveryEmployee(Employee deliveryEmployee) {
		this.deliveryEmployee = deliveryEmployee;
	}

	public void setDeliveryTimestamp(Timestamp deliveryTimestamp) {
		this.deliveryTimestamp = deliveryTimestamp;
	}

	public Employee getDeliveryEmployee() {
		return deliveryEmployee;
	}

	public Timestamp getDeliveryTimestamp() {
		return deliveryTimestamp;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public void setPrimaryID(long primaryID) {
		this.primaryID = primaryID;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
}
