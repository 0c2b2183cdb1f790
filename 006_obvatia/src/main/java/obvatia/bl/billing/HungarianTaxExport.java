package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled Hungarian invoice reporting. The online submission to the tax authority has no client in this system, so
 * the invoices are reported as invoice data files (HungarianTaxExportXML) for the authority's upload.
 */
@Service
@Scope("prototype")
public class HungarianTaxExport implements MethodObject {

    public void doProcessForScheduler(PlantProcess plantProcess) throws ServerArchipelException {
        // All the work, the status and the log are done by HungarianTaxExportXML; the number of
        // invoices written is not used here.
        Main.getBean(HungarianTaxExportXML.class).exportInvoicesByScheduler(plantProcess);
    }
}
