/*
 * Holds extra data for a route: a payment collection confirm setting, a main route and a start
 * date for that main route. The main route is a full Route reference, and a Route can hold a
 * RouteExtraInfo in turn, so the two can refer to each other.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class RouteExtraInfo extends PersistentObject {

	private int paymentCollectionConfirm;
	private Route mainRoute;
	private Date mainRouteStartDate;

	public RouteExtraInfo() {
		this(-1);
	}

	public RouteExtraInfo(long id) {
		super(id);
	}

	public void setPaymentCollectionConfirm(int paymentCollectionConfirm) {
		this.paymentCollectionConfirm = paymentCollectionConfirm;
	}

	public void setMainRoute(Route mainRoute) {
		this.mainRoute = mainRoute;
	}

	public void setMainRouteStartDate(Date mainRouteStartDate) {
		this.mainRouteStartDate = mainRouteStartDate;
	}

	public Route getMainRoute() {
		return mainRoute;
	}

	public int getPaymentCollectionConfirm() {
		return paymentCollectionConfirm;
	}

	public Date getMainRouteStartDate() {
		return mainRouteStartDate;
	}
}
