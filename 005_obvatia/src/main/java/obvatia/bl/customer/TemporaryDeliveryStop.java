package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class TemporaryDeliveryStop extends PersistentObject implements IPOChild {

	public TemporaryDeliveryStop() {
		this(-1);
	}

	public TemporaryDeliveryStop(long id) {
		super(id);
	}

	private StandardDeliveryLine standardDeliveryLine;
	private char dbFlag;
	private int yearlyStopReturnWeek;
	private int temporaryStopStartWeek;
	private int temporaryStopEndWeek;
	private boolean tempRentStopWeek;
	private boolean tempRentStopYearWeek;
	private boolean tempStopRentForDate;

	public void setStandardDeliveryLine(StandardDeliveryLine standardDeliveryLine) {
		this.standardDeliveryLine = standardDeliveryLine;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public int getYearlyStopReturnWeek() {
		return yearlyStopReturnWeek;
	}

	public void setYearlyStopReturnWeek(int yearlyStopReturnWeek) {
		this.yearlyStopReturnWeek = yearlyStopReturnWeek;
	}

	public int getTemporaryStopStartWeek() {
		return temporaryStopStartWeek;
	}

	public void setTemporaryStopStartWeek(int temporaryStopStartWeek) {
		this.temporaryStopStartWeek = temporaryStopStartWeek;
	}

	public int getTemporaryStopEndWeek() {
		return temporaryStopEndWeek;
	}

	public void setTemporaryStopEndWeek(int temporaryStopEndWeek) {
		this.temporaryStopEndWeek = temporaryStopEndWeek;
	}

	public boolean isTempRentStopWeek() {
		return tempRentStopWeek;
	}

	public boolean isTempRentStopYearWeek() {
		return tempRentStopYearWeek;
	}

	public boolean isTempStopRentForDate() {
		return tempStopRentForDate;
	}
}
