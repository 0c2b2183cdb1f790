package obvatia.dto.customer;

import obvatia.bl.PersistentObject;
import java.sql.Date;

public class DTORouteDeliveryDateInfo extends PersistentObject {

	public DTORouteDeliveryDateInfo() {
		this(-1);
	}

	public DTORouteDeliveryDateInfo(long id) {
		super(id);
	}

	private long routeNumber;
	private Date deliveryDate;
	private String routeDescription;

	public long getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(long routeNumber) {
		this.routeNumber = routeNumber;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public String getRouteDescription() {
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}
}
