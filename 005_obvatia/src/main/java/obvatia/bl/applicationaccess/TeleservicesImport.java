/*
 * Holds one imported row of task and note data as plain fields: task, note and customer ids,
 * status and problem codes, three dates, contact name, e-mail and phone, note texts, a summary and
 * a subject, plus an int processed marker. Every method reads or writes exactly one field, with no
 * conversion or validation.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import java.util.Date;

public class TeleservicesImport extends PersistentObject {

	/**
	 * Starts at 0 and keeps any int given; the class does not define which values count as
	 * processed.
	 */
	private int processed;
	/**
	 * The ids are primitive longs, so an id that was never set reads as 0 rather than null.
	 */
	private long taskID;
	private long noteID;
	/**
	 * Two of the dates are java.sql.Timestamp, which extends java.util.Date and adds nanoseconds,
	 * while taskCreationDate is a plain Date; a Timestamp can be passed to setTaskCreationDate,
	 * but a plain Date cannot be passed to the Timestamp setters.
	 */
	private java.sql.Timestamp taskNoteCreationDate;
	private String statusCode;
	private java.sql.Timestamp taskSchEndDate;
	private long customerID;
	private Date taskCreationDate;
	private String problemCode;
	/**
	 * Text fields start null and are kept exactly as set, with no trimming or length checks.
	 */
	private String srContactEmail;
	private String srNumber;
	private String srContact;
	private String srContactPhone;
	/**
	 * Two separate note-detail texts are kept side by side; nothing here joins them or relates
	 * them to srNotes.
	 */
	private String srNoteDetails1Clean;
	private String srNoteDetails2Clean;
	private String srNotes;
	private String srSummary;
	private String subject;

	/**
	 * Delegates with -1 as the id.
	 */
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

	public java.sql.Timestamp getTaskNoteCreationDate() {
		return taskNoteCreationDate;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public java.sql.Timestamp getTaskSchEndDate() {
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

	public void setTaskID(long taskID) {
		this.taskID = taskID;
	}

	public void setNoteID(long noteID) {
		this.noteID = noteID;
	}

	public void setTaskNoteCreationDate(java.sql.Timestamp taskNoteCreationDate) {
		this.taskNoteCreationDate = taskNoteCreationDate;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public void setTaskSchEndDate(java.sql.Timestamp taskSchEndDate) {
		this.taskSchEndDate = taskSchEndDate;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public void setTaskCreationDate(Date taskCreationDate) {
		this.taskCreationDate = taskCreationDate;
	}

	public void setProblemCode(String problemCode) {
		this.problemCode = problemCode;
	}

	public void setSrContactEmail(String srContactEmail) {
		this.srContactEmail = srContactEmail;
	}

	public String getSrNumber() {
		return srNumber;
	}

	public void setSrNumber(String srNumber) {
		this.srNumber = srNumber;
	}

	public String getSrContact() {
		return srContact;
	}

	public void setSrContact(String srContact) {
		this.srContact = srContact;
	}

	public String getSrContactPhone() {
		return srContactPhone;
	}

	public void setSrContactPhone(String srContactPhone) {
		this.srContactPhone = srContactPhone;
	}

	public String getSrNoteDetails1Clean() {
		return srNoteDetails1Clean;
	}

	public void setSrNoteDetails1Clean(String srNoteDetails1Clean) {
		this.srNoteDetails1Clean = srNoteDetails1Clean;
	}

	public String getSrNoteDetails2Clean() {
		return srNoteDetails2Clean;
	}

	public void setSrNoteDetails2Clean(String srNoteDetails2Clean) {
		this.srNoteDetails2Clean = srNoteDetails2Clean;
	}

	public String getSrNotes() {
		return srNotes;
	}

	public void setSrNotes(String srNotes) {
		this.srNotes = srNotes;
	}

	public String getSrSummary() {
		return srSummary;
	}

	public void setSrSummary(String srSummary) {
		this.srSummary = srSummary;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}
