/*
 * Holds a start-to-end date period for one standard delivery line, plus a single-character flag.
 * It only stores these values: unlike the delivery stop it has no method that tests a date against
 * the period, and no order between the two dates is checked.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.sql.Date;

public class TemporaryRentStop extends PersistentObject implements IPOChild {

	private char dbFlag;

	private Date startDate;
	private Date endDate;

	public TemporaryRentStop() {
		this(-1);
	}

	public TemporaryRentStop(long id) {
		super(id);
	}

	private StandardDeliveryLine standardDeliveryLine;

	public void setStandardDeliveryLine(StandardDeliveryLine standardDeliveryLine) {
		this.standardDeliveryLine = standardDeliveryLine;
	}

	public StandardDeliveryLine getStandardDeliveryLine() {
		return standardDeliveryLine;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
