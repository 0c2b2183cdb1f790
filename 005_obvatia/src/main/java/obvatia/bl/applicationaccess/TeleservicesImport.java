package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import java.util.Date;

public class TeleservicesImport extends PersistentObject {

	private int processed;
	private long taskID;
	private long noteID;
	private Date taskNoteCreationDate;
	private String statusCode;
	private Date taskSchEndDate;
	private long customerID;
	private Date taskCreationDate;
	private String problemCode;
	private String srContactEmail;

	public TeleservicesImport() {
		this(-1);
	}

	public TeleservicesImport(long id) {
		super(id);
	}

	public int getProcessed() {
		return processed;
	}

	public void setProcessed(int processed) {
		this.processed = processed;
	}

	public long getTaskID() {
		return taskID;
	}

	public long getNoteID() {
		return noteID;
	}

	public Date getTaskNoteCreationDate() {
		return taskNoteCreationDate;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public Date getTaskSchEndDate() {
		return taskSchEndDate;
	}

	public long getCustomerID() {
		return customerID;
	}

	public Date getTaskCreationDate() {
		return taskCreationDate;
	}

	public String getProblemCode() {
		return problemCode;
	}

	public String getSrContactEmail() {
		return srContactEmail;
	}
}
