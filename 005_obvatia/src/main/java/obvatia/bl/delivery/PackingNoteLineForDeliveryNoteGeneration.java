/*
 * Gathers the values for one delivery note generation line: batch job content, a business-unit
 * DTO, product and size IDs, department and cleanroom batch IDs, wash, no-delivery and free clean
 * change counters with their Cog variants, and several flags. It does no computation. Each setter
 * stores its value and returns this, so callers can chain calls such as
 * setProdID(5).setSizeID(7).setCounter(3) on one instance. The ID fields are primitive longs that
 * read as 0 until set.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.BatchJobContent;

public class PackingNoteLineForDeliveryNoteGeneration extends PersistentObject {

	/**
	 * Null until setBjc is called.
	 */
	private BatchJobContent bjc;
	/**
	 * The only field with an initializer, so getBuDto returns an empty DTO right after
	 * construction. Callers can fill that DTO in place instead of calling setBuDto.
	 */
	private DTOBusinessUnitForDeliveryNoteGeneration buDto = new DTOBusinessUnitForDeliveryNoteGeneration();
	private long cleanroomBatchID;
	private long internalPlantDepartmentId;
	private long processingPlantDepartmentID;
	private long prodID;
	private boolean showallOutscanSort;
	private int chargeReturnFromCirc;
	private int chargeReturnFromCircCOG;
	private long cleanroomBatchCustomerID;
	/**
	 * Each count is an int with a separate Cog or COG twin. No code here derives one from the
	 * other or adds them together.
	 */
	private int counter;
	private int counterCog;
	private int counterFreeCleanChange;
	private int counterNoDelivery;
	private int counterNoDeliveryCOG;
	private int counterWash;
	private int counterWashCog;
	private boolean createForWO;
	private boolean customerOwnedGood;
	/**
	 * These flags start as false.
	 */
	private boolean fillStandardAndToDeliverAmt;
	private long fmID;
	private int packSeq;
	private long sizeID;
	private long uniqueItemLinkID;
	/**
	 * Null until setStatus is called.
	 */
	private Status status;

	/**
	 * Passes -1 as this object's own ID to PersistentObject. The other ID fields are not tied to
	 * it and start at 0.
	 */
	public PackingNoteLineForDeliveryNoteGeneration() {
		this(-1);
	}

	public PackingNoteLineForDeliveryNoteGeneration(long id) {
		super(id);
	}

	public BatchJobContent getBjc() {
		return bjc;
	}

	/**
	 * Like every setter in this class, it returns this rather than a copy, so a chain leaves all
	 * values on the same object.
	 */
	public PackingNoteLineForDeliveryNoteGeneration setBjc(BatchJobContent bjc) {
		this.bjc = bjc;
		return this;
	}

	/**
	 * Never null unless setBuDto(null) was called, since the field starts with an empty DTO.
	 */
	public DTOBusinessUnitForDeliveryNoteGeneration getBuDto() {
		return buDto;
	}

	public long getCleanroomBatchID() {
		return cleanroomBatchID;
	}

	public long getInternalPlantDepartmentId() {
		return internalPlantDepartmentId;
	}

	public long getProcessingPlantDepartmentID() {
		return processingPlantDepartmentID;
	}

	public PackingNoteLineForDeliveryNoteGeneration setProcessingPlantDepartmentID(long processingPlantDepartmentID) {
		this.processingPlantDepartmentID = processingPlantDepartmentID;
		return this;
	}

	public long getProdID() {
		return prodID;
	}

	public PackingNoteLineForDeliveryNoteGeneration setProdID(long prodID) {
		this.prodID = prodID;
		return this;
	}

	public boolean isShowallOutscanSort() {
		return showallOutscanSort;
	}

	/**
	 * Replaces the DTO created at construction. Values already put into the old DTO are not
	 * carried over.
	 */
	public PackingNoteLineForDeliveryNoteGeneration setBuDto(DTOBusinessUnitForDeliveryNoteGeneration buDto) {
		this.buDto = buDto;
		return this;
	}

	public PackingNoteLineForDeliveryNoteGeneration setCleanroomBatchID(long cleanroomBatchID) {
		this.cleanroomBatchID = cleanroomBatchID;
		return this;
	}

	public PackingNoteLineForDeliveryNoteGeneration setInternalPlantDepartmentId(long internalPlantDepartmentId) {
		this.internalPlantDepartmentId = internalPlantDepartmentId;
		return this;
	}

	public PackingNoteLineForDeliveryNoteGeneration setShowallOutscanSort(boolean showallOutscanSort) {
		this.showallOutscanSort = showallOutscanSort;
		return this;
	}

	public int getChargeReturnFromCirc() {
		return chargeReturnFromCirc;
	}

	public PackingNoteLineForDeliveryNoteGeneration setChargeReturnFromCirc(int chargeReturnFromCirc) {
		this.chargeReturnFromCirc = chargeReturnFromCirc;
		return this;
	}

	public int getChargeReturnFromCircCOG() {
		return chargeReturnFromCircCOG;
	}

	public PackingNoteLineForDeliveryNoteGeneration setChargeReturnFromCircCOG(int chargeReturnFromCircCOG) {
		this.chargeReturnFromCircCOG = chargeReturnFromCircCOG;
		return this;
	}

	public long getCleanroomBatchCustomerID() {
		return cleanroomBatchCustomerID;
	}

	public PackingNoteLineForDeliveryNoteGeneration setCleanroomBatchCustomerID(long cleanroomBatchCustomerID) {
		this.cleanroomBatchCustomerID = cleanroomBatchCustomerID;
		return this;
	}

	public int getCounter() {
		return counter;
	}

	public PackingNoteLineForDeliveryNoteGeneration setCounter(int counter) {
		this.counter = counter;
		return this;
	}

	public int getCounterCog() {
		return counterCog;
	}

	public PackingNoteLineForDeliveryNoteGeneration setCounterCog(int counterCog) {
		this.counterCog = counterCog;
		return this;
	}

	public int getCounterFreeCleanChange() {
		return counterFreeCleanChange;
	}

	public PackingNoteLineForDeliveryNoteGeneration setCounterFreeCleanChange(int counterFreeCleanChange) {
		this.counterFreeCleanChange = counterFreeCleanChange;
		return this;
	}

	public int getCounterNoDelivery() {
		return counterNoDelivery;
	}

	public PackingNoteLineForDeliveryNoteGeneration setCounterNoDelivery(int counterNoDelivery) {
		this.counterNoDelivery = counterNoDelivery;
		return this;
	}

	public int getCounterNoDeliveryCOG() {
		return counterNoDeliveryCOG;
	}

	public PackingNoteLineForDeliveryNoteGeneration setCounterNoDeliveryCOG(int counterNoDeliveryCOG) {
		this.counterNoDeliveryCOG = counterNoDeliveryCOG;
		return this;
	}

	public int getCounterWash() {
		return counterWash;
	}

	public PackingNoteLineForDeliveryNoteGeneration setCounterWash(int counterWash) {
		this.counterWash = counterWash;
		return this;
	}

	public int getCounterWashCog() {
		return counterWashCog;
	}

	public PackingNoteLineForDeliveryNoteGeneration setCounterWashCog(int counterWashCog) {
		this.counterWashCog = counterWashCog;
		return this;
	}

	public boolean isCreateForWO() {
		return createForWO;
	}

	public PackingNoteLineForDeliveryNoteGeneration setCreateForWO(boolean createForWO) {
		this.createForWO = createForWO;
		return this;
	}

	public boolean isCustomerOwnedGood() {
		return customerOwnedGood;
	}

	public PackingNoteLineForDeliveryNoteGeneration setCustomerOwnedGood(boolean customerOwnedGood) {
		this.customerOwnedGood = customerOwnedGood;
		return this;
	}

	public boolean isFillStandardAndToDeliverAmt() {
		return fillStandardAndToDeliverAmt;
	}

	public PackingNoteLineForDeliveryNoteGeneration setFillStandardAndToDeliverAmt(boolean fillStandardAndToDeliverAmt) {
		this.fillStandardAndToDeliverAmt = fillStandardAndToDeliverAmt;
		return this;
	}

	public long getFmID() {
		return fmID;
	}

	public PackingNoteLineForDeliveryNoteGeneration setFmID(long fmID) {
		this.fmID = fmID;
		return this;
	}

	public int getPackSeq() {
		return packSeq;
	}

	public PackingNoteLineForDeliveryNoteGeneration setPackSeq(int packSeq) {
		this.packSeq = packSeq;
		return this;
	}

	public long getSizeID() {
		return sizeID;
	}

	public PackingNoteLineForDeliveryNoteGeneration setSizeID(long sizeID) {
		this.sizeID = sizeID;
		return this;
	}

	public long getUniqueItemLinkID() {
		return uniqueItemLinkID;
	}

	public PackingNoteLineForDeliveryNoteGeneration setUniqueItemLinkID(long uniqueItemLinkID) {
		this.uniqueItemLinkID = uniqueItemLinkID;
		return this;
	}

	/**
	 * May be null.
	 */
	public Status getStatus() {
		return status;
	}

	public PackingNoteLineForDeliveryNoteGeneration setStatus(Status status) {
		this.status = status;
		return this;
	}
}
