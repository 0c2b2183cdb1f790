/*
 * Reissue price built on GenericPrice, adding a parent ID held as a raw long that is 0 until set.
 */
package obvatia.bl.customer;

public class CustomerReissuePrice extends GenericPrice {

	private long parentID;

	public CustomerReissuePrice() {
		this(-1);
	}

	public CustomerReissuePrice(long id) {
		super(id);
	}

	public long getParentID() {
		return parentID;
	}

	public void setParentID(long parentID) {
		this.parentID = parentID;
	}
}
