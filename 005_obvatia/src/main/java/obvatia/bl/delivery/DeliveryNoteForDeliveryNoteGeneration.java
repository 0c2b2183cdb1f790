package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartment;

import java.sql.Date;

public class DeliveryNoteForDeliveryNoteGeneration extends PersistentObject {

	private DTOBusinessUnitForDeliveryNoteGeneration buDto;
	private Date deliveryDate;
	private PlantDepartment plantDepartment;
	private boolean invoiceGenerationProcessing;
	private String dipDescr;
	private long employeeID;
	private int noOfColli;
	private boolean skipRouteControlCreation;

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

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public boolean isInvoiceGenerationProcessing() {
		return invoiceGenerationProcessing;
	}

	public void setInvoiceGenerationProcessing(boolean invoiceGenerationProcessing) {
		this.invoiceGenerationProcessing = invoiceGenerationProcessing;
	}

	public void setDipDescr(String dipDescr) {
		this.dipDescr = dipDescr;
	}

	public void setEmployeeID(long employeeID) {
		this.employeeID = employeeID;
	}

	public void setNoOfColli(int noOfColli) {
		this.noOfColli = noOfColli;
	}

	public void setSkipRouteControlCreation(boolean skipRouteControlCreation) {
		this.skipRouteControlCreation = skipRouteControlCreation;
	}
}
