/*
 * Describes one contract attribute as a persistent object: group and sequence numbers, factory and
 * internal names, and an int noValueRule. ContractCompliancy pairs such an attribute with a
 * contract and a rule.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractAttribute extends PersistentObject {

	public ContractAttribute() {
		this(-1);
	}

	public ContractAttribute(long id) {
		super(id);
	}

	private int groupNumber;
	private int sequenceNumber;
	private String factoryName;
	private String internalName;
	/**
	 * An int code with no range check; it is 0 until setNoValueRule is called.
	 */
	private int noValueRule;

	public int getGroupNumber() {
		return groupNumber;
	}

	public void setGroupNumber(int groupNumber) {
		this.groupNumber = groupNumber;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getFactoryName() {
		return factoryName;
	}

	public void setFactoryName(String factoryName) {
		this.factoryName = factoryName;
	}

	public String getInternalName() {
		return internalName;
	}

	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	public int getNoValueRule() {
		return noValueRule;
	}

	public void setNoValueRule(int noValueRule) {
		this.noValueRule = noValueRule;
	}
}
