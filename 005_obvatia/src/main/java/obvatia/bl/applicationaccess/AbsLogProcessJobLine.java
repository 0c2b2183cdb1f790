/*
 * One message line of a log part: a priority, the message text and route data (control id, number,
 * description), linked upward to its AbsLogProcessJobPart, which holds the list of lines. As an
 * IPOChild it also carries a one-character dbFlag that code outside this class reads and writes.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class AbsLogProcessJobLine extends PersistentObject implements IPOChild {

	/**
	 * Stays the zero char until setDbFlag is called, since char fields default to zero.
	 */
	private char dbFlag;

	private AbsLogProcessJobPart absLogProcessJobPart;
	private int priority;
	private String message;
	/**
	 * The route fields are stored as given; nothing here checks that control id, number and
	 * description describe the same route.
	 */
	private long routeControlID;
	private long routeNumber;
	private String routeDescription;

	public AbsLogProcessJobLine() {
		this(-1);
	}

	public AbsLogProcessJobLine(long id) {
		super(id);
	}

	public AbsLogProcessJobPart getAbsLogProcessJobPart() {
		return absLogProcessJobPart;
	}

	public void setAbsLogProcessJobPart(AbsLogProcessJobPart absLogProcessJobPart) {
		this.absLogProcessJobPart = absLogProcessJobPart;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getRouteControlID() {
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID) {
		this.routeControlID = routeControlID;
	}

	public void setRouteNumber(long routeNumber) {
		this.routeNumber = routeNumber;
	}

	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
