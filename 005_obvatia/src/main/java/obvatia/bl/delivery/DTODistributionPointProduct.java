package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * Fields have getters only, so each keeps its Java default (a null date and zero IDs) unless
 * assigned within this class.
 */
public class DTODistributionPointProduct extends PersistentObject {

	private Date deliveryDate;
	private long distributionPointID;
	private long finshingMethodID;
	private long productID;
	private long sizeID;

	/**
	 * Delegates with an ID of -1 so both constructors reach the single superclass constructor.
	 */
	public DTODistributionPointProduct() {
		this(-1);
	}

	public DTODistributionPointProduct(long id) {
		super(id);
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public long getFinshingMethodID() {
		return finshingMethodID;
	}

	public long getProductID() {
		return productID;
	}

	public long getSizeID() {
		return sizeID;
	}
}
