package obvatia.bl.applicationaccess;

import java.io.Serializable;
import java.util.Date;

public class PrintJob implements Serializable {

	private String jobtype;
	private Date timestamp;
	private String ownerCode;
	private String owner;

	public String getJobtype() {
		return jobtype;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getOwnerCode() {
		return ownerCode;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
}
