/*
 * Represents a weighing ticket as a header. It holds the ticket and corrected note numbers, the
 * dates, customer, employee, last-in route, three business units, consignment note and status,
 * plus audit fields for who created, processed or cancelled it and when. Its lines are held twice,
 * as WeighingTicketLine objects and as a list of line ids, and the two are set independently, so a
 * caller changing one must update the other itself. The only logic is originToString, which maps
 * the integer origin to a message key.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

public class WeighingTicket extends PersistentObject {

	/**
	 * User id and time of cancellation; the id reads 0 and the timestamp null until they are set.
	 */
	private long cancelSystemUserID;
	private Timestamp cancelTimestamp;
	private ConsignmentNote consignmentNote;
	/**
	 * A primitive long like ticketNumber, so an unset value reads as 0, not null.
	 */
	private long correctedNoteNumber;
	private Workstation creationWorkstation;
	private Customer customer;
	private int dayNumber;
	private Date deliveryDate;
	private Employee employee;
	/**
	 * Three separate business unit references, for internal processing, invoicing and processing,
	 * each set on its own; none is derived from another.
	 */
	private BusinessUnit internalProcessingBu;
	private BusinessUnit invoiceBU;
	private Date lastInDate;
	private Route lastInRoute;
	/**
	 * Integer code read by originToString: 2 maps to the correction key, and every other value,
	 * including the default 0, maps to the normal key.
	 */
	private int origin;
	private BusinessUnit processBU;
	private String remark;
	private Status status;
	private long ticketNumber;
	private Date weighingDate;
	/**
	 * Both list fields have no initializer, so they are null until set, and the setters keep the
	 * caller's list object itself rather than a copy.
	 */
	private ArrayList<WeighingTicketLine> weighingTicketLines;
	/**
	 * An untyped list, so the compiler does not check what is stored in it, and readers get
	 * elements back as Object.
	 */
	private ArrayList weighingTicketLinesIds;
	/**
	 * soilTicket and transfer are independent flags that default to false; nothing here stops both
	 * from being true.
	 */
	private boolean soilTicket;
	private boolean transfer;
	/**
	 * These creation, processing and summary fields are written only through setters below, and
	 * totalWeight is stored as given, not added up from the lines.
	 */
	private long creationSystemUserID;
	private Timestamp creationTimestamp;
	private String deliveryNoteNumber;
	private int noOfContainers;
	private long processedSystemUserID;
	private Timestamp processedTimestamp;
	private double totalWeight;

	public WeighingTicket() {
		this(-1);
	}

	public WeighingTicket(long id) {
		super(id);
	}

	public long getCancelSystemUserID() {
		return cancelSystemUserID;
	}

	public void setCancelSystemUserID(long cancelSystemUserID) {
		this.cancelSystemUserID = cancelSystemUserID;
	}

	public Timestamp getCancelTimestamp() {
		return cancelTimestamp;
	}

	public void setCancelTimestamp(Timestamp cancelTimestamp) {
		this.cancelTimestamp = cancelTimestamp;
	}

	public ConsignmentNote getConsignmentNote() {
		return consignmentNote;
	}

	public void setConsignmentNote(ConsignmentNote consignmentNote) {
		this.consignmentNote = consignmentNote;
	}

	public long getCorrectedNoteNumber() {
		return correctedNoteNumber;
	}

	public void setCorrectedNoteNumber(long correctedNoteNumber) {
		this.correctedNoteNumber = correctedNoteNumber;
	}

	public Workstation getCreationWorkstation() {
		return creationWorkstation;
	}

	public void setCreationWorkstation(Workstation creationWorkstation) {
		this.creationWorkstation = creationWorkstation;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public int getDayNumber() {
		return dayNumber;
	}

	public void setDayNumber(int dayNumber) {
		this.dayNumber = dayNumber;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	public BusinessUnit getInternalProcessingBu() {
		return internalProcessingBu;
	}

	public void setInternalProcessingBu(BusinessUnit internalProcessingBu) {
		this.internalProcessingBu = internalProcessingBu;
	}

	public BusinessUnit getInvoiceBU() {
		return invoiceBU;
	}

	public void setInvoiceBU(BusinessUnit invoiceBU) {
		this.invoiceBU = invoiceBU;
	}

	public Date getLastInDate() {
		return lastInDate;
	}

	public void setLastInDate(Date lastInDate) {
		this.lastInDate = lastInDate;
	}

	public Route getLastInRoute() {
		return lastInRoute;
	}

	public void setLastInRoute(Route lastInRoute) {
		this.lastInRoute = lastInRoute;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public BusinessUnit getProcessBU() {
		return processBU;
	}

	public void setProcessBU(BusinessUnit processBU) {
		this.processBU = processBU;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public long getTicketNumber() {
		return ticketNumber;
	}

	public void setTicketNumber(long ticketNumber) {
		this.ticketNumber = ticketNumber;
	}

	public Date getWeighingDate() {
		return weighingDate;
	}

	public void setWeighingDate(Date weighingDate) {
		this.weighingDate = weighingDate;
	}

	/**
	 * Returns the stored list itself, or null if setWeighingTicketLines was never called.
	 */
	public ArrayList<WeighingTicketLine> getWeighingTicketLines() {
		return weighingTicketLines;
	}

	public void setWeighingTicketLines(ArrayList<WeighingTicketLine> weighingTicketLines) {
		this.weighingTicketLines = weighingTicketLines;
	}

	/**
	 * Returns the stored untyped list itself, or null if never set.
	 */
	public ArrayList getWeighingTicketLinesIds() {
		return weighingTicketLinesIds;
	}

	public void setWeighingTicketLinesIds(ArrayList weighingTicketLinesIds) {
		this.weighingTicketLinesIds = weighingTicketLinesIds;
	}

	public boolean isSoilTicket() {
		return soilTicket;
	}

	public void setSoilTicket(boolean soilTicket) {
		this.soilTicket = soilTicket;
	}

	public boolean isTransfer() {
		return transfer;
	}

	public void setTransfer(boolean transfer) {
		this.transfer = transfer;
	}

	public void setCreationSystemUserID(long creationSystemUserID) {
		this.creationSystemUserID = creationSystemUserID;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public void setDeliveryNoteNumber(String deliveryNoteNumber) {
		this.deliveryNoteNumber = deliveryNoteNumber;
	}

	public void setNoOfContainers(int noOfContainers) {
		this.noOfContainers = noOfContainers;
	}

	public void setProcessedSystemUserID(long processedSystemUserID) {
		this.processedSystemUserID = processedSystemUserID;
	}

	public void setProcessedTimestamp(Timestamp processedTimestamp) {
		this.processedTimestamp = processedTimestamp;
	}

	public void setTotalWeight(double totalWeight) {
		this.totalWeight = totalWeight;
	}

	/**
	 * @return the resource key naming the ticket's origin: 2 a correction, anything else a normal
	 *         ticket
	 */
	public String originToString() {
		// Example: origin 2 returns msgWeighingTicketOriginCorrection, while 0, 1 or any other
		// value returns msgWeighingTicketOriginNormal.
		return origin == 2 ? "msgWeighingTicketOriginCorrection" : "msgWeighingTicketOriginNormal";
	}
}
