package obvatia.newprintingengine;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A report to run on the report server: the report file, its prompt parameters (named as in the
 * report, e.g. "{?PARAM_REPORT_RUN_ID}"), and where its output goes (export folder and file name,
 * printer and number of copies). The document info names the exported file. PrintingEngineManager
 * runs it and, for reports opened by URL, sets the URL on it.
 */
public class ReportEngineNew implements Serializable {

	/**
	 * The fixed serialVersionUID keeps already serialized instances readable after compatible
	 * changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	private final String reportName;
	/**
	 * LinkedHashMap keeps the order the parameters were set in, which getParameters promises. The
	 * live map is returned, so callers who change it change the report.
	 */
	private final Map<String, String> parameters = new LinkedHashMap<>();
	private String pdfExportPath;
	private String fileNameForExport;
	private String printerName;
	/**
	 * When setNoOfCopies is never called, one copy is printed.
	 */
	private int noOfCopies = 1;
	private ReportInvoiceInfo invoiceInfo;
	private String reportURL;

	/**
	 * @param reportName the report file, e.g. "DeliveryNote.rpt"
	 */
	public ReportEngineNew(String reportName) {
		this.reportName = reportName;
	}

	public String getReportName() {
		return reportName;
	}

	/**
	 * Sets the value of a prompt parameter, replacing one set before.
	 */
	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	/**
	 * @return the prompt parameters in the order they were set
	 */
	public Map<String, String> getParameters() {
		return parameters;
	}

	public String getPdfExportPath() {
		return pdfExportPath;
	}

	public void setPdfExportPath(String pdfExportPath) {
		this.pdfExportPath = pdfExportPath;
	}

	public String getFileNameForExport() {
		return fileNameForExport;
	}

	public void setFileNameForExport(String fileNameForExport) {
		this.fileNameForExport = fileNameForExport;
	}

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public int getNoOfCopies() {
		return noOfCopies;
	}

	public void setNoOfCopies(int noOfCopies) {
		this.noOfCopies = noOfCopies;
	}

	public ReportInvoiceInfo getInvoiceInfo() {
		return invoiceInfo;
	}

	public void setInvoiceInfo(ReportInvoiceInfo invoiceInfo) {
		this.invoiceInfo = invoiceInfo;
	}

	/**
	 * @return the URL the report is opened with, set by PrintingEngineManager.setReportURL
	 */
	public String getReportURL() {
		return reportURL;
	}

	/**
	 * Package-private, so only classes in this package can set the URL.
	 */
	void setReportURL(String reportURL) {
		this.reportURL = reportURL;
	}
}
