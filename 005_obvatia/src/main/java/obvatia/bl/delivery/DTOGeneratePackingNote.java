/*
 * Holds the settings for a packing note generation run: dates, the processing business unit, a
 * plant code and serviced plant id, a range of packing department codes, route controls, a
 * processing file name, a web service log id and flags. Each date is kept twice, once as a typed
 * Date or Time and once as a separate long field. The class never converts between the two forms,
 * so callers set each form they mean to read. Every other accessor is a plain field read or write.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;

public class DTOGeneratePackingNote extends PersistentObject {

	private Date deliveryDate;
	private String dialogCode;
	/**
	 * ldeliveryDate, lpackDeadlineDate and lproductionDate are independent of deliveryDate,
	 * packDeadlineDate and productionDate. Setting one leaves its partner unchanged, and each long
	 * starts at 0.
	 */
	private long ldeliveryDate;
	private long lpackDeadlineDate;
	private long lproductionDate;
	/**
	 * The min and max codes are plain strings, and nothing here checks that min does not exceed
	 * max or that either is set.
	 */
	private String maxPackingDepartmentCode;
	private String minPackingDepartmentCode;
	private Time packDeadlineDate;
	private String plantCode;
	private BusinessUnit processingBusinessUnit;
	private String processingFileName;
	private Date productionDate;
	/**
	 * Stored by reference, and the getter returns the same list, so changes through it affect this
	 * object; null until set.
	 */
	private ArrayList<RouteControl> routeControls;
	private long servicedPlantID;
	/**
	 * An int whose values are not interpreted in this class; it starts at 0.
	 */
	private int ssRestrictGeneratePN;
	/**
	 * A plain long id that is 0 until set and is not checked against any log.
	 */
	private long webServiceLogID;
	/**
	 * Each flag starts false and is independent of the others.
	 */
	private boolean filterForInternalBU;
	private boolean fromExchangeCart;
	private boolean generatePrePackingNotes;
	private boolean skipDepartments;
	private boolean splitByReference;

	public DTOGeneratePackingNote() {
		// Passes -1 as the id.
		this(-1);
	}

	public DTOGeneratePackingNote(long id) {
		super(id);
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public String getDialogCode() {
		return dialogCode;
	}

	public void setDialogCode(String dialogCode) {
		this.dialogCode = dialogCode;
	}

	public long getLdeliveryDate() {
		return ldeliveryDate;
	}

	public void setLdeliveryDate(long ldeliveryDate) {
		this.ldeliveryDate = ldeliveryDate;
	}

	public long getLpackDeadlineDate() {
		return lpackDeadlineDate;
	}

	public void setLpackDeadlineDate(long lpackDeadlineDate) {
		this.lpackDeadlineDate = lpackDeadlineDate;
	}

	public long getLproductionDate() {
		return lproductionDate;
	}

	public void setLproductionDate(long lproductionDate) {
		this.lproductionDate = lproductionDate;
	}

	public String getMaxPackingDepartmentCode() {
		return maxPackingDepartmentCode;
	}

	public void setMaxPackingDepartmentCode(String maxPackingDepartmentCode) {
		this.maxPackingDepartmentCode = maxPackingDepartmentCode;
	}

	public String getMinPackingDepartmentCode() {
		return minPackingDepartmentCode;
	}

	public void setMinPackingDepartmentCode(String minPackingDepartmentCode) {
		this.minPackingDepartmentCode = minPackingDepartmentCode;
	}

	public Time getPackDeadlineDate() {
		return packDeadlineDate;
	}

	public void setPackDeadlineDate(Time packDeadlineDate) {
		this.packDeadlineDate = packDeadlineDate;
	}

	public String getPlantCode() {
		return plantCode;
	}

	public void setPlantCode(String plantCode) {
		this.plantCode = plantCode;
	}

	public BusinessUnit getProcessingBusinessUnit() {
		return processingBusinessUnit;
	}

	public String getProcessingFileName() {
		return processingFileName;
	}

	public void setProcessingFileName(String processingFileName) {
		this.processingFileName = processingFileName;
	}

	public Date getProductionDate() {
		return productionDate;
	}

	public void setProductionDate(Date productionDate) {
		this.productionDate = productionDate;
	}

	public ArrayList<RouteControl> getRouteControls() {
		return routeControls;
	}

	public void setRouteControls(ArrayList<RouteControl> routeControls) {
		this.routeControls = routeControls;
	}

	public long getServicedPlantID() {
		return servicedPlantID;
	}

	public void setServicedPlantID(long servicedPlantID) {
		this.servicedPlantID = servicedPlantID;
	}

	public int getSsRestrictGeneratePN() {
		return ssRestrictGeneratePN;
	}

	public void setSsRestrictGeneratePN(int ssRestrictGeneratePN) {
		this.ssRestrictGeneratePN = ssRestrictGeneratePN;
	}

	public long getWebServiceLogID() {
		return webServiceLogID;
	}

	public void setWebServiceLogID(long webServiceLogID) {
		this.webServiceLogID = webServiceLogID;
	}

	public boolean isFilterForInternalBU() {
		return filterForInternalBU;
	}

	public boolean isFromExchangeCart() {
		return fromExchangeCart;
	}

	public void setFromExchangeCart(boolean fromExchangeCart) {
		this.fromExchangeCart = fromExchangeCart;
	}

	public boolean isGeneratePrePackingNotes() {
		return generatePrePackingNotes;
	}

	public boolean isSkipDepartments() {
		return skipDepartments;
	}

	public void setSkipDepartments(boolean skipDepartments) {
		this.skipDepartments = skipDepartments;
	}

	public boolean isSplitByReference() {
		return splitByReference;
	}

	public void setSplitByReference(boolean splitByReference) {
		this.splitByReference = splitByReference;
	}

	/**
	 * Updates only deliveryDate, so ldeliveryDate keeps its old value.
	 */
	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	/**
	 * Stores the reference as given, and servicedPlantID and plantCode are not derived from it.
	 */
	public void setProcessingBusinessUnit(BusinessUnit processingBusinessUnit) {
		this.processingBusinessUnit = processingBusinessUnit;
	}

	public void setGeneratePrePackingNotes(boolean generatePrePackingNotes) {
		this.generatePrePackingNotes = generatePrePackingNotes;
	}
}
