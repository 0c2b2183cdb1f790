/*
 * Persistent record of one treatment on a scan: the scan, the treatment type, free-text notes and
 * the treatment date. All four start null and are filled through setters. The date is a
 * java.sql.Date, the JDBC type for a calendar day, unlike the Timestamp fields used elsewhere in
 * these classes.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.TreatmentType;

import java.sql.Date;

public class TreatmentScan extends PersistentObject {

	private Scan scan;
	private TreatmentType treatmentType;
	private String notes;
	private Date treatmentDate;

	public TreatmentScan() {
		this(-1);
	}

	public TreatmentScan(long id) {
		super(id);
	}

	public Scan getScan() {
		return scan;
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setScan(Scan scan) {
		this.scan = scan;
	}

	public void setTreatmentDate(Date treatmentDate) {
		this.treatmentDate = treatmentDate;
	}

	public void setTreatmentType(TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}

	public String getNotes() {
		return notes;
	}

	public Date getTreatmentDate() {
		return treatmentDate;
	}
}
