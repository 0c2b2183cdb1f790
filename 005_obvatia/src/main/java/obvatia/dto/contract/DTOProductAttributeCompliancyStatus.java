/*
 * Pairs one attribute key and description with a plpc value and a contract value, both typed
 * Object so any value type fits; readers must cast, and comparing the two needs equals rather than
 * ==.
 */
package obvatia.dto.contract;

import obvatia.bl.PersistentObject;

public class DTOProductAttributeCompliancyStatus extends PersistentObject {

	public DTOProductAttributeCompliancyStatus() {
		this(-1);
	}

	public DTOProductAttributeCompliancyStatus(long id) {
		super(id);
	}

	private String attributeDescription;
	/**
	 * Boxed numbers are distinct objects, so two Long values of 1000 can be equal by equals yet
	 * different references.
	 */
	private Object plpcValue;
	private Object contractValue;
	private String attribute;

	public void setAttributeDescription(String attributeDescription) {
		this.attributeDescription = attributeDescription;
	}

	public Object getPlpcValue() {
		return plpcValue;
	}

	public void setPlpcValue(Object plpcValue) {
		this.plpcValue = plpcValue;
	}

	public Object getContractValue() {
		return contractValue;
	}

	public void setContractValue(Object contractValue) {
		this.contractValue = contractValue;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}
}
