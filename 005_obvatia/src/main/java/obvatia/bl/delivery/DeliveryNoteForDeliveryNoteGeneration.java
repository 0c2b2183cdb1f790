/*
 * Carries the inputs for generating one delivery note: dates, the plant department, customer,
 * delivery point and dip identifiers, route, status, transport article, packing note origin and
 * several switches. Its setters return this, so a caller can build it in one chain such as new
 * DeliveryNoteForDeliveryNoteGeneration().setCustomerID(c).setDeliveryDate(d).setRouteId(r). A
 * DTOBusinessUnitForDeliveryNoteGeneration is created with each instance, so business unit data
 * can be filled in through getBuDto without a separate setter call.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.customer.TransportArticle;

import java.sql.Date;

public class DeliveryNoteForDeliveryNoteGeneration extends PersistentObject {

	/**
	 * Created when the object is built, so getBuDto returns a non-null holder unless setBuDto
	 * replaces it with null. Everyone who fetched it shares the same holder, so edits made through
	 * one reference show up for all.
	 */
	private DTOBusinessUnitForDeliveryNoteGeneration buDto = new DTOBusinessUnitForDeliveryNoteGeneration();
	/**
	 * deliveryDate and productionDate are independent; setting one leaves the other null.
	 */
	private Date deliveryDate;
	private Date productionDate;
	private PlantDepartment plantDepartment;
	private boolean invoiceGenerationProcessing;
	private String dipDescr;
	private long employeeID;
	private int noOfColli;
	private boolean skipRouteControlCreation;
	private boolean createForWO;
	/**
	 * custNo and customerID are two separate long fields, and neither setter updates the other.
	 */
	private long custNo;
	private long customerID;
	/**
	 * delPointID and dipID are separate IDs, and dipDescr is text kept apart from dipID; none is
	 * looked up from another here.
	 */
	private long delPointID;
	private long dipID;
	private boolean excludeInvoicedRouteControls;
	private long firstProductID;
	/**
	 * An int code whose values are not defined here; it reads 0 until set.
	 */
	private int packingNoteOrigin;
	private String pnRemark;
	private long routeId;
	/**
	 * The Status and TransportArticle references are stored as passed and start null.
	 */
	private Status status;
	private TransportArticle ta;

	/**
	 * Delegates with -1 to the id constructor, so a setter chain starts from a PersistentObject
	 * built with that id.
	 */
	public DeliveryNoteForDeliveryNoteGeneration() {
		this(-1);
	}

	public DeliveryNoteForDeliveryNoteGeneration(long id) {
		super(id);
	}

	public DTOBusinessUnitForDeliveryNoteGeneration getBuDto() {
		return buDto;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	/**
	 * Like every setter in this class, it assigns the field and returns the same instance, so
	 * calls can be chained and the result need not be stored.
	 */
	public DeliveryNoteForDeliveryNoteGeneration setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
		return this;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public DeliveryNoteForDeliveryNoteGeneration setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
		return this;
	}

	public boolean isInvoiceGenerationProcessing() {
		return invoiceGenerationProcessing;
	}

	public DeliveryNoteForDeliveryNoteGeneration setInvoiceGenerationProcessing(boolean invoiceGenerationProcessing) {
		this.invoiceGenerationProcessing = invoiceGenerationProcessing;
		return this;
	}

	public DeliveryNoteForDeliveryNoteGeneration setDipDescr(String dipDescr) {
		this.dipDescr = dipDescr;
		return this;
	}

	public DeliveryNoteForDeliveryNoteGeneration setEmployeeID(long employeeID) {
		this.employeeID = employeeID;
		return this;
	}

	public DeliveryNoteForDeliveryNoteGeneration setNoOfColli(int noOfColli) {
		this.noOfColli = noOfColli;
		return this;
	}

	public DeliveryNoteForDeliveryNoteGeneration setSkipRouteControlCreation(boolean skipRouteControlCreation) {
		this.skipRouteControlCreation = skipRouteControlCreation;
		return this;
	}

	/**
	 * Replaces the holder created at construction; any reference a caller got earlier from
	 * getBuDto still points to the old holder.
	 */
	public DeliveryNoteForDeliveryNoteGeneration setBuDto(DTOBusinessUnitForDeliveryNoteGeneration buDto) {
		this.buDto = buDto;
		return this;
	}

	public String getDipDescr() {
		return dipDescr;
	}

	public long getEmployeeID() {
		return employeeID;
	}

	public int getNoOfColli() {
		return noOfColli;
	}

	public boolean isSkipRouteControlCreation() {
		return skipRouteControlCreation;
	}

	public boolean isCreateForWO() {
		return createForWO;
	}

	public DeliveryNoteForDeliveryNoteGeneration setCreateForWO(boolean createForWO) {
		this.createForWO = createForWO;
		return this;
	}

	public long getCustNo() {
		return custNo;
	}

	public DeliveryNoteForDeliveryNoteGeneration setCustNo(long custNo) {
		this.custNo = custNo;
		return this;
	}

	public long getCustomerID() {
		return customerID;
	}

	public DeliveryNoteForDeliveryNoteGeneration setCustomerID(long customerID) {
		this.customerID = customerID;
		return this;
	}

	public long getDelPointID() {
		return delPointID;
	}

	public DeliveryNoteForDeliveryNoteGeneration setDelPointID(long delPointID) {
		this.delPointID = delPointID;
		return this;
	}

	public long getDipID() {
		return dipID;
	}

	public DeliveryNoteForDeliveryNoteGeneration setDipID(long dipID) {
		this.dipID = dipID;
		return this;
	}

	public boolean isExcludeInvoicedRouteControls() {
		return excludeInvoicedRouteControls;
	}

	public DeliveryNoteForDeliveryNoteGeneration setExcludeInvoicedRouteControls(boolean excludeInvoicedRouteControls) {
		this.excludeInvoicedRouteControls = excludeInvoicedRouteControls;
		return this;
	}

	public long getFirstProductID() {
		return firstProductID;
	}

	public DeliveryNoteForDeliveryNoteGeneration setFirstProductID(long firstProductID) {
		this.firstProductID = firstProductID;
		return this;
	}

	public int getPackingNoteOrigin() {
		return packingNoteOrigin;
	}

	public DeliveryNoteForDeliveryNoteGeneration setPackingNoteOrigin(int packingNoteOrigin) {
		this.packingNoteOrigin = packingNoteOrigin;
		return this;
	}

	public String getPnRemark() {
		return pnRemark;
	}

	public DeliveryNoteForDeliveryNoteGeneration setPnRemark(String pnRemark) {
		this.pnRemark = pnRemark;
		return this;
	}

	public long getRouteId() {
		return routeId;
	}

	public DeliveryNoteForDeliveryNoteGeneration setRouteId(long routeId) {
		this.routeId = routeId;
		return this;
	}

	public Status getStatus() {
		return status;
	}

	public DeliveryNoteForDeliveryNoteGeneration setStatus(Status status) {
		this.status = status;
		return this;
	}

	public TransportArticle getTa() {
		return ta;
	}

	public DeliveryNoteForDeliveryNoteGeneration setTa(TransportArticle ta) {
		this.ta = ta;
		return this;
	}

	public Date getProductionDate() {
		return productionDate;
	}

	public DeliveryNoteForDeliveryNoteGeneration setProductionDate(Date productionDate) {
		this.productionDate = productionDate;
		return this;
	}
}
