package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ProductListPerCustomer;

public class ScanAndCount extends PersistentObject {

	private int countsIN;
	private long countsOUT;
	private ProductListPerCustomer productListPerCustomer;
	private long scansIN;
	private long scansOUT;
	private int scansOUTandIn;
	private boolean productUniquePoolItem;
	private Stop stop;

	public ScanAndCount() {
		this(-1);
	}

	public ScanAndCount(long id) {
		super(id);
	}

	public int getCountsIN() {
		return countsIN;
	}

	public void setCountsIN(int countsIN) {
		this.countsIN = countsIN;
	}

	public long getCountsOUT() {
		return countsOUT;
	}

	public void setCountsOUT(long countsOUT) {
		this.countsOUT = countsOUT;
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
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

	public int getScansOUTandIn() {
		return scansOUTandIn;
	}

	public void setScansOUTandIn(int scansOUTandIn) {
		this.scansOUTandIn = scansOUTandIn;
	}

	public boolean isProductUniquePoolItem() {
		return productUniquePoolItem;
	}

	public void setProductUniquePoolItem(boolean productUniquePoolItem) {
		this.productUniquePoolItem = productUniquePoolItem;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}
}
