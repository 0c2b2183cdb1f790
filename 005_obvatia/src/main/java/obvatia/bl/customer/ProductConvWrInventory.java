/*
 * Child record (IPOChild) that links a product conversion and a wearer inventory by their long
 * IDs. It also carries a multiple-FM flag, a DTOWearer and the destination SizeDefinition and
 * EmblemTemplate. Unlike ProductConversionSize and ProductConversionFM, it keeps no
 * ProductConversion reference, so its owner is found only through productConversionID.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.dto.garment.DTOWearer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.product.SizeDefinition;

public class ProductConvWrInventory extends PersistentObject implements IPOChild {

	private char dbFlag;

	/**
	 * Plain long IDs rather than object references; both are 0 until set, while the no-argument
	 * constructor gives the record's own ID as -1.
	 */
	private long productConversionID;
	private long wearerInventoryID;

	public ProductConvWrInventory() {
		this(-1);
	}

	public ProductConvWrInventory(long id) {
		super(id);
	}

	/**
	 * Stays false until setFoundMultipleFM is called; the class never computes it itself.
	 */
	private boolean foundMultipleFM;
	/**
	 * The wearer DTO and the destination size and emblem template are separate references, each
	 * null until its setter runs.
	 */
	private DTOWearer dtoWearerInfo;
	private SizeDefinition destinationWiSizeDefinition;
	private EmblemTemplate destinationWiEmblemTemplate;

	public boolean isFoundMultipleFM() {
		return foundMultipleFM;
	}

	public DTOWearer getDtoWearerInfo() {
		return dtoWearerInfo;
	}

	public SizeDefinition getDestinationWiSizeDefinition() {
		return destinationWiSizeDefinition;
	}

	public EmblemTemplate getDestinationWiEmblemTemplate() {
		return destinationWiEmblemTemplate;
	}

	public void setFoundMultipleFM(boolean foundMultipleFM) {
		this.foundMultipleFM = foundMultipleFM;
	}

	public void setDtoWearerInfo(DTOWearer dtoWearerInfo) {
		this.dtoWearerInfo = dtoWearerInfo;
	}

	public void setDestinationWiSizeDefinition(SizeDefinition destinationWiSizeDefinition) {
		this.destinationWiSizeDefinition = destinationWiSizeDefinition;
	}

	public void setDestinationWiEmblemTemplate(EmblemTemplate destinationWiEmblemTemplate) {
		this.destinationWiEmblemTemplate = destinationWiEmblemTemplate;
	}

	public long getProductConversionID() {
		return productConversionID;
	}

	public void setProductConversionID(long productConversionID) {
		this.productConversionID = productConversionID;
	}

	public long getWearerInventoryID() {
		return wearerInventoryID;
	}

	public void setWearerInventoryID(long wearerInventoryID) {
		this.wearerInventoryID = wearerInventoryID;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
