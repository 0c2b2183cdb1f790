package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class ProductConversionFM extends PersistentObject implements IPOChild {

	public ProductConversionFM() {
		this(-1);
	}

	public ProductConversionFM(long id) {
		super(id);
	}

	private char dbFlag;
	private String sourceFM;
	private String destinationFM;
	private ProductConversion productConversion;

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public String getSourceFM() {
		return sourceFM;
	}

	public void setSourceFM(String sourceFM) {
		this.sourceFM = sourceFM;
	}

	public String getDestinationFM() {
		return destinationFM;
	}

	public ProductConversion getProductConversion() {
		return productConversion;
	}
}
