package obvatia.bl.applicationaccess;

public class ProcessExportInvoicesToPDF {
}
