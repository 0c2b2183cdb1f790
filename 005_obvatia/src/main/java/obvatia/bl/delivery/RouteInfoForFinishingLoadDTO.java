/*
 * Gathers loading figures for one route on a driving date: maximum capacity, counts of loaded and
 * not-loaded containers, and the route ID. Only the driving date can be read back, because the
 * counts and the ID have setters but no getters, and no total or remaining capacity is computed
 * from them here.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class RouteInfoForFinishingLoadDTO extends PersistentObject {

	private int maxCapacity;
	private int noContainerLoaded;
	private int noContainerNotLoaded;
	private Date routeControlDrivingDate;
	private long routeID;

	public RouteInfoForFinishingLoadDTO() {
		this(-1);
	}

	public RouteInfoForFinishingLoadDTO(long id) {
		super(id);
	}

	public void setMaxCapacity(int maxCapacity) {
		this.maxCapacity = maxCapacity;
	}

	public void setNoContainerLoaded(int noContainerLoaded) {
		this.noContainerLoaded = noContainerLoaded;
	}

	public void setNoContainerNotLoaded(int noContainerNotLoaded) {
		this.noContainerNotLoaded = noContainerNotLoaded;
	}

	public Date getRouteControlDrivingDate() {
		return routeControlDrivingDate;
	}

	public void setRouteControlDrivingDate(Date routeControlDrivingDate) {
		this.routeControlDrivingDate = routeControlDrivingDate;
	}

	public void setRouteID(long routeID) {
		this.routeID = routeID;
	}
}
