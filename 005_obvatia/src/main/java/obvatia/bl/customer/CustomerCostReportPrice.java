/*
 * Extends GenericPrice with a parentID stored as given; the no-argument constructor passes -1 up.
 */
package obvatia.bl.customer;

public class CustomerCostReportPrice extends GenericPrice {

	private long parentID;

	public CustomerCostReportPrice() {
		this(-1);
	}

	public CustomerCostReportPrice(long id) {
		super(id);
	}

	public long getParentID() {
		return parentID;
	}

	public void setParentID(long parentID) {
		this.parentID = parentID;
	}
}
