/*
 * Carries one route-and-date row of totals, namely scans out and in and counts out and in, plus
 * the route's depot, driver, truck, dates, packing deadline and status codes. The row is filled
 * field by field through setters. Both constructors end in PersistentObject(long), and the
 * no-argument one passes -1 as the id.
 */
package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.sql.Time;

public class DTOScansAndCountsPerRouteDate extends PersistentObject {

	/**
	 * The four totals are long and start at 0, so a total whose setter never runs reads as zero
	 * rather than as missing. Of the four, only scansOut can be read back through this class.
	 */
	private long scansOut;
	private long countsIn;
	private long countsOut;
	private long scansIn;
	private String depotCode;
	private String driverName;
	private Date drivingDate;
	private Date originalDrivingDate;
	/**
	 * java.sql.Time keeps only a time of day, so any date that belongs with this deadline has to
	 * come from another field.
	 */
	private Time packingDeadline;
	private int packingStatus;
	private String routeDescription;
	private long routeId;
	private long routeNumber;
	private int soilCountStatus;
	private String truckCode;

	public DTOScansAndCountsPerRouteDate() {
		this(-1);
	}

	public DTOScansAndCountsPerRouteDate(long id) {
		super(id);
	}

	public long getScansOut() {
		return scansOut;
	}

	public void setScansOut(long scansOut) {
		this.scansOut = scansOut;
	}

	public void setCountsIn(long countsIn) {
		this.countsIn = countsIn;
	}

	public void setCountsOut(long countsOut) {
		this.countsOut = countsOut;
	}

	public void setScansIn(long scansIn) {
		this.scansIn = scansIn;
	}

	public void setDepotCode(String depotCode) {
		this.depotCode = depotCode;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public void setDrivingDate(Date drivingDate) {
		this.drivingDate = drivingDate;
	}

	public void setOriginalDrivingDate(Date originalDrivingDate) {
		this.originalDrivingDate = originalDrivingDate;
	}

	public void setPackingDeadline(Time packingDeadline) {
		this.packingDeadline = packingDeadline;
	}

	public void setPackingStatus(int packingStatus) {
		this.packingStatus = packingStatus;
	}

	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}

	public void setRouteId(long routeId) {
		this.routeId = routeId;
	}

	public void setRouteNumber(long routeNumber) {
		this.routeNumber = routeNumber;
	}

	public void setSoilCountStatus(int soilCountStatus) {
		this.soilCountStatus = soilCountStatus;
	}

	public void setTruckCode(String truckCode) {
		this.truckCode = truckCode;
	}
}
