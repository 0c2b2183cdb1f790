package obvatia.bl.delivery;

import obvatia.bl.PersistentObjectDesc;
import java.util.List;

public class Status extends PersistentObjectDesc {

	private String code;
	private String factoryDescription;
	private List statusInvoice;
	private String description;
	private String legacyStatusCode;
	private String statusType;

	public Status() {
		this(-1);
	}

	public Status(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

	public List getStatusInvoice() {
		return statusInvoice;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLegacyStatusCode(String legacyStatusCode) {
		this.legacyStatusCode = legacyStatusCode;
	}

	public void setStatusType(String statusType) {
		this.statusType = statusType;
	}
}
