/*
 * Holds a primary id code and a remark for a unique item service, both as Strings set through
 * setters.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class DTOUniqueItemService extends PersistentObject {

	private String primaryID;
	private String remark;

	public DTOUniqueItemService() {
		this(-1);
	}

	public DTOUniqueItemService(long id) {
		super(id);
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
