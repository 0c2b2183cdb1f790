/*
 * Holds the state of one packing note as a persistent object: plain numbers, dates, flags and
 * remarks, ids of related notes, and references to customer, route, billing and plant objects,
 * each stored by its setter without checks. Three child collections (lines, containers and
 * delivery scans) start out null; the add methods create an ArrayList on first use, while the line
 * and container setters replace the list outright. Customer and department are not stored but are
 * read through the distribution point, giving null at any missing link. createVO condenses the
 * note into a PackingNoteVO of id, origin, status code and timestamp for reporting.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.DeliveryScan;
import obvatia.dto.la.LAPackingNoteItemDTO;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class PackingNote extends PersistentObject {

	/**
	 * Null until setAllPNContainers or addPackingNoteContainer assigns a list; each element refers
	 * back to this note only through its own packingNoteID.
	 */
	private List<PackingNoteContainer> allPNContainers;
	/**
	 * Null until setAllPackingNoteLines or addPackingNoteLine assigns a list; isEmptyPackingNote
	 * treats null and an empty list the same way.
	 */
	private List<PackingNoteLine> allPackingNoteLines;
	private int availableForOutscan;
	/**
	 * Related notes are held here by numeric id or number, not as objects, so this class gives no
	 * way to reach the notes themselves.
	 */
	private long bulkPackingNoteID;
	private long combinedTransportationNr;
	private long consignmentNoteID;
	private Timestamp containerScanTimestamp;
	/**
	 * A note number and a note id are kept as two separate values, and nothing in this class keeps
	 * them consistent with each other.
	 */
	private long correctedNoteNumber;
	private long correctionForNoteID;
	private ReasonCode correctionReasonCode;
	private Timestamp creationTimestamp;
	/**
	 * dayNumber, week and year are stored apart from the dates below; nothing here derives one
	 * from another, so a caller that changes deliveryDate has to update them as well if they are
	 * meant to match.
	 */
	private int dayNumber;
	/**
	 * A java.sql.Time, so it holds a time of day with no date part.
	 */
	private Time deadline;
	private Date deliveryDate;
	private DeliveryNoteRemark deliveryNoteRemark;
	private DeliveryPoint deliveryPoint;
	/**
	 * Declared as ArrayList rather than List and has no setter; addDeliveryScans is its only
	 * writer in this class.
	 */
	private ArrayList<DeliveryScan> deliveryScans;
	private DistributionPoint distributionPoint;
	private int emailStatus;
	private Employee employee;
	private Date endDateForUse;
	private int externalPackingStatus;
	private int finishedPacking;
	private long followUpForRejectNoteID;
	private ReasonCode freeOfChargeReason;
	private Workstation inProcessAtWorkStation;
	private BusinessUnit internalProcessingBU;
	private BusinessUnit invoiceBU;
	/**
	 * A single invoice header reference, kept apart from noOfInvoiceHeaderIds, which is a plain
	 * count that is not derived from this field.
	 */
	private InvoiceHeader invoiceHeaderShortCut;
	private int invoiceStatus;
	private int loadSequenceNr;
	private int noOfGarmentsInLocker;
	private int noOfInvoiceHeaderIds;
	private int noOfLockers;
	/**
	 * The note number is a separate value from the PersistentObject id passed to the constructor.
	 */
	private long noteNumber;
	private long numberOfColli;
	private short occupancy;
	private int origin;
	private Date originalDate;
	/**
	 * A list of line ids held alongside allPackingNoteLines; adding a line object does not add its
	 * id here, so the two lists can differ in size.
	 */
	private ArrayList<Long> packingNoteLinesIds;
	private String parcelTraceCode;
	private Employee parkedByEmployee;
	private PlantDepartment plantDepartment;
	private String pnRemark;
	private BusinessUnit processBU;
	private Date productionDate;
	private int reduceFactor;
	private String referenceNumber;
	private String remark;
	private Date returnDateLoan;
	private Route route;
	private RouteControl routeControl;
	private WorkOrder salesNote;
	/**
	 * A byte, so only -128 to 127 fit; a caller that casts a larger int wraps around, for example
	 * (byte) 200 stores -56.
	 */
	private byte sequenceNumber;
	private int standardDeliveryIncluded;
	private Status status;
	private Stop stop;
	private int stopNumber;
	/**
	 * Both totals are plain doubles set from outside; neither is computed from the other or from
	 * the lines, so a VAT change has to be written into both.
	 */
	private double totalAmount;
	private double totalAmountExcludingVat;
	private TransportArticle transportArticle;
	private Timestamp truckLoadTimestamp;
	private long truckLoadedBy;
	private int week;
	private WeighingTicket weighingTicket;
	private int year;
	/**
	 * Every boolean flag starts false until its setter is called.
	 */
	private boolean calculateTransportCosts;
	private boolean cleanReturn;
	private boolean cleanroomBatch;
	private boolean correctConsignmentNote;
	private boolean deliveryRemark;
	private boolean emailMayBeSent;
	private boolean exported;
	private boolean forDeliveredNotInvoicedQty;
	private boolean linkedNote;
	private boolean pickListPrinted;
	private boolean pricesCalculated;
	private boolean printConsignmentNote;
	private boolean processed;
	private boolean shouldRestoreDeliveryVariations;
	private boolean showOnInvoiceAppendix;
	private boolean signed;
	private boolean straightEvenReturn;
	private long bulkPackingNoteNumber;
	private List<String> cleanroomBatchNumbersList;
	private int consNoteEmailStatus;
	private long consignmentNoteNr;
	private long creationSystemUserID;
	private boolean customerPNWithProcessedLinkedNotes;
	private ExportInfoVO dummyExportInfo;
	private boolean hasLinesWithPutUp;
	private Timestamp inProcessStartTimestamp;
	private long maxInvoiceNumber;
	private boolean omdExportStatus;
	private List<LAPackingNoteItemDTO> packingNoteItems;
	private short packingNoteReportType;
	private long processedBySystemUserID;
	private Timestamp processedTimestamp;
	private boolean residentialCorrection;
	private boolean signatureRequired;
	/**
	 * Stored as set; it is not summed from the container weights.
	 */
	private double totalCalculatedWeight;

	public PackingNote() {
		// Chains to the id constructor with -1.
		this(-1);
	}

	public PackingNote(long id) {
		super(id);
	}

	public List<PackingNoteContainer> getAllPNContainers() {
		// Returns the held list itself, not a copy, so changes made by the caller show up in the
		// note; it may be null.
		return allPNContainers;
	}

	public void setAllPNContainers(List<PackingNoteContainer> allPNContainers) {
		// Replaces the whole list; later addPackingNoteContainer calls append to the list passed
		// in here, so an unmodifiable list makes those calls throw UnsupportedOperationException.
		this.allPNContainers = allPNContainers;
	}

	public List<PackingNoteLine> getAllPackingNoteLines() {
		// Returns the held list itself, which may be null; changes made through it show up in the
		// note.
		return allPackingNoteLines;
	}

	public void setAllPackingNoteLines(List<PackingNoteLine> allPackingNoteLines) {
		// Replaces the whole list; later addPackingNoteLine calls append to this same list object.
		this.allPackingNoteLines = allPackingNoteLines;
	}

	public int getAvailableForOutscan() {
		return availableForOutscan;
	}

	public long getBulkPackingNoteID() {
		return bulkPackingNoteID;
	}

	public void setBulkPackingNoteID(long bulkPackingNoteID) {
		this.bulkPackingNoteID = bulkPackingNoteID;
	}

	public long getCombinedTransportationNr() {
		return combinedTransportationNr;
	}

	public void setCombinedTransportationNr(long combinedTransportationNr) {
		this.combinedTransportationNr = combinedTransportationNr;
	}

	public long getConsignmentNoteID() {
		return consignmentNoteID;
	}

	public void setConsignmentNoteID(long consignmentNoteID) {
		this.consignmentNoteID = consignmentNoteID;
	}

	public Timestamp getContainerScanTimestamp() {
		return containerScanTimestamp;
	}

	public void setContainerScanTimestamp(Timestamp containerScanTimestamp) {
		this.containerScanTimestamp = containerScanTimestamp;
	}

	public long getCorrectedNoteNumber() {
		return correctedNoteNumber;
	}

	public void setCorrectedNoteNumber(long correctedNoteNumber) {
		this.correctedNoteNumber = correctedNoteNumber;
	}

	public long getCorrectionForNoteID() {
		return correctionForNoteID;
	}

	public ReasonCode getCorrectionReasonCode() {
		return correctionReasonCode;
	}

	public void setCorrectionReasonCode(ReasonCode correctionReasonCode) {
		this.correctionReasonCode = correctionReasonCode;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	/**
	 * The customer and department come from the distribution point the note is for.
	 */
	public Customer getCustomer() {
		// Follows distribution point to department to customer: with no distribution point, or a
		// department that is null, the result is null rather than an exception.
		Department department = getDepartment();
		return department == null ? null : department.getCustomer();
	}

	public int getDayNumber() {
		return dayNumber;
	}

	public void setDayNumber(int dayNumber) {
		this.dayNumber = dayNumber;
	}

	public Time getDeadline() {
		return deadline;
	}

	public void setDeadline(Time deadline) {
		this.deadline = deadline;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public DeliveryNoteRemark getDeliveryNoteRemark() {
		return deliveryNoteRemark;
	}

	public void setDeliveryNoteRemark(DeliveryNoteRemark deliveryNoteRemark) {
		this.deliveryNoteRemark = deliveryNoteRemark;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public ArrayList<DeliveryScan> getDeliveryScans() {
		// Null until the first addDeliveryScans call; returns the held list, not a copy.
		return deliveryScans;
	}

	public Department getDepartment() {
		// The department is read from the distribution point on every call, so replacing the
		// distribution point also changes the department and the customer.
		return distributionPoint == null ? null : distributionPoint.getDepartment();
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public int getEmailStatus() {
		return emailStatus;
	}

	public void setEmailStatus(int emailStatus) {
		this.emailStatus = emailStatus;
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	public Date getEndDateForUse() {
		return endDateForUse;
	}

	public void setEndDateForUse(Date endDateForUse) {
		this.endDateForUse = endDateForUse;
	}

	public int getExternalPackingStatus() {
		return externalPackingStatus;
	}

	public int getFinishedPacking() {
		return finishedPacking;
	}

	public void setFinishedPacking(int finishedPacking) {
		this.finishedPacking = finishedPacking;
	}

	public long getFollowUpForRejectNoteID() {
		return followUpForRejectNoteID;
	}

	public void setFollowUpForRejectNoteID(long followUpForRejectNoteID) {
		this.followUpForRejectNoteID = followUpForRejectNoteID;
	}

	public ReasonCode getFreeOfChargeReason() {
		return freeOfChargeReason;
	}

	public void setFreeOfChargeReason(ReasonCode freeOfChargeReason) {
		this.freeOfChargeReason = freeOfChargeReason;
	}

	public Workstation getInProcessAtWorkStation() {
		return inProcessAtWorkStation;
	}

	public void setInProcessAtWorkStation(Workstation inProcessAtWorkStation) {
		this.inProcessAtWorkStation = inProcessAtWorkStation;
	}

	public BusinessUnit getInternalProcessingBU() {
		return internalProcessingBU;
	}

	public void setInternalProcessingBU(BusinessUnit internalProcessingBU) {
		this.internalProcessingBU = internalProcessingBU;
	}

	public BusinessUnit getInvoiceBU() {
		return invoiceBU;
	}

	public void setInvoiceBU(BusinessUnit invoiceBU) {
		this.invoiceBU = invoiceBU;
	}

	public InvoiceHeader getInvoiceHeaderShortCut() {
		return invoiceHeaderShortCut;
	}

	public void setInvoiceHeaderShortCut(InvoiceHeader invoiceHeaderShortCut) {
		this.invoiceHeaderShortCut = invoiceHeaderShortCut;
	}

	public int getInvoiceStatus() {
		return invoiceStatus;
	}

	public void setInvoiceStatus(int invoiceStatus) {
		this.invoiceStatus = invoiceStatus;
	}

	public int getLoadSequenceNr() {
		return loadSequenceNr;
	}

	public void setLoadSequenceNr(int loadSequenceNr) {
		this.loadSequenceNr = loadSequenceNr;
	}

	public int getNoOfGarmentsInLocker() {
		return noOfGarmentsInLocker;
	}

	public void setNoOfGarmentsInLocker(int noOfGarmentsInLocker) {
		this.noOfGarmentsInLocker = noOfGarmentsInLocker;
	}

	public int getNoOfInvoiceHeaderIds() {
		return noOfInvoiceHeaderIds;
	}

	public void setNoOfInvoiceHeaderIds(int noOfInvoiceHeaderIds) {
		this.noOfInvoiceHeaderIds = noOfInvoiceHeaderIds;
	}

	public int getNoOfLockers() {
		return noOfLockers;
	}

	public void setNoOfLockers(int noOfLockers) {
		this.noOfLockers = noOfLockers;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public long getNumberOfColli() {
		return numberOfColli;
	}

	public void setNumberOfColli(long numberOfColli) {
		this.numberOfColli = numberOfColli;
	}

	public short getOccupancy() {
		return occupancy;
	}

	public void setOccupancy(short occupancy) {
		this.occupancy = occupancy;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public Date getOriginalDate() {
		return originalDate;
	}

	public void setOriginalDate(Date originalDate) {
		this.originalDate = originalDate;
	}

	public ArrayList<Long> getPackingNoteLinesIds() {
		// Returns the held id list, not a copy; it may be null and is independent of
		// getAllPackingNoteLines.
		return packingNoteLinesIds;
	}

	public void setPackingNoteLinesIds(ArrayList<Long> packingNoteLinesIds) {
		this.packingNoteLinesIds = packingNoteLinesIds;
	}

	public String getParcelTraceCode() {
		return parcelTraceCode;
	}

	public void setParcelTraceCode(String parcelTraceCode) {
		this.parcelTraceCode = parcelTraceCode;
	}

	public Employee getParkedByEmployee() {
		return parkedByEmployee;
	}

	public void setParkedByEmployee(Employee parkedByEmployee) {
		this.parkedByEmployee = parkedByEmployee;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public String getPnRemark() {
		return pnRemark;
	}

	public void setPnRemark(String pnRemark) {
		this.pnRemark = pnRemark;
	}

	public BusinessUnit getProcessBU() {
		return processBU;
	}

	public void setProcessBU(BusinessUnit processBU) {
		this.processBU = processBU;
	}

	public Date getProductionDate() {
		return productionDate;
	}

	public void setProductionDate(Date productionDate) {
		this.productionDate = productionDate;
	}

	public int getReduceFactor() {
		return reduceFactor;
	}

	public void setReduceFactor(int reduceFactor) {
		this.reduceFactor = reduceFactor;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Date getReturnDateLoan() {
		return returnDateLoan;
	}

	public void setReturnDateLoan(Date returnDateLoan) {
		this.returnDateLoan = returnDateLoan;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public WorkOrder getSalesNote() {
		return salesNote;
	}

	public void setSalesNote(WorkOrder salesNote) {
		this.salesNote = salesNote;
	}

	public byte getSequenceNumber() {
		// The byte is returned as stored, so values set above 127 by a cast come back negative.
		return sequenceNumber;
	}

	public void setSequenceNumber(byte sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public int getStandardDeliveryIncluded() {
		return standardDeliveryIncluded;
	}

	public void setStandardDeliveryIncluded(int standardDeliveryIncluded) {
		this.standardDeliveryIncluded = standardDeliveryIncluded;
	}

	public Status getStatus() {
		// May be null; createVO guards against that, but other callers reading
		// getStatus().getCode() must check it first.
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public int getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}

	public double getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(double totalAmount) {
		this.totalAmount = totalAmount;
	}

	public double getTotalAmountExcludingVat() {
		return totalAmountExcludingVat;
	}

	public void setTotalAmountExcludingVat(double totalAmountExcludingVat) {
		this.totalAmountExcludingVat = totalAmountExcludingVat;
	}

	public TransportArticle getTransportArticle() {
		return transportArticle;
	}

	public void setTransportArticle(TransportArticle transportArticle) {
		this.transportArticle = transportArticle;
	}

	public Timestamp getTruckLoadTimestamp() {
		return truckLoadTimestamp;
	}

	public void setTruckLoadTimestamp(Timestamp truckLoadTimestamp) {
		this.truckLoadTimestamp = truckLoadTimestamp;
	}

	public long getTruckLoadedBy() {
		return truckLoadedBy;
	}

	public void setTruckLoadedBy(long truckLoadedBy) {
		this.truckLoadedBy = truckLoadedBy;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public WeighingTicket getWeighingTicket() {
		return weighingTicket;
	}

	public void setWeighingTicket(WeighingTicket weighingTicket) {
		this.weighingTicket = weighingTicket;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public boolean isCalculateTransportCosts() {
		return calculateTransportCosts;
	}

	public void setCalculateTransportCosts(boolean calculateTransportCosts) {
		this.calculateTransportCosts = calculateTransportCosts;
	}

	public boolean isCleanReturn() {
		return cleanReturn;
	}

	public void setCleanReturn(boolean cleanReturn) {
		this.cleanReturn = cleanReturn;
	}

	public boolean isCleanroomBatch() {
		return cleanroomBatch;
	}

	public void setCleanroomBatch(boolean cleanroomBatch) {
		this.cleanroomBatch = cleanroomBatch;
	}

	public boolean isCorrectConsignmentNote() {
		return correctConsignmentNote;
	}

	public boolean isDeliveryRemark() {
		return deliveryRemark;
	}

	public void setDeliveryRemark(boolean deliveryRemark) {
		this.deliveryRemark = deliveryRemark;
	}

	public boolean isEmailMayBeSent() {
		return emailMayBeSent;
	}

	public void setEmailMayBeSent(boolean emailMayBeSent) {
		this.emailMayBeSent = emailMayBeSent;
	}

	public boolean isEmptyPackingNote() {
		// Looks only at the lines: a note with containers or scans but no lines still counts as
		// empty, for example one container and a null line list gives true.
		return allPackingNoteLines == null || allPackingNoteLines.isEmpty();
	}

	public boolean isExported() {
		return exported;
	}

	public void setExported(boolean exported) {
		this.exported = exported;
	}

	public boolean isForDeliveredNotInvoicedQty() {
		return forDeliveredNotInvoicedQty;
	}

	public void setForDeliveredNotInvoicedQty(boolean forDeliveredNotInvoicedQty) {
		this.forDeliveredNotInvoicedQty = forDeliveredNotInvoicedQty;
	}

	public boolean isLinkedNote() {
		return linkedNote;
	}

	public void setLinkedNote(boolean linkedNote) {
		this.linkedNote = linkedNote;
	}

	public boolean isPickListPrinted() {
		return pickListPrinted;
	}

	public void setPickListPrinted(boolean pickListPrinted) {
		this.pickListPrinted = pickListPrinted;
	}

	public boolean isPricesCalculated() {
		return pricesCalculated;
	}

	public void setPricesCalculated(boolean pricesCalculated) {
		this.pricesCalculated = pricesCalculated;
	}

	public boolean isPrintConsignmentNote() {
		return printConsignmentNote;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public boolean isShouldRestoreDeliveryVariations() {
		return shouldRestoreDeliveryVariations;
	}

	public boolean isShowOnInvoiceAppendix() {
		return showOnInvoiceAppendix;
	}

	public void setShowOnInvoiceAppendix(boolean showOnInvoiceAppendix) {
		this.showOnInvoiceAppendix = showOnInvoiceAppendix;
	}

	public boolean isSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public boolean isStraightEvenReturn() {
		return straightEvenReturn;
	}

	public void setStraightEvenReturn(boolean straightEvenReturn) {
		this.straightEvenReturn = straightEvenReturn;
	}

	public void setBulkPackingNoteNumber(long bulkPackingNoteNumber) {
		this.bulkPackingNoteNumber = bulkPackingNoteNumber;
	}

	public void setCleanroomBatchNumbersList(List<String> cleanroomBatchNumbersList) {
		this.cleanroomBatchNumbersList = cleanroomBatchNumbersList;
	}

	public void setConsNoteEmailStatus(int consNoteEmailStatus) {
		this.consNoteEmailStatus = consNoteEmailStatus;
	}

	public void setConsignmentNoteNr(long consignmentNoteNr) {
		this.consignmentNoteNr = consignmentNoteNr;
	}

	public void setCreationSystemUserID(long creationSystemUserID) {
		this.creationSystemUserID = creationSystemUserID;
	}

	public void setCustomerPNWithProcessedLinkedNotes(boolean customerPNWithProcessedLinkedNotes) {
		this.customerPNWithProcessedLinkedNotes = customerPNWithProcessedLinkedNotes;
	}

	public void setDummyExportInfo(ExportInfoVO dummyExportInfo) {
		this.dummyExportInfo = dummyExportInfo;
	}

	public void setHasLinesWithPutUp(boolean hasLinesWithPutUp) {
		this.hasLinesWithPutUp = hasLinesWithPutUp;
	}

	public void setInProcessStartTimestamp(Timestamp inProcessStartTimestamp) {
		this.inProcessStartTimestamp = inProcessStartTimestamp;
	}

	public void setMaxInvoiceNumber(long maxInvoiceNumber) {
		this.maxInvoiceNumber = maxInvoiceNumber;
	}

	public void setOmdExportStatus(boolean omdExportStatus) {
		this.omdExportStatus = omdExportStatus;
	}

	public void setPackingNoteItems(List<LAPackingNoteItemDTO> packingNoteItems) {
		this.packingNoteItems = packingNoteItems;
	}

	public void setPackingNoteReportType(short packingNoteReportType) {
		this.packingNoteReportType = packingNoteReportType;
	}

	public void setProcessedBySystemUserID(long processedBySystemUserID) {
		this.processedBySystemUserID = processedBySystemUserID;
	}

	public void setProcessedTimestamp(Timestamp processedTimestamp) {
		this.processedTimestamp = processedTimestamp;
	}

	public void setResidentialCorrection(boolean residentialCorrection) {
		this.residentialCorrection = residentialCorrection;
	}

	public void setSignatureRequired(boolean signatureRequired) {
		this.signatureRequired = signatureRequired;
	}

	public void setTotalCalculatedWeight(double totalCalculatedWeight) {
		this.totalCalculatedWeight = totalCalculatedWeight;
	}

	public void setAvailableForOutscan(int availableForOutscan) {
		// This setter and the three after it pair with getters declared earlier in the class:
		// getAvailableForOutscan, isCorrectConsignmentNote, getCorrectionForNoteID and
		// getExternalPackingStatus.
		this.availableForOutscan = availableForOutscan;
	}

	public void setCorrectConsignmentNote(boolean correctConsignmentNote) {
		this.correctConsignmentNote = correctConsignmentNote;
	}

	public void setCorrectionForNoteID(long correctionForNoteID) {
		this.correctionForNoteID = correctionForNoteID;
	}

	public void setExternalPackingStatus(int externalPackingStatus) {
		this.externalPackingStatus = externalPackingStatus;
	}

	public void addPackingNoteLine(PackingNoteLine packingNoteLine) {
		// Creates the list on first use, so callers need not call setAllPackingNoteLines
		// beforehand.
		if (allPackingNoteLines == null) {
			allPackingNoteLines = new ArrayList<>();
		}
		// No duplicate or null check: adding the same line twice stores it twice, and null is
		// stored as an element.
		allPackingNoteLines.add(packingNoteLine);
	}

	public void addPackingNoteContainer(PackingNoteContainer packingNoteContainer) {
		// Creates the list on first use; the container's packingNoteID is not set here, so the
		// caller has to set that link itself.
		if (allPNContainers == null) {
			allPNContainers = new ArrayList<>();
		}
		// No duplicate or null check, so every call adds one more element.
		allPNContainers.add(packingNoteContainer);
	}

	public void addDeliveryScans(DeliveryScan deliveryScan) {
		// Creates the list on first use; this is the only way the scan list gets filled.
		if (deliveryScans == null) {
			deliveryScans = new ArrayList<>();
		}
		deliveryScans.add(deliveryScan);
	}

	/** The value object the progress listener reports for the note: ID, origin, status code and timestamp. */
	public PackingNoteVO createVO() {
		// A null status is passed on as a null code instead of being dereferenced, so notes
		// without a status still produce a VO.
		PackingNoteVO vo = new PackingNoteVO(getID(), getOrigin(), getStatus() == null ? null : getStatus().getCode());
		// The timestamp is the inherited PersistentObject one, not creationTimestamp or
		// processedTimestamp.
		vo.setTimestamp(getTimestamp());
		return vo;
	}
}
