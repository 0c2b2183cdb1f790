package obvatia.newprintingengine;

import java.io.Serializable;

/**
 * The document a report is made for, used by the report server to name the exported file: the
 * document number, its type (1 invoice, 2 statement, 4 other document), the debtor, the file name
 * prefix the plant uses for e-mailed PDF files (system setting EMAILPDFPREFIX) and the customer.
 */
public class ReportInvoiceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All fields are final and set only by the constructor, so an instance never changes once
	 * built.
	 */
	private final long documentNumber;
	private final int documentType;
	private final long debtorNumber;
	private final int pdfPrefix;
	private final long customerNumber;

	/**
	 * Nothing is checked here. A document type other than 1, 2 or 4 is kept as given.
	 */
	public ReportInvoiceInfo(long documentNumber, int documentType, long debtorNumber, int pdfPrefix, long customerNumber) {
		this.documentNumber = documentNumber;
		this.documentType = documentType;
		this.debtorNumber = debtorNumber;
		this.pdfPrefix = pdfPrefix;
		this.customerNumber = customerNumber;
	}

	public long getDocumentNumber() {
		return documentNumber;
	}

	public int getDocumentType() {
		return documentType;
	}

	public long getDebtorNumber() {
		return debtorNumber;
	}

	public int getPdfPrefix() {
		return pdfPrefix;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}
}
