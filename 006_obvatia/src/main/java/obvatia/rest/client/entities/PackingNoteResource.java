/*
 * Represents a packing note as a bean parameterized over the domain PackingNote type. It bundles
 * header values, nested resources for status, department, workstation, transport article and
 * delivery and distribution points, and the lists of lines and containers. Every field is private
 * and reached through a getter and setter that store and return the value unchanged, so no
 * invariant links one field to another. The corrected note, bulk note, parking employee and
 * business units are held as bare long IDs rather than nested resources.
 */
package obvatia.rest.client.entities;

import obvatia.bl.delivery.PackingNote;

import java.util.List;

public class PackingNoteResource extends PersistentResource<PackingNote>{

	/**
	 * Like every primitive field here, it defaults to 0 on a new instance, so a note number, date
	 * or ID that was never set reads as 0 rather than null.
	 */
	private long noteNumber;
	private StatusResource status;
	private long productionDate;
	private long deliveryDate;
	private String pnRemark;
	/**
	 * The two permission flags default to false and are set independently; no setter here changes
	 * one when the other is set.
	 */
	private boolean allowedToBeProcessedOrPrinted;
	private boolean allowedToBeParked;
	/**
	 * action and origin are plain int codes; no constant or check in this class limits which
	 * values are accepted.
	 */
	private int action;
	private PlantDepartmentResource plantDepartment;
	private long processBusinessUnitID;
	private long invoiceBusinessUnitID;
	private int origin;
	private WorkstationResource inProcessAtWorkstation;
	private TransportArticleResource transportArticle;
	private long parkedByEmployeeID;
	private DistributionPointResource distributionPoint;
	/**
	 * Both lists start as null, and the setters keep the caller's instance rather than a copy.
	 * Code iterating getPackingNoteLines() or getPackingNoteContainers() therefore needs a null
	 * check unless the list was set, and later changes to the passed list show through the getter.
	 */
	private List<PackingNoteLineResource> packingNoteLines;
	private List<PackingNoteContainerResource> packingNoteContainers;
	/**
	 * Holds the number of another note as a long rather than a nested PackingNoteResource, so only
	 * the number travels with this resource; an unset value reads as 0.
	 */
	private long correctedNoteNumber;
	private DeliveryPointResource deliveryPoint;
	private long bulkPackingNoteID;
	/**
	 * Kept as a raw long like productionDate and deliveryDate; the class does no conversion, so
	 * its units are whatever the code that sets it uses.
	 */
	private long containerScanTimestamp;
	
	public long getNoteNumber() {
		return noteNumber;
	}
	
	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}
	public StatusResource getStatus() {
		return status;
	}
	
	public void setStatus(StatusResource status) {
		this.status = status;
	}
	
	public long getProductionDate() {
		return productionDate;
	}
	
	public void setProductionDate(long productionDate) {
		this.productionDate = productionDate;
	}
	
	public long getDeliveryDate() {
		return deliveryDate;
	}
	
	public void setDeliveryDate(long deiveryDate) {
		this.deliveryDate = deiveryDate;
	}
	
	public String getPnRemark() {
		return pnRemark;
	}
	
	public void setPnRemark(String pnRemark) {
		this.pnRemark = pnRemark;
	}
	
	public boolean isAllowedToBeProcessedOrPrinted() {
		return allowedToBeProcessedOrPrinted;
	}
	
	public void setAllowedToBeProcessedOrPrinted(
			boolean allowedToBeProcessedOrPrinted) {
		this.allowedToBeProcessedOrPrinted = allowedToBeProcessedOrPrinted;
	}
	
	public int getAction() {
		return action;
	}
	
	public void setAction(int action) {
		this.action = action;
	}

	public PlantDepartmentResource getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartmentResource plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public boolean isAllowedToBeParked() {
		return allowedToBeParked;
	}

	public void setAllowedToBeParked(boolean allowedToBeParked) {
		this.allowedToBeParked = allowedToBeParked;
	}

	public long getProcessBusinessUnitID() {
		return processBusinessUnitID;
	}

	public void setProcessBusinessUnitID(long processBusinessUnitID) {
		this.processBusinessUnitID = processBusinessUnitID;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public WorkstationResource getInProcessAtWorkstation() {
		return inProcessAtWorkstation;
	}

	public void setInProcessAtWorkstation(WorkstationResource inProcessAtWorkstation) {
		this.inProcessAtWorkstation = inProcessAtWorkstation;
	}
	
	public long getParkedByEmployeeID() {
		return parkedByEmployeeID;
	}

	public void setParkedByEmployeeID(long parkedByEmployeeID) {
		this.parkedByEmployeeID = parkedByEmployeeID;
	}

	public TransportArticleResource getTransportArticle() {
		return transportArticle;
	}

	public void setTransportArticle(TransportArticleResource transportArticle) {
		this.transportArticle = transportArticle;
	}

	public List<PackingNoteLineResource> getPackingNoteLines() {
		return packingNoteLines;
	}

	public void setPackingNoteLines(List<PackingNoteLineResource> packingNoteLines) {
		this.packingNoteLines = packingNoteLines;
	}

	public List<PackingNoteContainerResource> getPackingNoteContainers() {
		return packingNoteContainers;
	}

	public void setPackingNoteContainers(
			List<PackingNoteContainerResource> packingNoteContainers) {
		this.packingNoteContainers = packingNoteContainers;
	}

	public DistributionPointResource getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPointResource distributionPoint) {
		this.distributionPoint = distributionPoint;
	}
	
	public long getInvoiceBusinessUnitID() {
		return invoiceBusinessUnitID;
	}

	public void setInvoiceBusinessUnitID(long invoiceBusinessUnitID) {
		this.invoiceBusinessUnitID = invoiceBusinessUnitID;
	}
	
	public long getCorrectedNoteNumber() {
		return correctedNoteNumber;
	}

	public void setCorrectedNoteNumber(long correctedNoteNumber) {
		this.correctedNoteNumber = correctedNoteNumber;
	}
	
	public DeliveryPointResource getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPointResource deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}
	
	public long getBulkPackingNoteID() {
		return bulkPackingNoteID;
	}

	public void setBulkPackingNoteID(long bulkPackingNoteID) {
		this.bulkPackingNoteID = bulkPackingNoteID;
	}
	
	public long getContainerScanTimestamp() {
		return containerScanTimestamp;
	}

	public void setContainerScanTimestamp(long containerScanTimestamp) {
		this.containerScanTimestamp = containerScanTimestamp;
	}
}
