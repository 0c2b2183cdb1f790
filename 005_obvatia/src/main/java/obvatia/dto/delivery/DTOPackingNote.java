package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;
import obvatia.dto.inwatec.DTOArticle;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

public class DTOPackingNote extends PersistentObject {

	private List<DTOArticle> articles = new ArrayList<>();
	private long customerID;
	private long customerNumber;
	private Date deliveryDate;
	private int origin;
	private String productionDate;
	private String statusCode;
	private String carttype;
	private String combinedTransportNr;
	private String consumptionPointDesc;
	private long consumptionPointNumber;
	private long correctedNoteNumber;
	private String customerName;
	private int customerSmoothPrio;
	private Time deadline;
	private String deliveryPointCode;
	private String deliveryPointDescription;
	private String departmentDesc;
	private String departmentDescription;
	private long departmentNumber;
	private String distributionPointDescription;
	private long distributionPointNumber;
	private long maxInvoiceNumber;
	private long noteNumber;
	private String orderReferece;
	private String packingDeadline;
	private long packingNoteNumber;
	private String pnCreationTimestamp;
	private String routeDesc;
	private int routeDrivingDay;
	private int routeNumber;
	private long routeStopNumber;
	private int stopNumber;
	private int consNoteEmailStatus;
	private String freeOfChargeReasonCode;

	public DTOPackingNote() {
		this(-1);
	}

	public DTOPackingNote(long id) {
		super(id);
	}

	public List<DTOArticle> getArticles() {
		return articles;
	}

	public long getCustomerID() {
		return customerID;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public int getOrigin() {
		return origin;
	}

	public String getProductionDate() {
		return productionDate;
	}

	public void setProductionDate(String productionDate) {
		this.productionDate = productionDate;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setCarttype(String carttype) {
		this.carttype = carttype;
	}

	public void setCombinedTransportNr(String combinedTransportNr) {
		this.combinedTransportNr = combinedTransportNr;
	}

	public void setConsumptionPointDesc(String consumptionPointDesc) {
		this.consumptionPointDesc = consumptionPointDesc;
	}

	public void setConsumptionPointNumber(long consumptionPointNumber) {
		this.consumptionPointNumber = consumptionPointNumber;
	}

	public void setCorrectedNoteNumber(long correctedNoteNumber) {
		this.correctedNoteNumber = correctedNoteNumber;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setCustomerSmoothPrio(int customerSmoothPrio) {
		this.customerSmoothPrio = customerSmoothPrio;
	}

	public void setDeadline(Time deadline) {
		this.deadline = deadline;
	}

	public void setDeliveryPointCode(String deliveryPointCode) {
		this.deliveryPointCode = deliveryPointCode;
	}

	public void setDeliveryPointDescription(String deliveryPointDescription) {
		this.deliveryPointDescription = deliveryPointDescription;
	}

	public void setDepartmentDesc(String departmentDesc) {
		this.departmentDesc = departmentDesc;
	}

	public void setDepartmentDescription(String departmentDescription) {
		this.departmentDescription = departmentDescription;
	}

	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public void setDistributionPointDescription(String distributionPointDescription) {
		this.distributionPointDescription = distributionPointDescription;
	}

	public void setDistributionPointNumber(long distributionPointNumber) {
		this.distributionPointNumber = distributionPointNumber;
	}

	public void setMaxInvoiceNumber(long maxInvoiceNumber) {
		this.maxInvoiceNumber = maxInvoiceNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public void setOrderReferece(String orderReferece) {
		this.orderReferece = orderReferece;
	}

	public void setPackingDeadline(String packingDeadline) {
		this.packingDeadline = packingDeadline;
	}

	public void setPackingNoteNumber(long packingNoteNumber) {
		this.packingNoteNumber = packingNoteNumber;
	}

	public void setPnCreationTimestamp(String pnCreationTimestamp) {
		this.pnCreationTimestamp = pnCreationTimestamp;
	}

	public void setRouteDesc(String routeDesc) {
		this.routeDesc = routeDesc;
	}

	public void setRouteDrivingDay(int routeDrivingDay) {
		this.routeDrivingDay = routeDrivingDay;
	}

	public void setRouteNumber(int routeNumber) {
		this.routeNumber = routeNumber;
	}

	public void setRouteStopNumber(long routeStopNumber) {
		this.routeStopNumber = routeStopNumber;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}

	public void setConsNoteEmailStatus(int consNoteEmailStatus) {
		this.consNoteEmailStatus = consNoteEmailStatus;
	}

	public void setFreeOfChargeReasonCode(String freeOfChargeReasonCode) {
		this.freeOfChargeReasonCode = freeOfChargeReasonCode;
	}
}
