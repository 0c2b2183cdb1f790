/*
 * Serializable record tying a supplier (id, name, external flag) to one of its product entries
 * (id, code) and an aggregate size id. It has only the implicit no-argument constructor, so every
 * field starts at 0, null or false until set.
 */
package obvatia.dto.product;

import java.io.Serializable;

public class DTOSupplierPerProductSizes implements Serializable {
	private long supplierID;
	private String supplierName;
	private long supplierProductID;
	private String supplierProductCode;
	/**
	 * Stored as a plain id; no size object is loaded or checked here.
	 */
	private long aggSupplierProductSizeID;
	/**
	 * Starts false, so a supplier counts as not external unless a caller sets it.
	 */
	private boolean externalSupplier;

	public long getSupplierID() {
		return supplierID;
	}

	public void setSupplierID(long supplierID) {
		this.supplierID = supplierID;
	}

	public String getSupplierName() {
		return supplierName;
	}

	public void setSupplierName(String supplierName) {
		this.supplierName = supplierName;
	}

	public long getSupplierProductID() {
		return supplierProductID;
	}

	public void setSupplierProductID(long supplierProductID) {
		this.supplierProductID = supplierProductID;
	}

	public String getSupplierProductCode() {
		return supplierProductCode;
	}

	public void setSupplierProductCode(String supplierProductCode) {
		this.supplierProductCode = supplierProductCode;
	}

	public long getAggSupplierProductSizeID() {
		return aggSupplierProductSizeID;
	}

	public void setAggSupplierProductSizeID(long aggSupplierProductSizeID) {
		this.aggSupplierProductSizeID = aggSupplierProductSizeID;
	}

	public boolean isExternalSupplier() {
		return externalSupplier;
	}

	public void setExternalSupplier(boolean externalSupplier) {
		this.externalSupplier = externalSupplier;
	}
}
