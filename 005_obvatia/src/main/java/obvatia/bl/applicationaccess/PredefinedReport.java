/*
 * Ties a report file name to one Dialogs entry, with three separate description fields:
 * nlDescription, enDescription and geDescription.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class PredefinedReport extends PersistentObject {

	/**
	 * Only the name is held. Nothing here opens the file or checks that it exists, so a missing
	 * file shows up only where the name is used.
	 */
	private String rptFileName;
	private String nlDescription;
	private String enDescription;
	private String geDescription;
	private Dialogs dialogs;

	public PredefinedReport() {
		this(-1);
	}

	public PredefinedReport(long id) {
		super(id);
	}

	public String getRptFileName() {
		return rptFileName;
	}

	public void setRptFileName(String rptFileName) {
		this.rptFileName = rptFileName;
	}

	public void setNlDescription(String nlDescription) {
		this.nlDescription = nlDescription;
	}

	public void setEnDescription(String enDescription) {
		this.enDescription = enDescription;
	}

	public void setGeDescription(String geDescription) {
		this.geDescription = geDescription;
	}

	public void setDialogs(Dialogs dialogs) {
		this.dialogs = dialogs;
	}

	public Dialogs getDialogs() {
		return dialogs;
	}

	public String getNlDescription() {
		return nlDescription;
	}

	public String getEnDescription() {
		return enDescription;
	}

	public String getGeDescription() {
		return geDescription;
	}
}
