/*
 * Holds an e-mail: body, subject, send date, sender, to, cc and bcc recipients, an int message
 * type and an int importance. The class has plain getters and setters and does no address checks.
 */
package obvatia.bl.message;

import java.util.Date;
import obvatia.bl.PersistentObject;

public class MessageEmail extends PersistentObject {

	private String message;
	private String subject;
	/**
	 * Typed as java.sql.Date rather than java.util.Date, so callers must pass the JDBC type.
	 */
	private java.sql.Date sendDate;
	private String sender;
	/**
	 * Each recipient field is a single String. Nothing here splits it into, or validates, multiple
	 * addresses.
	 */
	private String to;
	private String cc;
	private String bcc;
	private int messageType;
	/**
	 * A plain int with no constants defined here, so any value is accepted, including zero and
	 * negatives.
	 */
	private int importance;

	public MessageEmail() {
		this(-1);
	}

	public MessageEmail(long id) {
		super(id);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public java.sql.Date getSendDate() {
		return sendDate;
	}

	public void setSendDate(java.sql.Date sendDate) {
		this.sendDate = sendDate;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public String getBcc() {
		return bcc;
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getImportance() {
		return importance;
	}

	public void setImportance(int importance) {
		this.importance = importance;
	}

}
