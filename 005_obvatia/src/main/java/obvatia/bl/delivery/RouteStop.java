/*
 * Describes one stop on a route: the customer, delivery point, opening hours and contact, its
 * sequence and timing, its active and instruction date ranges, invoicing flags and status values.
 * It points back to its owning Route, and can also point to a return route, to another RouteStop
 * held as movedRouteStop and to a specific sort batch definition. As an IPOChild it carries a char
 * dbFlag through getDbFlag and setDbFlag.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.customer.DeliveryScheme;

import java.sql.Date;
import java.util.List;
import obvatia.bl.applicationaccess.DialogFlexFields;

public class RouteStop extends PersistentObject implements IPOChild {

	/**
	 * Active and inactive dates are separate fields; isActive reads only the active boolean and
	 * does not compare either date.
	 */
	private Date activeDate;
	private ContactPerson contactPerson;
	private String containerNumber;
	private Customer customer;
	private DeliveryPointOpeningHour DPOpenHours;
	/**
	 * Integer fee with no unit or range check here.
	 */
	private int deliveryFee;
	private DeliveryPoint deliveryPoint;
	/**
	 * Held as an int; values outside 0 to 100 are not rejected.
	 */
	private int expectedSortPercentage;
	private Date inactiveDate;
	/**
	 * Instruction start and end dates are stored independently, and nothing here checks that the
	 * end follows the start.
	 */
	private Date instructionsEndDate;
	private Date instructionsStartDate;
	/**
	 * Link to another RouteStop; chains of these links are not checked for cycles here.
	 */
	private RouteStop movedRouteStop;
	private Route returnRoute;
	private String routListInstructions;
	/**
	 * Route holds its stops in allRouteStops while each stop points back through this field; the
	 * two sides are set separately, so callers must keep them in step.
	 */
	private Route route;
	/**
	 * Service and travel minutes are stored separately and never summed here.
	 */
	private int serviceMinutes;
	private int soilTickets;
	/**
	 * A short, so setSortSequence takes only values from -32768 to 32767, and callers holding an
	 * int must cast.
	 */
	private short sortSequence;
	private SortBatchDefinition specificSortBatchDefinition;
	/**
	 * The stop is linked by its numeric ID rather than by a Stop object.
	 */
	private long stopID;
	private int stopNumber;
	/**
	 * Int code passed through unchanged.
	 */
	private int stopType;
	private int travelMinutes;
	private boolean active;
	/**
	 * Can only be written, through setHasDeliveryStop; the same holds for maxFreqDeliveryScheme,
	 * routeStopCode, sortBatchInscanned and hasRoutListInstructions.
	 */
	private boolean hasDeliveryStop;
	private boolean invoiceBuThisBu;
	private boolean invoiceLinkedToStop;
	private DeliveryScheme maxFreqDeliveryScheme;
	private String routeStopCode;
	/**
	 * A long; getStopStatus returns exactly what was last set, and 0 before that.
	 */
	private long stopStatus;
	private long sortBatchInscanned;
	/**
	 * Holds the char default until setDbFlag is called.
	 */
	private char dbFlag;
	private boolean hasRoutListInstructions;
	/**
	 * Null until setAllDialogFlexFields is called; the getter returns the same list object that
	 * was passed in.
	 */
	private List<DialogFlexFields> allDialogFlexFields;

	public RouteStop() {
		this(-1);
	}

	public RouteStop(long id) {
		super(id);
	}

	public Date getActiveDate() {
		return activeDate;
	}

	public void setActiveDate(Date activeDate) {
		this.activeDate = activeDate;
	}

	public ContactPerson getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson) {
		this.contactPerson = contactPerson;
	}

	public String getContainerNumber() {
		return containerNumber;
	}

	public void setContainerNumber(String containerNumber) {
		this.containerNumber = containerNumber;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public DeliveryPointOpeningHour getDPOpenHours() {
		return DPOpenHours;
	}

	public void setDPOpenHours(DeliveryPointOpeningHour DPOpenHours) {
		this.DPOpenHours = DPOpenHours;
	}

	public int getDeliveryFee() {
		return deliveryFee;
	}

	public void setDeliveryFee(int deliveryFee) {
		this.deliveryFee = deliveryFee;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public int getExpectedSortPercentage() {
		return expectedSortPercentage;
	}

	public void setExpectedSortPercentage(int expectedSortPercentage) {
		this.expectedSortPercentage = expectedSortPercentage;
	}

	public Date getInactiveDate() {
		return inactiveDate;
	}

	public void setInactiveDate(Date inactiveDate) {
		this.inactiveDate = inactiveDate;
	}

	public Date getInstructionsEndDate() {
		return instructionsEndDate;
	}

	public void setInstructionsEndDate(Date instructionsEndDate) {
		this.instructionsEndDate = instructionsEndDate;
	}

	public Date getInstructionsStartDate() {
		return instructionsStartDate;
	}

	public void setInstructionsStartDate(Date instructionsStartDate) {
		this.instructionsStartDate = instructionsStartDate;
	}

	public RouteStop getMovedRouteStop() {
		return movedRouteStop;
	}

	public void setMovedRouteStop(RouteStop movedRouteStop) {
		this.movedRouteStop = movedRouteStop;
	}

	public Route getReturnRoute() {
		return returnRoute;
	}

	public void setReturnRoute(Route returnRoute) {
		this.returnRoute = returnRoute;
	}

	public String getRoutListInstructions() {
		return routListInstructions;
	}

	public void setRoutListInstructions(String routListInstructions) {
		this.routListInstructions = routListInstructions;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public int getServiceMinutes() {
		return serviceMinutes;
	}

	public void setServiceMinutes(int serviceMinutes) {
		this.serviceMinutes = serviceMinutes;
	}

	public int getSoilTickets() {
		return soilTickets;
	}

	public void setSoilTickets(int soilTickets) {
		this.soilTickets = soilTickets;
	}

	public short getSortSequence() {
		return sortSequence;
	}

	public void setSortSequence(short sortSequence) {
		this.sortSequence = sortSequence;
	}

	public SortBatchDefinition getSpecificSortBatchDefinition() {
		return specificSortBatchDefinition;
	}

	public void setSpecificSortBatchDefinition(SortBatchDefinition specificSortBatchDefinition) {
		this.specificSortBatchDefinition = specificSortBatchDefinition;
	}

	public long getStopID() {
		return stopID;
	}

	public void setStopID(long stopID) {
		this.stopID = stopID;
	}

	public int getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}

	public int getStopType() {
		return stopType;
	}

	public void setStopType(int stopType) {
		this.stopType = stopType;
	}

	public int getTravelMinutes() {
		return travelMinutes;
	}

	public void setTravelMinutes(int travelMinutes) {
		this.travelMinutes = travelMinutes;
	}

	public boolean isActive() {
		return active;
	}

	public void setHasDeliveryStop(boolean hasDeliveryStop) {
		this.hasDeliveryStop = hasDeliveryStop;
	}

	public boolean isInvoiceBuThisBu() {
		return invoiceBuThisBu;
	}

	public boolean isInvoiceLinkedToStop() {
		return invoiceLinkedToStop;
	}

	public long getStopStatus() {
		return stopStatus;
	}

	public void setInvoiceBuThisBu(boolean invoiceBuThisBu) {
		this.invoiceBuThisBu = invoiceBuThisBu;
	}

	public void setInvoiceLinkedToStop(boolean invoiceLinkedToStop) {
		this.invoiceLinkedToStop = invoiceLinkedToStop;
	}

	public void setMaxFreqDeliveryScheme(DeliveryScheme maxFreqDeliveryScheme) {
		this.maxFreqDeliveryScheme = maxFreqDeliveryScheme;
	}

	public void setRouteStopCode(String routeStopCode) {
		this.routeStopCode = routeStopCode;
	}

	public void setStopStatus(long stopStatus) {
		this.stopStatus = stopStatus;
	}

	public void setSortBatchInscanned(long sortBatchInscanned) {
		this.sortBatchInscanned = sortBatchInscanned;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	/**
	 * The only way to set hasRoutListInstructions; there is no matching getter.
	 */
	public void sethasRoutListInstructions(boolean hasRoutListInstructions) {
		this.hasRoutListInstructions = hasRoutListInstructions;
	}

	public List<DialogFlexFields> getAllDialogFlexFields() {
		return allDialogFlexFields;
	}

	public void setAllDialogFlexFields(List<DialogFlexFields> allDialogFlexFields) {
		this.allDialogFlexFields = allDialogFlexFields;
	}
}
