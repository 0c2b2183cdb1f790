/*
 * Stores the stack trace text for one AbsLog, held by reference to that log entry; both values are
 * set and read without checks.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class AbsLogStackTrace extends PersistentObject {

	private AbsLog absLog;
	private String stackTrace;

	public AbsLogStackTrace() {
		this(-1);
	}

	public AbsLogStackTrace(long id) {
		super(id);
	}

	public void setAbsLog(AbsLog absLog) {
		this.absLog = absLog;
	}

	public AbsLog getAbsLog() {
		return absLog;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}
}
