/*
 * Flattens a form print configuration for the client. The dialog code and report file name come
 * from its predefined report, the printer is reduced to its name, and preview and copy count are
 * copied as they are. FormPrintConfigurationMapper builds and reads it.
 */
package obvatia.rest.client.entities;

import obvatia.bl.applicationaccess.FormPrintConfiguration;

/**
 * Client-side data holder for how a workstation prints one form: the dialog and report, the printer, preview and copies.
 */
public class FormPrintConfigurationResource extends PersistentResource<FormPrintConfiguration> {

	/**
	 * The mapper sets this to null when the predefined report has no dialog.
	 */
	private String dialogCode;
	private String rptFileName;
	/**
	 * Only the printer's name travels, and the mapper rebuilds a Printer holding just this name.
	 */
	private String printerName;
	private boolean preview;
	private int numberOfCopies;

	public String getDialogCode() {
		return dialogCode;
	}

	public void setDialogCode(String dialogCode) {
		this.dialogCode = dialogCode;
	}

	public String getRptFileName() {
		return rptFileName;
	}

	public void setRptFileName(String rptFileName) {
		this.rptFileName = rptFileName;
	}

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public boolean isPreview() {
		return preview;
	}

	public void setPreview(boolean preview) {
		this.preview = preview;
	}

	public int getNumberOfCopies() {
		return numberOfCopies;
	}

	public void setNumberOfCopies(int numberOfCopies) {
		this.numberOfCopies = numberOfCopies;
	}
}
