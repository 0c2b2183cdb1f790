/*
 * Gathers everything known about one delivery scan: the customer, delivery point, department and
 * distribution point links, the address, route, route control, stop, transport article and unique
 * item, two delivery dates, and a set of quantity counts. The counts describe how much is late,
 * due in the future, dated or undated, not delivered, and the total. Callers fill it through the
 * setters, and DTODeliveryScansForGarmentDeliveryNotes groups instances of it in lists.
 */
package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.Route;
import obvatia.bl.scan.UniqueItemNonPool;

import java.sql.Date;

public class DTODeliveryScan extends PersistentObject {

	/**
	 * The customer, delivery point, department and distribution point are held as link objects,
	 * while deliveryPointFromDeliveryPointLink holds a DeliveryPoint itself.
	 */
	private CustomerLink customer;
	private Address deliveryAddress;
	private DeliveryPointLink deliveryPoint;
	private DeliveryPoint deliveryPointFromDeliveryPointLink;
	private DepartmentLink department;
	private DistributionPointLink distributionPoint;
	/**
	 * Both dates are java.sql.Date values that may be null; nothing here orders them against each
	 * other.
	 */
	private Date nextDelDate;
	private int numberDispatchCards;
	private Date plannedDelDate;
	/**
	 * All counts are ints that start at 0. The class checks neither that they are non-negative nor
	 * that the parts add up to qtyTotal.
	 */
	private int qtyNotDelivered;
	private int qtyNotDeliveredCOG;
	private int qtyTotal;
	private Route route;
	private RouteControl routeControl;
	private TransportArticle transportArticle;
	private int qtyToDeliver;
	private Stop stop;
	/**
	 * A single field, so one scan refers to at most one UniqueItemNonPool.
	 */
	private UniqueItemNonPool uniqueItem;
	/**
	 * qtyDelDate, qtyNoDate, qtyFuture and qtyLate are each set on their own; no count is derived
	 * from another.
	 */
	private int qtyDelDate;
	private int qtyNoDate;
	private int qtyFuture;
	private int qtyLate;

	public DTODeliveryScan() {
		this(-1);
	}

	public DTODeliveryScan(long id) {
		super(id);
	}

	public CustomerLink getCustomer() {
		return customer;
	}

	/**
	 * Like every setter here, this stores the given reference, not a copy, so later changes to the
	 * entity show through this DTO.
	 */
	public void setCustomer(CustomerLink customer) {
		this.customer = customer;
	}

	public Address getDeliveryAddress() {
		return deliveryAddress;
	}

	public void setDeliveryAddress(Address deliveryAddress) {
		this.deliveryAddress = deliveryAddress;
	}

	public DeliveryPointLink getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPointLink deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public DeliveryPoint getDeliveryPointFromDeliveryPointLink() {
		return deliveryPointFromDeliveryPointLink;
	}

	public DepartmentLink getDepartment() {
		return department;
	}

	public void setDepartment(DepartmentLink department) {
		this.department = department;
	}

	public DistributionPointLink getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPointLink distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public Date getNextDelDate() {
		return nextDelDate;
	}

	public void setNextDelDate(Date nextDelDate) {
		this.nextDelDate = nextDelDate;
	}

	public int getNumberDispatchCards() {
		return numberDispatchCards;
	}

	public Date getPlannedDelDate() {
		return plannedDelDate;
	}

	public void setPlannedDelDate(Date plannedDelDate) {
		this.plannedDelDate = plannedDelDate;
	}

	public int getQtyNotDelivered() {
		return qtyNotDelivered;
	}

	public void setQtyNotDelivered(int qtyNotDelivered) {
		this.qtyNotDelivered = qtyNotDelivered;
	}

	public int getQtyNotDeliveredCOG() {
		return qtyNotDeliveredCOG;
	}

	public void setQtyNotDeliveredCOG(int qtyNotDeliveredCOG) {
		this.qtyNotDeliveredCOG = qtyNotDeliveredCOG;
	}

	public int getQtyTotal() {
		return qtyTotal;
	}

	public void setQtyTotal(int qtyTotal) {
		this.qtyTotal = qtyTotal;
	}

	public Route getRoute() {
		return route;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public TransportArticle getTransportArticle() {
		return transportArticle;
	}

	public void setTransportArticle(TransportArticle transportArticle) {
		this.transportArticle = transportArticle;
	}

	public void setQtyToDeliver(int qtyToDeliver) {
		this.qtyToDeliver = qtyToDeliver;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public void setUniqueItem(UniqueItemNonPool uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public int getQtyDelDate() {
		return qtyDelDate;
	}

	public void setQtyDelDate(int qtyDelDate) {
		this.qtyDelDate = qtyDelDate;
	}

	public void setQtyNoDate(int qtyNoDate) {
		this.qtyNoDate = qtyNoDate;
	}

	public int getQtyNoDate() {
		return qtyNoDate;
	}

	public void setNumberDispatchCards(int numberDispatchCards) {
		this.numberDispatchCards = numberDispatchCards;
	}

	public int getQtyFuture() {
		return qtyFuture;
	}

	public void setQtyFuture(int qtyFuture) {
		this.qtyFuture = qtyFuture;
	}

	public int getQtyLate() {
		return qtyLate;
	}

	public void setQtyLate(int qtyLate) {
		this.qtyLate = qtyLate;
	}
}
