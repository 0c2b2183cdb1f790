package obvatia.bl.applicationaccess;

import java.util.Date;
import obvatia.bl.PersistentObject;

public class DialogUseLog extends PersistentObject {

	private long systemUserID;
	private Date openTimestamp;
	private Date loggedDate;
	private Date closeTimestamp;

	public DialogUseLog() {
		this(-1);
	}

	public DialogUseLog(long id) {
		super(id);
	}

	public void setSystemUserID(long systemUserID) {
		this.systemUserID = systemUserID;
	}

	public void setOpenTimestamp(Date openTimestamp) {
		this.openTimestamp = openTimestamp;
	}

	public void setLoggedDate(Date loggedDate) {
		this.loggedDate = loggedDate;
	}

	public void setCloseTimestamp(Date closeTimestamp) {
		this.closeTimestamp = closeTimestamp;
	}
}
