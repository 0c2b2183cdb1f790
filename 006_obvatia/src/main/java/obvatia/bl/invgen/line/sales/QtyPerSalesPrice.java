package obvatia.bl.invgen.line.sales;

/** Quantity issued at one sales price for one work order line. */
public class QtyPerSalesPrice {
	private double price;
	private int qty;
	private long woleId;

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getQty() {
		return qty;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}

	public long getWoleId() {
		return woleId;
	}

	public void setWoleId(long woleId) {
		this.woleId = woleId;
	}
}
