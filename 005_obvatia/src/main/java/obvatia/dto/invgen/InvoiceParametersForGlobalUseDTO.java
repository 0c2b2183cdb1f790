/*
 * Holds the invoice-generation parameters shared by the parameter classes that extend it: a
 * callback object, a dialog code, an invoice date, a file name, a log id and two flags.
 * Construction passes the id to PersistentObject and then fills defaults through
 * fillDefaultValues.
 */
package obvatia.dto.invgen;

import obvatia.bl.PersistentObject;
import obvatia.callback.CallbackObject;

import java.sql.Date;

public class InvoiceParametersForGlobalUseDTO extends PersistentObject {
    private CallbackObject callbackobject;
    private String dialogcode;
    private boolean forSalesOrder;
    private Date invoiceDate;
    private String processingFileName;
    private boolean runFromInvoiceJob;
    private long webServiceLogID;

    public InvoiceParametersForGlobalUseDTO() {
        // -1 is handed to PersistentObject as the id of a new instance.
        this(-1);
    }

    public InvoiceParametersForGlobalUseDTO(long id) {
        super(id);
        // Calling an overridable method here means a subclass's fillDefaultValues runs before that
        // subclass's own constructor body. Overrides must therefore use only fields, not state set
        // up in their constructors.
        fillDefaultValues();
    }

    public CallbackObject getCallbackobject() {
        return callbackobject;
    }

    public void setCallbackobject(CallbackObject callbackobject) {
        this.callbackobject = callbackobject;
    }

    public String getDialogcode() {
        return dialogcode;
    }

    public void setDialogcode(String dialogcode) {
        this.dialogcode = dialogcode;
    }

    public boolean isForSalesOrder() {
        return forSalesOrder;
    }

    public void setForSalesOrder(boolean forSalesOrder) {
        this.forSalesOrder = forSalesOrder;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getProcessingFileName() {
        return processingFileName;
    }

    public void setProcessingFileName(String processingFileName) {
        this.processingFileName = processingFileName;
    }

    public boolean isRunFromInvoiceJob() {
        return runFromInvoiceJob;
    }

    public void setRunFromInvoiceJob(boolean runFromInvoiceJob) {
        this.runFromInvoiceJob = runFromInvoiceJob;
    }

    public long getWebServiceLogID() {
        return webServiceLogID;
    }

    public void setWebServiceLogID(long webServiceLogID) {
        this.webServiceLogID = webServiceLogID;
    }

    /**
     * The two strings reset to empty strings, not null, while the other reference fields reset to
     * null and the number to 0.
     */
    public void fillDefaultValues() {
        callbackobject = null;
        dialogcode = "";
        forSalesOrder = false;
        invoiceDate = null;
        processingFileName = "";
        runFromInvoiceJob = false;
        webServiceLogID = 0;
    }
}
