/*
 * Links a web menu dialog to an invoice frequency by their long ids instead of object references,
 * and through IPOChild carries the one-character dbFlag that the interface declares.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class WebMenuDialogInvFrequency extends PersistentObject implements IPOChild {

	private char dbFlag;
	/**
	 * A plain id, so setting it does not add this link to any WebMenuDialog's list.
	 */
	private long webMenuDialogID;
	private long invoiceFrequencyID;

	public WebMenuDialogInvFrequency() {
		this(-1);
	}

	public WebMenuDialogInvFrequency(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public long getWebMenuDialogID() {
		return webMenuDialogID;
	}

	public void setWebMenuDialogID(long webMenuDialogID) {
		this.webMenuDialogID = webMenuDialogID;
	}

	public long getInvoiceFrequencyID() {
		return invoiceFrequencyID;
	}

	public void setInvoiceFrequencyID(long invoiceFrequencyID) {
		this.invoiceFrequencyID = invoiceFrequencyID;
	}
}
