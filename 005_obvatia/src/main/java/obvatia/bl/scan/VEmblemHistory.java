package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;

public class VEmblemHistory extends PersistentObject implements IGarmentChargesAppxRptStralfors {

	private double amount;
	private long customerNumber;
	private long departmentNumber;
	private String distribPointDesc;
	private long distribPointNumber;
	private String emblemSpecification;
	private String emblemTemplateCode;
	private String emblemTemplateDesc;
	private String emblemTemplateLineDesc;
	private String productCode;
	private String productDesc;
	private int quantity;
	private String sizeCode;
	private String wearerName;
	private long wearerNumber;
	private InvoiceHeader invoiceHeader;
	private int year;
	private int week;
	private String departmentDesc;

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

	public String getDistribPointDesc() {
		return distribPointDesc;
	}

	public long getDistribPointNumber() {
		return distribPointNumber;
	}

	public String getEmblemSpecification() {
		return emblemSpecification;
	}

	public String getEmblemTemplateCode() {
		return emblemTemplateCode;
	}

	public String getEmblemTemplateDesc() {
		return emblemTemplateDesc;
	}

	public String getEmblemTemplateLineDesc() {
		return emblemTemplateLineDesc;
	}

	public String getProductCode() {
		return productCode;
	}

	public String getProductDesc() {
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

	public long getWearerNumber() {
		return wearerNumber;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public int getYear() {
		return year;
	}

	public int getWeek() {
		return week;
	}

	public String getDepartmentDesc() {
		return departmentDesc;
	}
}
