/*
 * Transactional facade that forwards each message-filling request to the matching service.
 * Purchase orders, delivery notes and diagnostics go to MessageService, and invoices and client
 * invoices go to MessageInvoiceService. Commission reports go to MessageCommissionReportService,
 * and internet and web orders go to MessageWebPortalService. It keeps no state besides these
 * service references and adds no logic of its own, apart from the fixed dialog code for
 * diagnostics.
 */
package obvatia.bl.message;

import obvatia.bl.GenericManager;
import obvatia.bl.IMessageMgr;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.product.WebOrder;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * TARGET_CLASS makes the scoped proxy a class-based proxy, so injected references are subclass
 * proxies of MessageMgr rather than interface-only proxies.
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
@Service
public class MessageMgr extends GenericManager implements IMessageMgr {
    public MessageMgr() {
    }

    private MessageService messageService;

    private MessageInvoiceService messageInvoiceService;

    private MessageCommissionReportService messageCommissionReportService;

    private MessageWebPortalService messageWebPortalService;

    @AbsTransactional(doCommit = true)
    public void fillMessageDetailsForPO(List<PurchaseOrderHeader> purchaseorders, String exportPath, String dialogCode) throws ServerArchipelException {
        messageService.fillMessageDetailsForPO(purchaseorders, exportPath, dialogCode);
    }

    @AbsTransactional(doCommit = true)
    public void fillMessageDetailsForDN(List<Long> deliveryNoteIDs, String dialogCode) throws ServerArchipelException {
        messageService.fillMessageDetailsForDN(deliveryNoteIDs, dialogCode);
    }

    @AbsTransactional(doCommit = true)
    public void fillMessageDetailsForDiagnostic( List<String> listFilesToSend) throws ServerArchipelException {
        // Diagnostics take no dialog code from the caller; the fixed code "Diagnostic" is always
        // used.
        String diagnosticPopUp = "Diagnostic";
        messageService.fillMessageDetailsForDiagnostic(listFilesToSend, diagnosticPopUp);
    }

    @AbsTransactional(doCommit = true)
    public void fillMessageDetailsForCommisionReport(CallbackObject pl, long minDate, long maxDate, DTOCommisionReportInfo commissionReportInfo, String dialogCode) throws ServerArchipelException {
        messageCommissionReportService.fillMessageDetailsForCommisionReport(pl, minDate, maxDate, commissionReportInfo, dialogCode);
    }

    @AbsTransactional(doCommit = true)
    public void fillMessageDetailsForInvoice(List<InvoiceHeader> invoices, String dlgName) throws ServerArchipelException {
        messageInvoiceService.fillMessageDetailsForInvoice(invoices, dlgName);
    }

    /**
     * webOrders stays a raw list here, and its elements are passed on unchecked to the web portal
     * service.
     */
    @AbsTransactional(doCommit = true)
    public void fillMessageDetailsForInternetOrder(Customer customer, ArrayList webOrders,	long webUserID, DTOReportWebOrderInfo reportWebOrderInfo) throws ServerArchipelException {
        messageWebPortalService.fillMessageDetailsForInternetOrder(customer, webOrders, webUserID, reportWebOrderInfo);
    }

    @AbsTransactional(doCommit = true)
    public void fillMessageDetailsForWebOrder(Customer customer, ArrayList<WebOrder> webOrders, long webUserID, String webSessionID, DTOReportWebOrderInfo reportWebOrderInfo) throws ServerArchipelException {
        messageWebPortalService.fillMessageDetailsForWebOrder(customer, webOrders, webUserID, webSessionID, reportWebOrderInfo);
    }

    @AbsTransactional(doCommit = true)
    public void fillMessageDetailsForClientInvoice(List<InvoiceHeader> invoices, String dlgName) throws ServerArchipelException {
        messageInvoiceService.fillMessageDetailsForClientInvoice(invoices, dlgName);
    }

    /**
     * Asks MessageService whether the message agent is used for this document type and business
     * unit.
     */
    public boolean useMessageAgent(int docType, long businessUnitId) throws ServerArchipelException {
        return messageService.useMessageAgent(docType, businessUnitId);
    }
}
