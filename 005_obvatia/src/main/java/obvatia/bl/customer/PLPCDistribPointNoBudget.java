/*
 * Child record (IPOChild) that links a DistributionPoint and holds a dbFlag char. The no-argument
 * constructor passes ID -1, and the flag starts at the char default.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class PLPCDistribPointNoBudget extends PersistentObject implements IPOChild {

	public PLPCDistribPointNoBudget() {
		this(-1);
	}

	public PLPCDistribPointNoBudget(long id) {
		super(id);
	}

	private char dbFlag;
	private DistributionPoint distributionPoint;

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}
}
