/*
 * Records one scan event for a container: which container was scanned, the transaction type, where
 * and when, and the stay before and after. Container.makeScan fills most fields from the container
 * at call time and leaves routeControl and scanStation for the caller. Each accessor reads or
 * writes a single field with no checks.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.TransactionType;

import java.sql.Timestamp;

public class ContainerScan extends PersistentObject {

	/**
	 * prevStay and stay are stored as given, and nothing here checks that they differ.
	 */
	private Stay prevStay;
	private Stay stay;
	private BusinessUnit businessUnit;
	private DistributionPoint distributionPoint;
	private RouteControl routeControl;
	private String scanStation;
	/**
	 * makeScan sets this from the system clock; a scan built any other way keeps it null until it
	 * is set.
	 */
	private Timestamp scanTimestamp;
	private Container container;
	private TransactionType transactionType;

	public ContainerScan() {
		// Passes -1 as the id to PersistentObject.
		this(-1);
	}

	public ContainerScan(long id) {
		super(id);
	}

	public Stay getPrevStay() {
		return prevStay;
	}

	public void setPrevStay(Stay prevStay) {
		this.prevStay = prevStay;
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public void setScanStation(String scanStation) {
		this.scanStation = scanStation;
	}

	public void setScanTimestamp(Timestamp scanTimestamp) {
		this.scanTimestamp = scanTimestamp;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public String getScanStation() {
		return scanStation;
	}

	public Timestamp getScanTimestamp() {
		return scanTimestamp;
	}

	public Container getContainer() {
		return container;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}
}
