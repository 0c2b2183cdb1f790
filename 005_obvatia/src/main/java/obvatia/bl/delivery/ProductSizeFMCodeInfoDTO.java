/*
 * Describes one product, size and finishing method combination with its codes, descriptions, two
 * scan-out pool quantities and a unique-pool flag. The three IDs can only be set through the
 * three-argument constructor, and only those IDs and the LOG quantity have getters; the
 * descriptive fields can only be written.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class ProductSizeFMCodeInfoDTO extends PersistentObject {

	private long finishingMethodID;
	private long productID;
	private int scanoutPoolQuantityLOG;
	private long sizeDefinitionID;
	private String fmCode;
	private String fmDesc;
	private String productCode;
	private String productDesc;
	/**
	 * Set independently of scanoutPoolQuantityLOG, and no getter returns it.
	 */
	private int scanoutPoolQuantityCOG;
	private String sizeCode;
	private String sizeDesc;
	private boolean uniquePoolItem;

	public ProductSizeFMCodeInfoDTO() {
		this(-1);
	}

	public ProductSizeFMCodeInfoDTO(long id) {
		super(id);
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public long getProductID() {
		return productID;
	}

	public int getScanoutPoolQuantityLOG() {
		return scanoutPoolQuantityLOG;
	}

	public void setScanoutPoolQuantityLOG(int scanoutPoolQuantityLOG) {
		this.scanoutPoolQuantityLOG = scanoutPoolQuantityLOG;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setFmCode(String fmCode) {
		this.fmCode = fmCode;
	}

	public void setFmDesc(String fmDesc) {
		this.fmDesc = fmDesc;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}

	public void setScanoutPoolQuantityCOG(int scanoutPoolQuantityCOG) {
		this.scanoutPoolQuantityCOG = scanoutPoolQuantityCOG;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public void setSizeDesc(String sizeDesc) {
		this.sizeDesc = sizeDesc;
	}

	public void setUniquePoolItem(boolean uniquePoolItem) {
		this.uniquePoolItem = uniquePoolItem;
	}

	/**
	 * Chains through the no-argument constructor, which passes -1 up to PersistentObject, and only
	 * then assigns the three IDs, so the object ID is -1 while the product, size and finishing
	 * method IDs hold the given values.
	 */
	public ProductSizeFMCodeInfoDTO(long productID, long sizeDefinitionID, long finishingMethodID) {
		this();
		this.productID = productID;
		this.sizeDefinitionID = sizeDefinitionID;
		this.finishingMethodID = finishingMethodID;
	}
}
