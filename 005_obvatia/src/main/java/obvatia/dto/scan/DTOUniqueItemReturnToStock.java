/*
 * Bundles a UniqueItem with its standard StockRoomLocation, a default StockRoom, a replacement
 * price, a residual ProductListPerCustomer and an int return action. All of these are set through
 * setters after construction. defaultStockRoom can be set but has no getter.
 */
package obvatia.dto.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.scan.UniqueItem;

public class DTOUniqueItemReturnToStock extends PersistentObject {

	private StockRoomLocation standardLocation;
	private UniqueItem uniqueItem;
	private StockRoom defaultStockRoom;
	/**
	 * replacementPrice is a double, so amounts are binary floating point; for example, 0.1 + 0.2
	 * gives 0.30000000000000004. Rounding is left to whoever reads the value.
	 */
	private double replacementPrice;
	private ProductListPerCustomer residualPlpc;
	/**
	 * returnAction starts at 0 until it is set. Nothing in this class gives its codes a meaning.
	 */
	private int returnAction;

	public DTOUniqueItemReturnToStock() {
		this(-1);
	}

	public DTOUniqueItemReturnToStock(long id) {
		super(id);
	}

	public StockRoomLocation getStandardLocation() {
		return standardLocation;
	}

	public void setStandardLocation(StockRoomLocation standardLocation) {
		this.standardLocation = standardLocation;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public void setDefaultStockRoom(StockRoom defaultStockRoom) {
		this.defaultStockRoom = defaultStockRoom;
	}

	public void setReplacementPrice(double replacementPrice) {
		this.replacementPrice = replacementPrice;
	}

	public void setResidualPlpc(ProductListPerCustomer residualPlpc) {
		this.residualPlpc = residualPlpc;
	}

	public void setReturnAction(int returnAction) {
		this.returnAction = returnAction;
	}

	public int getReturnAction() {
		return returnAction;
	}

	public ProductListPerCustomer getResidualPlpc() {
		return residualPlpc;
	}

	public double getReplacementPrice() {
		return replacementPrice;
	}
}
