/*
 * Holds the values gathered for one scanned bag tag: the tag's code and planned delivery date, the
 * route and stop it is assigned to, the pick-up date, route and stop, and the customer, packing
 * note and stay it belongs to. Each field is a plain value with a getter, a setter or both, and
 * nothing is checked when it is set. A field that is never set keeps its Java default: 0 for ids
 * and numbers, and null for dates, strings and the day. The String overload of setDay and the int
 * overload of setRouteTextColor are the only setters that change the value they are given.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;

import java.sql.Date;
import java.sql.Time;

public class BagTagScanInfo extends PersistentObject {

	private String bagTagIDCode;
	/**
	 * A java.sql.Date carries a calendar date only; the route's time-of-day deadline is kept
	 * separately in routePackingDeadLine.
	 */
	private Date bagTagPlannedDeliveryDate;
	private long bagTagRouteControlID;
	private long bagTagStopID;
	private long customerID;
	private long dipID;
	private long packingNoteID;
	private long routeId;
	private int stayNr;
	/**
	 * Set either as a full Day object or, through the String overload, as a new Day that carries
	 * only a description.
	 */
	private Day day;
	private Date pickUpDate;
	private long pickUpStopID;
	private long pikUpRouteID;
	private int priority;
	private String routeColor;
	private String routeDesc;
	private long routeNumber;
	/**
	 * A java.sql.Time, so it holds a time of day with no date attached.
	 */
	private Time routePackingDeadLine;
	private String routeTextColor;
	/**
	 * Kept as text rather than a timestamp, so it is stored exactly as given and is never parsed
	 * or compared as a time here.
	 */
	private String scanTime;

	public BagTagScanInfo() {
		this(-1);
	}

	public BagTagScanInfo(long id) {
		super(id);
	}

	public String getBagTagIDCode() {
		return bagTagIDCode;
	}

	public Date getBagTagPlannedDeliveryDate() {
		return bagTagPlannedDeliveryDate;
	}

	public void setBagTagPlannedDeliveryDate(Date bagTagPlannedDeliveryDate) {
		this.bagTagPlannedDeliveryDate = bagTagPlannedDeliveryDate;
	}

	public long getBagTagRouteControlID() {
		return bagTagRouteControlID;
	}

	public void setBagTagRouteControlID(long bagTagRouteControlID) {
		this.bagTagRouteControlID = bagTagRouteControlID;
	}

	public long getBagTagStopID() {
		return bagTagStopID;
	}

	public void setBagTagStopID(long bagTagStopID) {
		this.bagTagStopID = bagTagStopID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public long getDipID() {
		return dipID;
	}

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public long getRouteId() {
		return routeId;
	}

	public void setRouteId(long routeId) {
		this.routeId = routeId;
	}

	public int getStayNr() {
		return stayNr;
	}

	public void setDay(Day day) {
		this.day = day;
	}

	/** Sets the day by its description only (in the session language), as the scan shows it. */
	public void setDay(String dayDescription) {
		// Each call builds a new Day, so a Day set earlier through the other overload is replaced
		// rather than updated, and every field of the new Day except its description stays at
		// whatever new Day() gives it.
		Day described = new Day();
		described.setDescription(dayDescription);
		this.day = described;
	}

	public void setPickUpDate(Date pickUpDate) {
		this.pickUpDate = pickUpDate;
	}

	public void setPickUpStopID(long pickUpStopID) {
		this.pickUpStopID = pickUpStopID;
	}

	public void setPikUpRouteID(long pikUpRouteID) {
		this.pikUpRouteID = pikUpRouteID;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setRouteColor(String routeColor) {
		this.routeColor = routeColor;
	}

	public void setRouteDesc(String routeDesc) {
		this.routeDesc = routeDesc;
	}

	public void setRouteNumber(long routeNumber) {
		this.routeNumber = routeNumber;
	}

	public void setRoutePackingDeadLine(Time routePackingDeadLine) {
		this.routePackingDeadLine = routePackingDeadLine;
	}

	public void setRouteTextColor(String routeTextColor) {
		this.routeTextColor = routeTextColor;
	}

	/** Sets the text colour of the route from its RGB value. */
	public void setRouteTextColor(int routeTextColor) {
		// The colour is stored as decimal text, so white, 0xFFFFFF, becomes "16777215". The String
		// overload stores its argument unchanged, so callers that use both overloads put two
		// different formats into the same field.
		this.routeTextColor = String.valueOf(routeTextColor);
	}

	public void setScanTime(String scanTime) {
		this.scanTime = scanTime;
	}

	public void setBagTagIDCode(String bagTagIDCode) {
		this.bagTagIDCode = bagTagIDCode;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public void setDipID(long dipID) {
		this.dipID = dipID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public void setStayNr(int stayNr) {
		this.stayNr = stayNr;
	}

	public long getPickUpStopID() {
		return pickUpStopID;
	}
}
