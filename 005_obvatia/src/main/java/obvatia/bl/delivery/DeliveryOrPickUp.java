package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.billing.SoilHistory;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.util.ArrayList;

public class DeliveryOrPickUp extends PersistentObject {

	private DeliveryScheme deliveryScheme;
	private DistributionPoint distributionPoint;
	private FinishingMethod finishingMethod;
	private ArrayList linkedStrEvenReturnRecords = new ArrayList<>();
	private PackingNoteLine packingNoteLine;
	private long packingNotePerDelSchemeID = -1;
	private Date pickUpDate;
	private BusinessUnit processBusinessUnit;
	private Product product;
	private int qtyDelivered;
	private int qtyExpected;
	private int qtyReturned;
	private RouteControl routeControl;
	private SizeDefinition sizeDefinition;
	private SoilCountLine soilCountLine;
	private Stop stop;

	public DeliveryOrPickUp() {
		this(-1);
	}

	public DeliveryOrPickUp(long id) {
		super(id);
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

	public ArrayList getLinkedStrEvenReturnRecords() {
		return linkedStrEvenReturnRecords;
	}

	public PackingNoteLine getPackingNoteLine() {
		return packingNoteLine;
	}

	public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
		this.packingNoteLine = packingNoteLine;
	}

	public long getPackingNotePerDelSchemeID() {
		return packingNotePerDelSchemeID;
	}

	public Date getPickUpDate() {
		return pickUpDate;
	}

	public void setPickUpDate(Date pickUpDate) {
		this.pickUpDate = pickUpDate;
	}

	public BusinessUnit getProcessBusinessUnit() {
		return processBusinessUnit;
	}

	public Product getProduct() {
		return product;
	}

	public int getQtyDelivered() {
		return qtyDelivered;
	}

	public int getQtyExpected() {
		return qtyExpected;
	}

	public void setQtyExpected(int qtyExpected) {
		this.qtyExpected = qtyExpected;
	}

	public int getQtyReturned() {
		return qtyReturned;
	}

	public void setQtyReturned(int qtyReturned) {
		this.qtyReturned = qtyReturned;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public SoilCountLine getSoilCountLine() {
		return soilCountLine;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
		this.deliveryScheme = deliveryScheme;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
		this.processBusinessUnit = processBusinessUnit;
	}

	public void setSoilCountLine(SoilCountLine soilCountLine) {
		this.soilCountLine = soilCountLine;
	}

	/**
	 * The straight even return that picks up what was delivered: same stop, delivery point,
	 * article and scheme, expecting the delivered quantity back.
	 */
	public StraightEvenReturn createFutureStraightEvenReturn() {
		StraightEvenReturn straightEvenReturn = new StraightEvenReturn();
		straightEvenReturn.setStop(stop);
		straightEvenReturn.setDistributionPoint(distributionPoint);
		straightEvenReturn.setDeliveryScheme(deliveryScheme);
		straightEvenReturn.setProduct(product);
		straightEvenReturn.setSizeDefinition(sizeDefinition);
		straightEvenReturn.setFinishingMethod(finishingMethod);
		straightEvenReturn.setPackingNoteLine(packingNoteLine);
		straightEvenReturn.setProcessBusinessUnit(processBusinessUnit);
		straightEvenReturn.setQtyExpected(qtyDelivered);
		return straightEvenReturn;
	}

	/**
	 * The soil history of the returned quantity, booked on the pick up date for the stop's
	 * customer and the given invoice business unit.
	 */
	public SoilHistory createSoilHistory(BusinessUnit invoiceBusinessUnit) {
		SoilHistory soilHistory = new SoilHistory();
		soilHistory.setCustomerLink(new CustomerLink(stop.getCustomer().getID()));
		soilHistory.setDistributionPoint(distributionPoint);
		soilHistory.setProductLink(new ProductLink(product.getID()));
		soilHistory.setSizeDefinitionLink(new SizeDefinitionLink(sizeDefinition.getID()));
		soilHistory.setProcessBusinessUnit(processBusinessUnit);
		soilHistory.setInvoiceBusinessUnit(invoiceBusinessUnit);
		soilHistory.setReceivingDate(pickUpDate);
		soilHistory.setDayNumber(ABSDateUtils.getABSDayOfWeek(pickUpDate));
		soilHistory.setWeek(ABSDateUtils.getWeekNumber(pickUpDate));
		soilHistory.setYear(ABSDateUtils.getYearNumberOfWeek(pickUpDate));
		soilHistory.setQuantitySoil(qtyReturned);
		return soilHistory;
	}
}
