package obvatia.dto;

import obvatia.bl.PersistentObjectDesc;

/**
 * The priority of an order: code, place in the order of priorities, colour it is shown in, whether
 * it is active, and its descriptions.
 */
public class DTOOrderPriority extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * A short, so the sequence number ranges from -32768 to 32767.
	 */
	private short sequenceNumber;
	private String priorityColor;
	private boolean active;

	/**
	 * Only the ID is set here. The code stays null and active stays false until set.
	 */
	public DTOOrderPriority(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getPriorityColor() {
		return priorityColor;
	}

	public void setPriorityColor(String priorityColor) {
		this.priorityColor = priorityColor;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
