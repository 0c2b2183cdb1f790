/*
 * Holds the details of an item for route returns: primary ID, product description and route code.
 */
package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

public class DTOItemDetailsRouteReturns extends PersistentObject {

	private String primaryID;
	private String productDescription;
	private String routeCode;

	/**
	 * Delegates with an id of -1 to the id constructor.
	 */
	public DTOItemDetailsRouteReturns() {
		this(-1);
	}

	public DTOItemDetailsRouteReturns(long id) {
		super(id);
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public String getRouteCode() {
		return routeCode;
	}

	public void setRouteCode(String routeCode) {
		this.routeCode = routeCode;
	}
}
