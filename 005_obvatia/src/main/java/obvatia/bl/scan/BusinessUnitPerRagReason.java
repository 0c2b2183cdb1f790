/*
 * Links a BusinessUnit to a rag reason as a child record, and carries the one-character dbFlag
 * that IPOChild requires.
 */
package obvatia.bl.scan;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

public class BusinessUnitPerRagReason extends PersistentObject implements IPOChild {

	private char dbFlag;
	private BusinessUnit businessUnit;

	public BusinessUnitPerRagReason() {
		this(-1);
	}

	public BusinessUnitPerRagReason(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}
}
