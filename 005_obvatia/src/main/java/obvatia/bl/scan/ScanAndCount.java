/*
 * Each public constructor fixes which of distributionPoint, productListPerCustomer or stop the
 * entry is for, and passes the four counts on through setCounts. key() then picks the identifying
 * object that both equals and hashCode use. Only the distribution point constructor sets
 * deliveryDate and routeDeliveryDateInfo; other constructors leave them null, and
 * productUniquePoolItem starts false.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;

import java.sql.Date;

/**
 * Counted and scanned quantities in and out for one distribution point, customer product line or
 * stop. Two of them are equal when they are for the same one of these (the distribution point
 * first, then the product line, then the stop), so a list holds one entry for each.
 */
public class ScanAndCount extends PersistentObject {

	private ProductListPerCustomer productListPerCustomer;
	private DistributionPoint distributionPoint;
	private Stop stop;
	private long countsIN;
	private long countsOUT;
	private long scansIN;
	private long scansOUT;
	private long scansOUTandIn;
	private Date deliveryDate;
	private DTORouteDeliveryDateInfo routeDeliveryDateInfo;
	private boolean productUniquePoolItem;

	public ScanAndCount(ProductListPerCustomer productListPerCustomer, long countsIN, long countsOUT, long scansIN, long scansOUT) {
		this();
		this.productListPerCustomer = productListPerCustomer;
		setCounts(countsIN, countsOUT, scansIN, scansOUT);
	}

	/**
	 * Same as the five-value product line constructor, then also sets scansOUTandIn, the only
	 * constructor that does.
	 */
	public ScanAndCount(ProductListPerCustomer productListPerCustomer, long countsIN, long countsOUT, long scansIN, long scansOUT,
			long scansOUTandIn) {
		this(productListPerCustomer, countsIN, countsOUT, scansIN, scansOUT);
		this.scansOUTandIn = scansOUTandIn;
	}

	public ScanAndCount(Stop stop, long countsIN, long countsOUT, long scansIN, long scansOUT) {
		this();
		this.stop = stop;
		setCounts(countsIN, countsOUT, scansIN, scansOUT);
	}

	public ScanAndCount(DistributionPoint distributionPoint, long countsIN, long countsOUT, long scansIN, long scansOUT, Date deliveryDate,
			DTORouteDeliveryDateInfo routeDeliveryDateInfo) {
		this();
		this.distributionPoint = distributionPoint;
		setCounts(countsIN, countsOUT, scansIN, scansOUT);
		this.deliveryDate = deliveryDate;
		this.routeDeliveryDateInfo = routeDeliveryDateInfo;
	}

	/**
	 * Every public constructor goes through this one, directly or through another constructor, so
	 * each entry starts with id -1.
	 */
	private ScanAndCount() {
		super(-1);
	}

	/**
	 * Fills the four counts the constructors share. scansOUTandIn is left out, so it stays 0
	 * unless the six-value constructor or setScansOUTandIn sets it.
	 */
	private void setCounts(long countsIN, long countsOUT, long scansIN, long scansOUT) {
		this.countsIN = countsIN;
		this.countsOUT = countsOUT;
		this.scansIN = scansIN;
		this.scansOUT = scansOUT;
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	/**
	 * When neither distributionPoint nor productListPerCustomer is set, stop is the key. Calling
	 * this after the entry is in a HashSet or HashMap changes its hash, and the entry can then no
	 * longer be found there. For an entry with a distribution point it does not change the key.
	 */
	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public long getCountsIN() {
		return countsIN;
	}

	public void setCountsIN(long countsIN) {
		this.countsIN = countsIN;
	}

	public long getCountsOUT() {
		return countsOUT;
	}

	public void setCountsOUT(long countsOUT) {
		this.countsOUT = countsOUT;
	}

	public long getScansIN() {
		return scansIN;
	}

	public void setScansIN(long scansIN) {
		this.scansIN = scansIN;
	}

	public long getScansOUT() {
		return scansOUT;
	}

	public void setScansOUT(long scansOUT) {
		this.scansOUT = scansOUT;
	}

	public long getScansOUTandIn() {
		return scansOUTandIn;
	}

	public void setScansOUTandIn(long scansOUTandIn) {
		this.scansOUTandIn = scansOUTandIn;
	}

	public boolean isProductUniquePoolItem() {
		return productUniquePoolItem;
	}

	public void setProductUniquePoolItem(boolean productUniquePoolItem) {
		this.productUniquePoolItem = productUniquePoolItem;
	}

	/**
	 * For an entry built with a Stop of id 12, distributionPoint and productListPerCustomer are
	 * null, so the stop is returned. An entry built with a distribution point returns that point
	 * even if setStop is called later.
	 */
	private PersistentObject key() {
		if (distributionPoint != null) {
			return distributionPoint;
		}
		return productListPerCustomer != null ? productListPerCustomer : stop;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ScanAndCount)) {
			return false;
		}
		PersistentObject key = key();
		PersistentObject otherKey = ((ScanAndCount) obj).key();
		// Two entries with no key at all are equal; an entry with no key never equals one that has
		// a key.
		if (key == null || otherKey == null) {
			return key == otherKey;
		}
		// Comparing classes keeps different kinds of key apart. A distribution point of id 7 and a
		// product line of id 7 share hash 7 but are not equal, while two entries for distribution
		// point 7 are equal even when their counts differ.
		return key.getClass() == otherKey.getClass() && key.getID() == otherKey.getID();
	}

	@Override
	public int hashCode() {
		PersistentObject key = key();
		// Long.hashCode folds the 64-bit id into an int; an entry with no key hashes to 0, which
		// matches equals treating two such entries as equal.
		return key == null ? 0 : Long.hashCode(key.getID());
	}
}
