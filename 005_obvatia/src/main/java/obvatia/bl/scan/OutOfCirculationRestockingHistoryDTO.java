package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;

import java.sql.Date;

public class OutOfCirculationRestockingHistoryDTO extends PersistentObject {

	private double amount;
	private String costCenterCode;
	private String costCenterDesc;
	private String currencyCode;
	private String custName;
	private long custNo;
	private Date inCircDate;
	private String invoiceBUCode;
	private String invoiceBUDesc;
	private long invoicenumber;
	private Date outOfCircDate;
	private int outOfCircDay;
	private int outOfCircWeek;
	private int outOfCircYear;
	private long primaryID;
	private String prodCode;
	private String prodDesc;
	private String qualityGradeCode;
	private int quantity;
	private ReasonCode reasonCode;
	private String reasonCodeDesc;
	private String sizeDesc;
	private Status status;
	private String stockroomCode;
	private String wearerName;
	private long wearerNo;
	private String workstationCode;
	private boolean customerOwned;
	private boolean customerRelated;

	public OutOfCirculationRestockingHistoryDTO() {
		this(-1);
	}

	public OutOfCirculationRestockingHistoryDTO(long id) {
		super(id);
	}

	public double getAmount() {
		return amount;
	}

	public String getCostCenterCode() {
		return costCenterCode;
	}

	public void setCostCenterCode(String costCenterCode) {
		this.costCenterCode = costCenterCode;
	}

	public String getCostCenterDesc() {
		return costCenterDesc;
	}

	public void setCostCenterDesc(String costCenterDesc) {
		this.costCenterDesc = costCenterDesc;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public String getCustName() {
		return custName;
	}

	public long getCustNo() {
		return custNo;
	}

	public Date getInCircDate() {
		return inCircDate;
	}

	public String getInvoiceBUCode() {
		return invoiceBUCode;
	}

	public String getInvoiceBUDesc() {
		return invoiceBUDesc;
	}

	public long getInvoicenumber() {
		return invoicenumber;
	}

	public Date getOutOfCircDate() {
		return outOfCircDate;
	}

	public int getOutOfCircDay() {
		return outOfCircDay;
	}

	public int getOutOfCircWeek() {
		return outOfCircWeek;
	}

	public int getOutOfCircYear() {
		return outOfCircYear;
	}

	public long getPrimaryID() {
		return primaryID;
	}

	public String getProdCode() {
		return prodCode;
	}

	public String getProdDesc() {
		return prodDesc;
	}

	public String getQualityGradeCode() {
		return qualityGradeCode;
	}

	public int getQuantity() {
		return quantity;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public String getReasonCodeDesc() {
		return reasonCodeDesc;
	}

	public String getSizeDesc() {
		return sizeDesc;
	}

	public Status getStatus() {
		return status;
	}

	public String getStockroomCode() {
		return stockroomCode;
	}

	public String getWearerName() {
		return wearerName;
	}

	public long getWearerNo() {
		return wearerNo;
	}

	public String getWorkstationCode() {
		return workstationCode;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public boolean isCustomerRelated() {
		return customerRelated;
	}
}
