/*
 * A log entry for a message: an int type, an int status and a status text. All three are set
 * freely, and the class holds no link to a Message object.
 */
package obvatia.bl.message;

import obvatia.bl.PersistentObject;

public class MessageLog extends PersistentObject {

	private int messageType;
	private int status;
	private String statusText;

	public MessageLog() {
		this(-1);
	}

	public MessageLog(long id) {
		super(id);
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

}
