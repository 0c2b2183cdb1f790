package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class VIssueHistory extends PersistentObject {

	private double prepCharge;
	private String productCode;
	private UNKNOWN productDesc;
	private int quantity;
	private String sizeDefinitionCode;
	private UNKNOWN sizeDefinitionDesc;
	private String wearerName;
	private String wearerNumber;

	public VIssueHistory() {
		this(-1);
	}

	public VIssueHistory(long id) {
		super(id);
	}

	public double getPrepCharge() {
		return prepCharge;
	}

	public void setPrepCharge(double prepCharge) {
		this.prepCharge = prepCharge;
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

	public String getSizeDefinitionCode() {
		return sizeDefinitionCode;
	}

	public UNKNOWN getSizeDefinitionDesc() {
		return sizeDefinitionDesc;
	}

	public String getWearerName() {
		return wearerName;
	}

	public String getWearerNumber() {
		return wearerNumber;
	}
}
