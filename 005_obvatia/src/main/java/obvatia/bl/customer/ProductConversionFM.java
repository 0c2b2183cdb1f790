/*
 * Child record (IPOChild) that maps a source FinishingMethod to a destination FinishingMethod
 * inside one ProductConversion, with a dbFlag.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;

public class ProductConversionFM extends PersistentObject implements IPOChild {

	public ProductConversionFM() {
		this(-1);
	}

	public ProductConversionFM(long id) {
		super(id);
	}

	private char dbFlag;
	/**
	 * Both FinishingMethod references are null until set. ProductConversionSize, by contrast,
	 * keeps its destination finishing method only as a long ID.
	 */
	private FinishingMethod sourceFM;
	private FinishingMethod destinationFM;
	/**
	 * Back reference to the owning conversion; setting it does not add this record to the FM list
	 * of ProductConversion.
	 */
	private ProductConversion productConversion;

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public FinishingMethod getSourceFM() {
		return sourceFM;
	}

	public void setSourceFM(FinishingMethod sourceFM) {
		this.sourceFM = sourceFM;
	}

	public FinishingMethod getDestinationFM() {
		return destinationFM;
	}

	public ProductConversion getProductConversion() {
		return productConversion;
	}

	public void setDestinationFM(FinishingMethod destinationFM) {
		this.destinationFM = destinationFM;
	}

	public void setProductConversion(ProductConversion productConversion) {
		this.productConversion = productConversion;
	}
}
