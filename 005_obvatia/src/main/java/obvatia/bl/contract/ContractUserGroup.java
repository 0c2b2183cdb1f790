/*
 * User group of a contract, holding the contract's id, a group name, a description, a raw List of
 * business units and a dbFlag, and implementing IPOChild.
 */
package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import java.util.List;

public class ContractUserGroup extends PersistentObject implements IPOChild {

	private long contractID;

	public ContractUserGroup() {
		this(-1);
	}

	public ContractUserGroup(long id) {
		super(id);
	}

	private String groupName;
	private String description;
	/**
	 * A raw List, so no element type is checked; the setter keeps the reference it is given, not a
	 * copy.
	 */
	private List allBusinessUnits;
	/**
	 * Starts as the zero char, unlike ContractProductPricing, whose dbFlag starts as 'X'.
	 */
	private char dbFlag;

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setAllBusinessUnits(List allBusinessUnits) {
		this.allBusinessUnits = allBusinessUnits;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public long getContractID() {
		return contractID;
	}

	public void setContractID(long contractID) {
		this.contractID = contractID;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getDescription() {
		return description;
	}
}
