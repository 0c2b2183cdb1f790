/*
 * Persistent summary of a contract: code, description, start and end dates, duration and
 * renegotiation date. The fields are independent, so duration is neither derived from nor checked
 * against the dates. The date setters keep the caller's java.sql.Date object.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import java.sql.Date;

public class ContractDTO extends PersistentObject {

	public ContractDTO() {
		this(-1);
	}

	public ContractDTO(long id) {
		super(id);
	}

	private String code;
	private String description;
	private Date startDate;
	private Date endDate;
	/**
	 * Held as a short, so no value above 32767 can be stored.
	 */
	private short duration;
	private Date renegotiationDate;

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public short getDuration() {
		return duration;
	}

	public void setDuration(short duration) {
		this.duration = duration;
	}

	public Date getRenegotiationDate() {
		return renegotiationDate;
	}

	public void setRenegotiationDate(Date renegotiationDate) {
		this.renegotiationDate = renegotiationDate;
	}
}
