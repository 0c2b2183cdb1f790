/*
 * Describes a message tied to a business unit: its source, an int type and status, when it is to
 * be sent, and the creating user and time. Every field has a setter. All fields except the
 * creation user and time also have a getter.
 */
package obvatia.bl.message;

import java.util.Date;
import obvatia.bl.PersistentObject;

public class Message extends PersistentObject {

	private long businessUnitID;
	private String messageSource;
	private int messageType;
	/**
	 * A java.sql.Timestamp, so it keeps time of day down to nanoseconds, while the creation time
	 * below uses java.util.Date.
	 */
	private java.sql.Timestamp toBeSentDateTime;
	private int status;
	private long creationUserID;
	/**
	 * Typed as java.util.Date, unlike toBeSentDateTime, so either a plain Date or a Timestamp can
	 * be passed in.
	 */
	private Date creationTimeStamp;

	public Message() {
		this(-1);
	}

	public Message(long id) {
		super(id);
	}

	public long getBusinessUnitID() {
		return businessUnitID;
	}

	public void setBusinessUnitID(long businessUnitID) {
		this.businessUnitID = businessUnitID;
	}

	public String getMessageSource() {
		return messageSource;
	}

	public void setMessageSource(String messageSource) {
		this.messageSource = messageSource;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public java.sql.Timestamp getToBeSentDateTime() {
		return toBeSentDateTime;
	}

	public void setToBeSentDateTime(java.sql.Timestamp toBeSentDateTime) {
		this.toBeSentDateTime = toBeSentDateTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setCreationUserID(long creationUserID) {
		this.creationUserID = creationUserID;
	}

	public void setCreationTimeStamp(Date creationTimeStamp) {
		this.creationTimeStamp = creationTimeStamp;
	}

}
