/*
 * Collects one record that ties a product and size to a wearer: the active and inactive dates, the
 * distribution point, the product and size ids and codes, and the wearer's employment id,
 * inventory id, name and number. Each field has its own setter, and no setter reads or depends on
 * another, so an instance made with either constructor can be filled in any order.
 */
package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class DTOUniqueItemConvertItemsOwnedProp extends PersistentObject {

	/**
	 * Both dates are java.sql.Date, which holds a day with no time part. A null dateInactive stays
	 * null, because no default is filled in.
	 */
	private Date dateActive;
	private Date dateInactive;
	private long distributionPointId;
	/**
	 * Codes and ids are kept side by side, productCode with productId and sizeDefinitionCode with
	 * sizeDefinitionId. Nothing here checks that a code matches its id.
	 */
	private String productCode;
	private long productId;
	private long sizeDefinitionId;
	private long wearerEmploymentId;
	private long wearerInventoryId;
	private String wearerName;
	private String sizeDefinitionCode;
	private long wearerNumber;

	public DTOUniqueItemConvertItemsOwnedProp() {
		this(-1);
	}

	public DTOUniqueItemConvertItemsOwnedProp(long id) {
		super(id);
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public void setDistributionPointId(long distributionPointId) {
		this.distributionPointId = distributionPointId;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setProductId(long productId) {
		this.productId = productId;
	}

	public void setSizeDefinitionId(long sizeDefinitionId) {
		this.sizeDefinitionId = sizeDefinitionId;
	}

	public void setWearerEmploymentId(long wearerEmploymentId) {
		this.wearerEmploymentId = wearerEmploymentId;
	}

	public void setWearerInventoryId(long wearerInventoryId) {
		this.wearerInventoryId = wearerInventoryId;
	}

	public void setWearerName(String wearerName) {
		this.wearerName = wearerName;
	}

	public void setSizeDefinitionCode(String sizeDefinitionCode) {
		this.sizeDefinitionCode = sizeDefinitionCode;
	}

	public void setWearerNumber(long wearerNumber) {
		this.wearerNumber = wearerNumber;
	}
}
