/*
 * Models a reusable container: its type, its owning and current business units and customer, its
 * current and previous stay, scan times, weights, counters and the bundles it holds. Nearly every
 * member is a plain accessor over one field. makeScan is the one method with logic. It builds a
 * ContainerScan snapshot from the container's stay, previous stay and distribution point, stamped
 * with the system clock. Callers therefore set those fields to the new state before calling it if
 * the scan is to record that state.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.UserSession;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

public class Container extends PersistentObject {

	private BusinessUnit businessUnit;
	/**
	 * Held by reference, and the getter returns the same list, so a caller's changes alter this
	 * container's contents; null until set.
	 */
	private List<ContainerContentBundle> containerContentBundles;
	private ContainerType containerType;
	private Date dateActive;
	private Date dateInactive;
	private DistributionPoint distributionPoint;
	/**
	 * lastBusinessUnit and lastDistributionPoint are kept apart from businessUnit and
	 * distributionPoint, and nothing here keeps them in step.
	 */
	private BusinessUnit lastBusinessUnit;
	private DistributionPointLink lastDistributionPoint;
	/**
	 * In-scan and out-scan times are separate Timestamps, and nothing checks that one follows the
	 * other.
	 */
	private Timestamp lastInScanDate;
	private Timestamp lastOutScanDate;
	private int matCarryAllowed;
	private long numberOfDaysAtCustPrev;
	private long numberOfShipments;
	private BusinessUnit ownerBusinessUnit;
	private Customer ownerCustomer;
	private int packingStatus;
	/**
	 * makeScan copies this reference into the scan's previous stay next to stay, so both fields
	 * should hold the intended pair before a scan is made.
	 */
	private Stay prevStay;
	private String primaryID;
	private String secondaryID;
	private Stay stay;
	private Timestamp stayChangeDate;
	/**
	 * tareWeight and totalWeight are separate doubles, and totalWeight is not derived here from
	 * tareWeight or from the content bundles.
	 */
	private double tareWeight;
	private double totalWeight;
	private boolean usedByOtherBU;
	private ContainerTruckLoadDetailsDTO containerTruckLoadDetailsDTO;
	private boolean exchangeCart;
	private boolean exchangeCartReplacement;
	private Timestamp lastDisinfectionDate;
	/**
	 * Counters and note numbers are plain longs with no increment logic here, so callers set the
	 * new value themselves.
	 */
	private long lastNoteNumber;
	private long numberOfDesinfections;
	private int matCarryLoadStatus;

	public Container() {
		// Passes -1 as the id to PersistentObject.
		this(-1);
	}

	public Container(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public List<ContainerContentBundle> getContainerContentBundles() {
		return containerContentBundles;
	}

	public void setContainerContentBundles(List<ContainerContentBundle> containerContentBundles) {
		this.containerContentBundles = containerContentBundles;
	}

	public ContainerType getContainerType() {
		return containerType;
	}

	public void setContainerType(ContainerType containerType) {
		this.containerType = containerType;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public BusinessUnit getLastBusinessUnit() {
		return lastBusinessUnit;
	}

	public void setLastBusinessUnit(BusinessUnit lastBusinessUnit) {
		this.lastBusinessUnit = lastBusinessUnit;
	}

	public DistributionPointLink getLastDistributionPoint() {
		return lastDistributionPoint;
	}

	public void setLastDistributionPoint(DistributionPointLink lastDistributionPoint) {
		this.lastDistributionPoint = lastDistributionPoint;
	}

	public Timestamp getLastInScanDate() {
		return lastInScanDate;
	}

	public void setLastInScanDate(Timestamp lastInScanDate) {
		this.lastInScanDate = lastInScanDate;
	}

	public Timestamp getLastOutScanDate() {
		return lastOutScanDate;
	}

	public void setLastOutScanDate(Timestamp lastOutScanDate) {
		this.lastOutScanDate = lastOutScanDate;
	}

	public int getMatCarryAllowed() {
		return matCarryAllowed;
	}

	public void setMatCarryAllowed(int matCarryAllowed) {
		this.matCarryAllowed = matCarryAllowed;
	}

	public long getNumberOfDaysAtCustPrev() {
		return numberOfDaysAtCustPrev;
	}

	public void setNumberOfDaysAtCustPrev(long numberOfDaysAtCustPrev) {
		this.numberOfDaysAtCustPrev = numberOfDaysAtCustPrev;
	}

	public long getNumberOfShipments() {
		return numberOfShipments;
	}

	public void setNumberOfShipments(long numberOfShipments) {
		this.numberOfShipments = numberOfShipments;
	}

	public BusinessUnit getOwnerBusinessUnit() {
		return ownerBusinessUnit;
	}

	public void setOwnerBusinessUnit(BusinessUnit ownerBusinessUnit) {
		this.ownerBusinessUnit = ownerBusinessUnit;
	}

	public Customer getOwnerCustomer() {
		return ownerCustomer;
	}

	public void setOwnerCustomer(Customer ownerCustomer) {
		this.ownerCustomer = ownerCustomer;
	}

	public int getPackingStatus() {
		return packingStatus;
	}

	public void setPackingStatus(int packingStatus) {
		this.packingStatus = packingStatus;
	}

	public Stay getPrevStay() {
		return prevStay;
	}

	public void setPrevStay(Stay prevStay) {
		this.prevStay = prevStay;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public String getSecondaryID() {
		return secondaryID;
	}

	public void setSecondaryID(String secondaryID) {
		this.secondaryID = secondaryID;
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public Timestamp getStayChangeDate() {
		return stayChangeDate;
	}

	public void setStayChangeDate(Timestamp stayChangeDate) {
		this.stayChangeDate = stayChangeDate;
	}

	public double getTareWeight() {
		return tareWeight;
	}

	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}

	public double getTotalWeight() {
		return totalWeight;
	}

	public void setTotalWeight(double totalWeight) {
		this.totalWeight = totalWeight;
	}

	public boolean isUsedByOtherBU() {
		return usedByOtherBU;
	}

	public void setUsedByOtherBU(boolean usedByOtherBU) {
		this.usedByOtherBU = usedByOtherBU;
	}

	public void setContainerTruckLoadDetailsDTO(ContainerTruckLoadDetailsDTO containerTruckLoadDetailsDTO) {
		this.containerTruckLoadDetailsDTO = containerTruckLoadDetailsDTO;
	}

	public void setExchangeCart(boolean exchangeCart) {
		this.exchangeCart = exchangeCart;
	}

	public void setExchangeCartReplacement(boolean exchangeCartReplacement) {
		this.exchangeCartReplacement = exchangeCartReplacement;
	}

	public void setLastDisinfectionDate(Timestamp lastDisinfectionDate) {
		this.lastDisinfectionDate = lastDisinfectionDate;
	}

	public void setLastNoteNumber(long lastNoteNumber) {
		this.lastNoteNumber = lastNoteNumber;
	}

	public void setNumberOfDesinfections(long numberOfDesinfections) {
		this.numberOfDesinfections = numberOfDesinfections;
	}

	public Timestamp getLastDisinfectionDate() {
		return lastDisinfectionDate;
	}

	public long getLastNoteNumber() {
		return lastNoteNumber;
	}

	public long getNumberOfDesinfections() {
		return numberOfDesinfections;
	}

	public void setMatCarryLoadStatus(int matCarryLoadStatus) {
		this.matCarryLoadStatus = matCarryLoadStatus;
	}

	/**
	 * A scan of this container as it is now, time stamped now and booked on the session's
	 * business unit when a session is given.
	 */
	public ContainerScan makeScan(UserSession session, long transactionTypeID) {
		// The scan comes from the no-argument constructor, so it gets id -1, and its route control
		// and scan station stay null.
		ContainerScan scan = new ContainerScan();
		// The scan holds a reference to this container, not a copy.
		scan.setContainer(this);
		// Only the id is known here, and the TransactionType is built from it with no lookup.
		scan.setTransactionType(new TransactionType(transactionTypeID));
		// Stay, previous stay and distribution point are the references held at call time. Later
		// reassignment of this container's fields does not reach the scan, but changes inside
		// those shared objects do.
		scan.setStay(stay);
		scan.setPrevStay(prevStay);
		scan.setDistributionPoint(distributionPoint);
		// Read from System.currentTimeMillis, so two scans made in the same millisecond get equal
		// timestamps.
		scan.setScanTimestamp(new Timestamp(System.currentTimeMillis()));
		// With a null session the container's own businessUnit is used. With a session, that
		// session's business unit is used even if it is null.
		scan.setBusinessUnit(session != null ? session.getBusinessUnit() : businessUnit);
		return scan;
	}
}
