package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class AbsLogStackTrace implements Serializable {

	private AbsLog absLog;

	public void setAbsLog(AbsLog absLog) {
		this.absLog = absLog;
	}
}
