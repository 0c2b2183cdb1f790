package obvatia.reportserver;

import obvatia.newprintingengine.IReportExportServer;
import obvatia.newprintingengine.ReportEngineNew;

import java.io.File;
import java.io.FileOutputStream;
import java.rmi.RemoteException;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

/**
 * The report server's export, as the application server reaches it (IReportExportServer, bound by
 * MainReportServer). Plain stand-in for the report engine's rendering, which is not rebuilt: the
 * exported PDF is one page naming the report and its parameters. Documents go to the folder of
 * their debtor below the export folder, where the e-mail and export processes look for them.
 */
public class ReportExportServer implements IReportExportServer {

    @Override
    public String exportReport(ReportEngineNew report, String workstationCode, String format) throws RemoteException {
        // Without invoice info, or for a report named "1_...", the file goes straight into the
        // export folder; otherwise into a subfolder named by the debtor number, e.g. 4711.
        File folder = report.getInvoiceInfo() == null || report.getReportName().startsWith("1_") ? new File(report.getPdfExportPath())
                : new File(report.getPdfExportPath(), String.valueOf(report.getInvoiceInfo().getDebtorNumber()));
        folder.mkdirs();
        // format only picks the extension, lower-cased: "PDF" gives ".pdf". A file of the same
        // name is overwritten.
        File file = new File(folder, report.getFileNameForExport() + "." + format.toLowerCase());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Document document = new Document();
            PdfWriter.getInstance(document, out);
            document.open();
            document.add(new Paragraph(report.getReportName() + " " + report.getParameters()));
            document.close();
        } catch (Exception e) {
            // Any failure reaches the caller as a RemoteException naming the report.
            throw new RemoteException("Exporting " + report.getReportName() + " failed", e);
        }
        return file.getPath();
    }

    @Override
    public int exportReportAndReturnPageCount(ReportEngineNew report, String workstationCode, String format) throws RemoteException {
        exportReport(report, workstationCode, format);
        // Always 1, the one page exportReport writes.
        return 1;
    }

    /** Printing goes to a printer, a device that is not rebuilt: the report server logs what it would print. */
    @Override
    public void printReport(ReportEngineNew report, String workstationCode) throws RemoteException {
        MainReportServer server = MainReportServer.getInstance();
        // Before mainFunction there is no server, and the print is dropped silently.
        if (server != null) {
            server.log("Printing " + report.getReportName() + " for " + workstationCode + " on " + report.getPrinterName() + ", " + report.getNoOfCopies() + " copies");
        }
    }
}
