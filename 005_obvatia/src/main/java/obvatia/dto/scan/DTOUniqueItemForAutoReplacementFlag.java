package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

public class DTOUniqueItemForAutoReplacementFlag extends PersistentObject {

	private int calcWeeks;
	private long customerID;
	private String customerName;
	private long customerNumber;
	private int flagDelay;
	private long fmID;
	private String productCode;
	private long productID;
	private String sizeCode;
	private long sizeID;

	public DTOUniqueItemForAutoReplacementFlag() {
		this(-1);
	}

	public DTOUniqueItemForAutoReplacementFlag(long id) {
		super(id);
	}

	public int getCalcWeeks() {
		return calcWeeks;
	}

	public long getCustomerID() {
		return customerID;
	}

	public String getCustomerName() {
		return customerName;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public int getFlagDelay() {
		return flagDelay;
	}

	public long getFmID() {
		return fmID;
	}

	public String getProductCode() {
		return productCode;
	}

	public long getProductID() {
		return productID;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public long getSizeID() {
		return sizeID;
	}
}
