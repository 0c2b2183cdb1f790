package obvatia.bl.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.billing.SoilHistory;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.util.ABSDateUtils;

import java.util.ArrayList;

/**
 * A straight even return as the deliveries screen shows it: the record with its route control, the
 * delivered quantity and the records and soil count line it is linked to.
 */
public class DeliveryOrPickUp extends StraightEvenReturn {

	/**
	 * A raw list, so its elements are not type-checked. The getter hands out this list itself, so
	 * callers change this object's list directly.
	 */
	private ArrayList linkedStrEvenReturnRecords = new ArrayList<>();
	/**
	 * Starts at -1, while qtyDelivered starts at 0.
	 */
	private long packingNotePerDelSchemeID = -1;
	private int qtyDelivered;
	private RouteControl routeControl;
	private SoilCountLine soilCountLine;

	public DeliveryOrPickUp() {
		this(-1);
	}

	public DeliveryOrPickUp(long id) {
		super(id);
	}

	public ArrayList getLinkedStrEvenReturnRecords() {
		return linkedStrEvenReturnRecords;
	}

	public long getPackingNotePerDelSchemeID() {
		return packingNotePerDelSchemeID;
	}

	public int getQtyDelivered() {
		return qtyDelivered;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public SoilCountLine getSoilCountLine() {
		return soilCountLine;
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
		straightEvenReturn.setStop(getStop());
		straightEvenReturn.setDistributionPoint(getDistributionPoint());
		straightEvenReturn.setDeliveryScheme(getDeliveryScheme());
		straightEvenReturn.setProduct(getProduct());
		straightEvenReturn.setSizeDefinition(getSizeDefinition());
		straightEvenReturn.setFinishingMethod(getFinishingMethod());
		straightEvenReturn.setPackingNoteLine(getPackingNoteLine());
		straightEvenReturn.setProcessBusinessUnit(getProcessBusinessUnit());
		// The expected quantity is the delivered one: a delivery of 5 creates a return that
		// expects 5 back. The other fields share the same objects with this record.
		straightEvenReturn.setQtyExpected(qtyDelivered);
		return straightEvenReturn;
	}

	/**
	 * The soil history of the returned quantity, booked on the pick up date for the stop's
	 * customer and the given invoice business unit.
	 */
	public SoilHistory createSoilHistory(BusinessUnit invoiceBusinessUnit) {
		SoilHistory soilHistory = new SoilHistory();
		// The stop with its customer, the product and the size definition must be non-null, or a
		// NullPointerException is thrown. The links carry only their ids.
		soilHistory.setCustomerLink(new CustomerLink(getStop().getCustomer().getID()));
		soilHistory.setDistributionPoint(getDistributionPoint());
		soilHistory.setProductLink(new ProductLink(getProduct().getID()));
		soilHistory.setSizeDefinitionLink(new SizeDefinitionLink(getSizeDefinition().getID()));
		soilHistory.setProcessBusinessUnit(getProcessBusinessUnit());
		soilHistory.setInvoiceBusinessUnit(invoiceBusinessUnit);
		soilHistory.setReceivingDate(getPickUpDate());
		// Day, week and year all come from the pick up date. The year is read through the week
		// helper, which keeps it paired with the week number.
		soilHistory.setDayNumber(ABSDateUtils.getABSDayOfWeek(getPickUpDate()));
		soilHistory.setWeek(ABSDateUtils.getWeekNumber(getPickUpDate()));
		soilHistory.setYear(ABSDateUtils.getYearNumberOfWeek(getPickUpDate()));
		// The soil quantity is the returned quantity, not qtyDelivered.
		soilHistory.setQuantitySoil(getQtyReturned());
		return soilHistory;
	}
}
