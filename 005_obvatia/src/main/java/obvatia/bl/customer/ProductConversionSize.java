/*
 * Child record (IPOChild) that maps a source SizeDefinition to a destination SizeDefinition within
 * one ProductConversion, plus the ID of a destination finishing method.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.SizeDefinition;

public class ProductConversionSize extends PersistentObject implements IPOChild {

	private char dbFlag;

	public ProductConversionSize() {
		this(-1);
	}

	public ProductConversionSize(long id) {
		super(id);
	}

	private SizeDefinition destinationSizeDefinition;
	private SizeDefinition sourceSizeDefinition;
	/**
	 * Back reference only; setting it does not add this size to the size list of
	 * ProductConversion.
	 */
	private ProductConversion productConversion;
	/**
	 * Kept as a long ID, not as a FinishingMethod object as in ProductConversionFM. It is 0 until
	 * set, unlike the -1 the no-argument constructors use for record IDs.
	 */
	private long destinationFinishingMethodID;

	public SizeDefinition getDestinationSizeDefinition() {
		return destinationSizeDefinition;
	}

	public void setDestinationSizeDefinition(SizeDefinition destinationSizeDefinition) {
		this.destinationSizeDefinition = destinationSizeDefinition;
	}

	public SizeDefinition getSourceSizeDefinition() {
		return sourceSizeDefinition;
	}

	public ProductConversion getProductConversion() {
		return productConversion;
	}

	public void setProductConversion(ProductConversion productConversion) {
		this.productConversion = productConversion;
	}

	public void setDestinationFinishingMethodID(long destinationFinishingMethodID) {
		this.destinationFinishingMethodID = destinationFinishingMethodID;
	}

	public void setSourceSizeDefinition(SizeDefinition sourceSizeDefinition) {
		this.sourceSizeDefinition = sourceSizeDefinition;
	}

	public long getDestinationFinishingMethodID() {
		return destinationFinishingMethodID;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
