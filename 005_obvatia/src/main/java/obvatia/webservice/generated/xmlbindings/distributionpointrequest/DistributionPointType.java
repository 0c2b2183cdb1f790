/*
 * Holds the values of one distribution point as plain fields with accessors, and no method reads
 * or changes more than one field. Optional values use wrapper types so that null can mean absent,
 * and each isSet method only tests for null. The Boolean active is read through isActive, which
 * turns null into false, so callers that must tell an absent flag from an explicit false also need
 * isSetActive.
 */
package obvatia.webservice.generated.xmlbindings.distributionpointrequest;

import java.util.Date;

/**
 * One distribution point of a distribution point request; isSetX tells whether the element was sent.
 */
public class DistributionPointType {

	/**
	 * Primitive long, so a new object reports 0 and there is no isSet check; an unsent customer
	 * number and the value 0 cannot be told apart here.
	 */
	private long customerNumber;
	/**
	 * Nullable, but unlike distributionPointNumber it has no isSet method, so callers test the
	 * getter result for null.
	 */
	private Long departmentNumber;
	private Long distributionPointNumber;
	private String legacyDistributionPointNumber;
	private String description;
	private String costCenterCode;
	private String costCenterDescription;
	private String deliveryPointCode;
	private Boolean active;
	private String proofOfVisitBarcode;
	private String remarkOnPackingNote;
	private String remarkOnDeliveryNote;
	/**
	 * The date setters store the caller's Date reference and the getters hand back that same
	 * object, so changing a returned Date changes the value held here.
	 */
	private Date packRemarkEndDate;
	private Date deliverRemarkEndDate;
	private String driverInstructions;

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long value) {
		this.customerNumber = value;
	}

	public Long getDepartmentNumber() {
		return departmentNumber;
	}

	public void setDepartmentNumber(Long value) {
		this.departmentNumber = value;
	}

	public Long getDistributionPointNumber() {
		return distributionPointNumber;
	}

	public void setDistributionPointNumber(Long value) {
		this.distributionPointNumber = value;
	}

	public boolean isSetDistributionPointNumber() {
		return distributionPointNumber != null;
	}

	public String getLegacyDistributionPointNumber() {
		return legacyDistributionPointNumber;
	}

	public void setLegacyDistributionPointNumber(String value) {
		this.legacyDistributionPointNumber = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public String getCostCenterCode() {
		return costCenterCode;
	}

	public void setCostCenterCode(String value) {
		this.costCenterCode = value;
	}

	public String getCostCenterDescription() {
		return costCenterDescription;
	}

	public void setCostCenterDescription(String value) {
		this.costCenterDescription = value;
	}

	public String getDeliveryPointCode() {
		return deliveryPointCode;
	}

	public void setDeliveryPointCode(String value) {
		this.deliveryPointCode = value;
	}

	/**
	 * Null and FALSE both give false. After setActive(null), isActive is false and isSetActive is
	 * false. After setActive(Boolean.FALSE), isActive is still false but isSetActive is true.
	 */
	public boolean isActive() {
		return active != null && active;
	}

	public void setActive(Boolean value) {
		this.active = value;
	}

	public boolean isSetActive() {
		return active != null;
	}

	public String getProofOfVisitBarcode() {
		return proofOfVisitBarcode;
	}

	public void setProofOfVisitBarcode(String value) {
		this.proofOfVisitBarcode = value;
	}

	public boolean isSetProofOfVisitBarcode() {
		return proofOfVisitBarcode != null;
	}

	public String getRemarkOnPackingNote() {
		return remarkOnPackingNote;
	}

	public void setRemarkOnPackingNote(String value) {
		this.remarkOnPackingNote = value;
	}

	public String getRemarkOnDeliveryNote() {
		return remarkOnDeliveryNote;
	}

	public void setRemarkOnDeliveryNote(String value) {
		this.remarkOnDeliveryNote = value;
	}

	public Date getPackRemarkEndDate() {
		return packRemarkEndDate;
	}

	public void setPackRemarkEndDate(Date value) {
		this.packRemarkEndDate = value;
	}

	public Date getDeliverRemarkEndDate() {
		return deliverRemarkEndDate;
	}

	public void setDeliverRemarkEndDate(Date value) {
		this.deliverRemarkEndDate = value;
	}

	public String getDriverInstructions() {
		return driverInstructions;
	}

	public void setDriverInstructions(String value) {
		this.driverInstructions = value;
	}
}
