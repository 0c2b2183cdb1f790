/*
 * Persistent object that also implements IPOChild and ties a Contract to a factory name and a
 * one-character dbFlag. Each accessor only stores or returns its field.
 */
package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class CompliancyGroupAttributes extends PersistentObject implements IPOChild {

	public CompliancyGroupAttributes() {
		this(-1);
	}

	public CompliancyGroupAttributes(long id) {
		super(id);
	}

	private Contract contract;
	private char dbFlag;
	private String factoryName;

	public Contract getContract() {
		return contract;
	}

	public void setContract(Contract contract) {
		this.contract = contract;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public void setFactoryName(String factoryName) {
		this.factoryName = factoryName;
	}
}
