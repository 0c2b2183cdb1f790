package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class AbsLogStackTrace extends PersistentObject {

	private AbsLog absLog;

	public AbsLogStackTrace() {
		this(-1);
	}

	public AbsLogStackTrace(long id) {
		super(id);
	}

	public void setAbsLog(AbsLog absLog) {
		this.absLog = absLog;
	}
}
