package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import java.util.List;

public class ContractUserGroup extends PersistentObject {

	public ContractUserGroup() {
		this(-1);
	}

	public ContractUserGroup(long id) {
		super(id);
	}

	private String groupName;
	private String description;
	private List allBusinessUnits;

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setAllBusinessUnits(List allBusinessUnits) {
		this.allBusinessUnits = allBusinessUnits;
	}
}
