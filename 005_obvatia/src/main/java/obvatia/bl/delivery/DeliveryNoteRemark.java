/*
 * Holds a remark text for one plant between an active date and an inactive date. It is a
 * PersistentObject with plain get and set pairs, and it checks nothing between the fields.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;
import java.sql.Date;

public class DeliveryNoteRemark extends PersistentObject {

	private Plant plant;
	private Date dateActive;
	private Date dateInactive;
	private String remark;

	/**
	 * Passes ID -1 to the one-argument constructor, so both constructors reach PersistentObject
	 * the same way.
	 */
	public DeliveryNoteRemark() {
		this(-1);
	}

	public DeliveryNoteRemark(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
