/*
 * One attachment of a message, identified by a sequence number and a type, with a name and with
 * text and byte content fields.
 */
package obvatia.bl.message;

import obvatia.bl.PersistentObject;

public class MessageAttachements extends PersistentObject {

	/**
	 * The attachment's position as set by the caller. No uniqueness or ordering is enforced here.
	 */
	private int messageSeq;
	private int messageType;
	private String attachementName;
	private String attachementClob;
	private byte[] attachementBlob;

	public MessageAttachements() {
		this(-1);
	}

	public MessageAttachements(long id) {
		super(id);
	}

	public int getMessageSeq() {
		return messageSeq;
	}

	public void setMessageSeq(int messageSeq) {
		this.messageSeq = messageSeq;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public String getAttachementName() {
		return attachementName;
	}

	public void setAttachementName(String attachementName) {
		this.attachementName = attachementName;
	}

	public String getAttachementClob() {
		return attachementClob;
	}

	/**
	 * Returns the stored array itself, not a copy, so writes into it change this object's content.
	 * setAttachementBlob likewise keeps the caller's array.
	 */
	public byte[] getAttachementBlob() {
		return attachementBlob;
	}

	public void setAttachementBlob(byte[] attachementBlob) {
		this.attachementBlob = attachementBlob;
	}
}
