package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class VEmblemHistory extends PersistentObject {

	private double amount;
	private long customerNumber;
	private long departmentNumber;
	private UNKNOWN distribPointDesc;
	private long distribPointNumber;
	private UNKNOWN emblemSpecification;
	private String emblemTemplateCode;
	private UNKNOWN emblemTemplateDesc;
	private UNKNOWN emblemTemplateLineDesc;
	private String productCode;
	private UNKNOWN productDesc;
	private int quantity;
	private String sizeCode;
	private String wearerName;
	private String wearerNumber;

	public VEmblemHistory() {
		this(-1);
	}

	public VEmblemHistory(long id) {
		super(id);
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public long getDepartmentNumber() {
		return departmentNumber;
	}

	public UNKNOWN getDistribPointDesc() {
		return distribPointDesc;
	}

	public long getDistribPointNumber() {
		return distribPointNumber;
	}

	public UNKNOWN getEmblemSpecification() {
		return emblemSpecification;
	}

	public String getEmblemTemplateCode() {
		return emblemTemplateCode;
	}

	public UNKNOWN getEmblemTemplateDesc() {
		return emblemTemplateDesc;
	}

	public UNKNOWN getEmblemTemplateLineDesc() {
		return emblemTemplateLineDesc;
	}

	public String getProductCode() {
		return productCode;
	}

	public UNKNOWN getProductDesc() {
		return productDesc;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public String getWearerName() {
		return wearerName;
	}

	public String getWearerNumber() {
		return wearerNumber;
	}
}
