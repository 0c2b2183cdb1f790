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
	private String plpcValue;
	private String contractValue;
	private String attribute;

	public void setAttributeDescription(String attributeDescription) {
		this.attributeDescription = attributeDescription;
	}

	public String getPlpcValue() {
		return plpcValue;
	}

	public void setPlpcValue(String plpcValue) {
		this.plpcValue = plpcValue;
	}

	public String getContractValue() {
		return contractValue;
	}

	public void setContractValue(String contractValue) {
		this.contractValue = contractValue;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}
}
