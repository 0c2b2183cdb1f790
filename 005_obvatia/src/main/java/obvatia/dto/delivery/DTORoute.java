package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryScheme;

public class DTORoute extends PersistentObject {

	private String routeCode;
	private DeliveryScheme deliveryScheme;
	private String description;
	private int printOrderForm;
	private boolean spareRoute;

	public DTORoute() {
		this(-1);
	}

	public DTORoute(long id) {
		super(id);
	}

	public String getRouteCode() {
		return routeCode;
	}

	public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
		this.deliveryScheme = deliveryScheme;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPrintOrderForm(int printOrderForm) {
		this.printOrderForm = printOrderForm;
	}

	public void setSpareRoute(boolean spareRoute) {
		this.spareRoute = spareRoute;
	}
}
