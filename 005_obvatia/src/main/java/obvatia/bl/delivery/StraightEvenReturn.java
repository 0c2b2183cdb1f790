/*
 * Records a return of one product, in one size and finishing method, from a distribution point. It
 * keeps the pick-up date, the expected and returned quantities, and a Status. It also links the
 * delivery scheme, packing note line, processing business unit and stop, plus flags for end of
 * contract and the yearly stop. Only field access is defined, so the class neither compares
 * quantities nor changes the status itself.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

public class StraightEvenReturn extends PersistentObject {

	private Date pickUpDate;
	/**
	 * qtyExpected and qtyReturned are separate ints that both start at 0. With 10 expected and 7
	 * returned, nothing here stores or computes the shortfall of 3.
	 */
	private int qtyExpected;
	private DeliveryScheme deliveryScheme;
	private DistributionPoint distributionPoint;
	private boolean endContract;
	private FinishingMethod finishingMethod;
	private boolean inYearlyStop;
	private PackingNoteLine packingNoteLine;
	private BusinessUnit processBusinessUnit;
	private Product product;
	private int qtyReturned;
	private SizeDefinition sizeDefinition;
	/**
	 * This uses the Status class of this package, which carries a code and a statusType.
	 */
	private Status status;
	/**
	 * Stop comes from the billing package, not from delivery.
	 */
	private Stop stop;

	public StraightEvenReturn() {
		this(-1);
	}

	public StraightEvenReturn(long id) {
		super(id);
	}

	public Date getPickUpDate() {
		return pickUpDate;
	}

	public void setPickUpDate(Date pickUpDate) {
		this.pickUpDate = pickUpDate;
	}

	public int getQtyExpected() {
		return qtyExpected;
	}

	public void setQtyExpected(int qtyExpected) {
		this.qtyExpected = qtyExpected;
	}

	public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
		this.deliveryScheme = deliveryScheme;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public void setEndContract(boolean endContract) {
		this.endContract = endContract;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public void setInYearlyStop(boolean inYearlyStop) {
		this.inYearlyStop = inYearlyStop;
	}

	public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
		this.packingNoteLine = packingNoteLine;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
		this.processBusinessUnit = processBusinessUnit;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setQtyReturned(int qtyReturned) {
		this.qtyReturned = qtyReturned;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public DeliveryScheme getDeliveryScheme() {
		return deliveryScheme;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public PackingNoteLine getPackingNoteLine() {
		return packingNoteLine;
	}

	public BusinessUnit getProcessBusinessUnit() {
		return processBusinessUnit;
	}

	public Product getProduct() {
		return product;
	}

	public int getQtyReturned() {
		return qtyReturned;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public Status getStatus() {
		return status;
	}

	public Stop getStop() {
		return stop;
	}
}
