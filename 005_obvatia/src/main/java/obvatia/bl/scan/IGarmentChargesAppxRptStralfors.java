package obvatia.bl.scan;

import obvatia.bl.billing.InvoiceHeader;

/**
 * A garment charge line shown in the invoice appendix export.
 */
public interface IGarmentChargesAppxRptStralfors {

	InvoiceHeader getInvoiceHeader();

	/**
	 * The charge period is given as separate year and week numbers, not as a date.
	 */
	int getYear();

	int getWeek();

	long getDepartmentNumber();

	String getDepartmentDesc();

	long getWearerNumber();
}
