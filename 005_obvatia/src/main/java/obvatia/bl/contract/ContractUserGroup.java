package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractUserGroup extends PersistentObject {

	public ContractUserGroup() {
		this(-1);
	}

	public ContractUserGroup(long id) {
		super(id);
	}

	private String groupName;
	private String description;

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
