package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;

import java.sql.Date;

public class OutOfCirculationRestockingHistoryDTO extends PersistentObject {

	private UNKNOWN amount;
	private String costCenterCode;
	private String costCenterDesc;
	private String currencyCode;
	private String custName;
	private UNKNOWN custNo;
	private Date inCircDate;
	private String invoiceBUCode;
	private UNKNOWN invoiceBUDesc;
	private UNKNOWN invoicenumber;
	private Date outOfCircDate;
	private UNKNOWN outOfCircDay;
	private UNKNOWN outOfCircWeek;
	private UNKNOWN outOfCircYear;
	private long primaryID;
	private String prodCode;
	private UNKNOWN prodDesc;
	private String qualityGradeCode;
	private int quantity;
	private ReasonCode reasonCode;
	private UNKNOWN reasonCodeDesc;
	private UNKNOWN sizeDesc;
	private Status status;
	private String stockroomCode;
	private String wearerName;
	private UNKNOWN wearerNo;
	private String workstationCode;
	private boolean customerOwned;
	private boolean customerRelated;

	public OutOfCirculationRestockingHistoryDTO() {
		this(-1);
	}

	public OutOfCirculationRestockingHistoryDTO(long id) {
		super(id);
	}

	public UNKNOWN getAmount() {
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

	public UNKNOWN getCustNo() {
		return custNo;
	}

	public Date getInCircDate() {
		return inCircDate;
	}

	public String getInvoiceBUCode() {
		return invoiceBUCode;
	}

	public UNKNOWN getInvoiceBUDesc() {
		return invoiceBUDesc;
	}

	public UNKNOWN getInvoicenumber() {
		return invoicenumber;
	}

	public Date getOutOfCircDate() {
		return outOfCircDate;
	}

	public UNKNOWN getOutOfCircDay() {
		return outOfCircDay;
	}

	public UNKNOWN getOutOfCircWeek() {
		return outOfCircWeek;
	}

	public UNKNOWN getOutOfCircYear() {
		return outOfCircYear;
	}

	public long getPrimaryID() {
		return primaryID;
	}

	public String getProdCode() {
		return prodCode;
	}

	public UNKNOWN getProdDesc() {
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

	public UNKNOWN getReasonCodeDesc() {
		return reasonCodeDesc;
	}

	public UNKNOWN getSizeDesc() {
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

	public UNKNOWN getWearerNo() {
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
