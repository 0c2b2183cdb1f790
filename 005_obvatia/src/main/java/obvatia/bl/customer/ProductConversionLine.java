/*
 * Child record (IPOChild) of a ProductConversion that pairs a source and a destination
 * ProductListPerCustomer, with a dbFlag.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class ProductConversionLine extends PersistentObject implements IPOChild {

	public ProductConversionLine() {
		this(-1);
	}

	public ProductConversionLine(long id) {
		super(id);
	}

	/**
	 * ProductConversion declares no list of these lines, so a line is reached only through this
	 * back reference.
	 */
	private ProductConversion productConversion;
	/**
	 * Both lines are plain references, null until set; nothing checks that they differ or that
	 * they belong to the conversion's customer.
	 */
	private ProductListPerCustomer sourcePLPC;
	private ProductListPerCustomer destinationPLPC;
	private char dbFlag;

	public ProductConversion getProductConversion() {
		return productConversion;
	}

	public void setProductConversion(ProductConversion productConversion) {
		this.productConversion = productConversion;
	}

	public ProductListPerCustomer getSourcePLPC() {
		return sourcePLPC;
	}

	public void setSourcePLPC(ProductListPerCustomer sourcePLPC) {
		this.sourcePLPC = sourcePLPC;
	}

	public ProductListPerCustomer getDestinationPLPC() {
		return destinationPLPC;
	}

	public void setDestinationPLPC(ProductListPerCustomer destinationPLPC) {
		this.destinationPLPC = destinationPLPC;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
