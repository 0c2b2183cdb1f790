/*
 * Persistent report record with an invoice-appendix flag that starts false and has no setter here.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class UserDefinedReport extends PersistentObject {

	private boolean useAsInvoiceAppendix;
	public UserDefinedReport() {
		this(-1);
	}

	public UserDefinedReport(long id) {
		super(id);
	}

	public boolean isUseAsInvoiceAppendix() {
		return useAsInvoiceAppendix;
	}
}
