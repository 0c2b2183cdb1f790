/*
 * Child record (IPOChild) that ProductListPerCustomer holds through its plpcExtraInfo field. It
 * carries a boolean flag, an int packing type and a dbFlag, each read and written through plain
 * accessors with no checks.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.IPOChild;

public class PLPCExtraInfo extends PersistentObject implements IPOChild {

	public PLPCExtraInfo() {
		this(-1);
	}

	public PLPCExtraInfo(long id) {
		super(id);
	}

	private boolean galaxieIncInLossPoolWs;
	private int specificBulkPackingType;

	public boolean isGalaxieIncInLossPoolWs() {
		return galaxieIncInLossPoolWs;
	}

	public void setGalaxieIncInLossPoolWs(boolean galaxieIncInLossPoolWs) {
		this.galaxieIncInLossPoolWs = galaxieIncInLossPoolWs;
	}

	public int getSpecificBulkPackingType() {
		return specificBulkPackingType;
	}

	public void setSpecificBulkPackingType(int specificBulkPackingType) {
		this.specificBulkPackingType = specificBulkPackingType;
	}

	/**
	 * Starts as 'X', unlike the other child records in this package, whose dbFlag starts at the
	 * char default.
	 */
	private char dbFlag = 'X';

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
