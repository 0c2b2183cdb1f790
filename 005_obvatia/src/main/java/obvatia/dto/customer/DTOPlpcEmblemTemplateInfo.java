/*
 * Ties a customer id, size definition id and finishing method id to one emblem template given by
 * id, code and description, all filled through setters that store values unchanged.
 */
package obvatia.dto.customer;

import obvatia.bl.PersistentObject;

public class DTOPlpcEmblemTemplateInfo extends PersistentObject {

	public DTOPlpcEmblemTemplateInfo() {
		this(-1);
	}

	public DTOPlpcEmblemTemplateInfo(long id) {
		super(id);
	}

	/**
	 * The four ids are primitive longs that read 0 until set; the code and description start null.
	 */
	private long customerId;
	private long sizeDefinitionId;
	private long finishingMethodId;
	private long emblemTemaplateId;
	private String emblemTemplateCode;
	private String emblemTemplateDescription;

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public void setSizeDefinitionId(long sizeDefinitionId) {
		this.sizeDefinitionId = sizeDefinitionId;
	}

	public void setFinishingMethodId(long finishingMethodId) {
		this.finishingMethodId = finishingMethodId;
	}

	public void setEmblemTemaplateId(long emblemTemaplateId) {
		this.emblemTemaplateId = emblemTemaplateId;
	}

	public void setEmblemTemplateCode(String emblemTemplateCode) {
		this.emblemTemplateCode = emblemTemplateCode;
	}

	public void setEmblemTemplateDescription(String emblemTemplateDescription) {
		this.emblemTemplateDescription = emblemTemplateDescription;
	}
}
