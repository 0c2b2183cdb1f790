/*
 * Persistent value of one characteristic, held in three typed slots: a date, a number and a
 * string. Nothing here ties a slot to the characteristic or limits how many are filled. The number
 * is a primitive, so an unset number holds 0.0, which cannot be told apart from a stored zero.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Characteristic;

import java.sql.Date;

public class TreatmentScanCharacteristic extends PersistentObject {

	private Characteristic characteristic;
	private Date dateValue;
	private double numberValue;
	private String stringValue;

	public TreatmentScanCharacteristic() {
		this(-1);
	}

	public TreatmentScanCharacteristic(long id) {
		super(id);
	}

	public Characteristic getCharacteristic() {
		return characteristic;
	}

	public void setCharacteristic(Characteristic characteristic) {
		this.characteristic = characteristic;
	}

	public void setDateValue(Date dateValue) {
		this.dateValue = dateValue;
	}

	public void setNumberValue(double numberValue) {
		this.numberValue = numberValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}
}
