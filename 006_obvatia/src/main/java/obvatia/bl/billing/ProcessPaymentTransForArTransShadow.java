package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.dal.billing.PDARTransaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Payment taken on the route for an invoice in settlement (company CUS): the cash or check collected becomes a payment
 * (AR credit C5) of the bill-to customer, applied at once to the debit of the invoice; the shadow records the payment.
 */
@Service
@Scope("prototype")
public class ProcessPaymentTransForArTransShadow implements MethodObject {

    /** cash application origin of payments taken on the route */
    private static final byte ORIGIN_ROUTE_PAYMENT = 4;

    private PDARTransaction pdARTransaction;

    private BillingService billingService;

    /**
     * @param arTransIDForInvoiceD1 the debit of the invoice made in this settlement, 0 when none
     */
    public void createPaymentTransForArTransShadow(boolean hasBlueMartiniModule, long arTransIDForInvoiceD1, CustomerLink billToCustomer,
            CustomerLink delToCustomer, ARTransactionType arType, long arTypeC5ID, RouteControl routeControl, ARTransactionShadow arTransShadow,
            InvoiceHeader invoice) throws ServerArchipelException {
        // Without collected cash no payment is created and the shadow keeps its ID.
        if (invoice.getCashCollected() == 0) {
            return;
        }
        ARTransaction payment = new ARTransaction();
        payment.setDebitCredit("C");
        // This sets the ID on the caller's own type object, which keeps the C5 ID after the call.
        arType.setID(arTypeC5ID);
        payment.setARTransactionType(arType);
        payment.setBillToCustomerLinK(billToCustomer);
        payment.setDelToCustomerLink(delToCustomer);
        payment.setBusinessUnit(invoice.getInvoiceBusinessUnit());
        payment.setProcessBusinessUnit(invoice.getInvoiceBusinessUnit());
        payment.setCurrency(invoice.getCurrency());
        payment.setInvoiceHeader(invoice);
        // The payment is dated on the route's driving date, or today when there is no route
        // control or driving date.
        payment.setArtransactionDate(routeControl != null && routeControl.getDrivingDate() != null ? routeControl.getDrivingDate()
                : Date.valueOf(LocalDate.now()));
        payment.setAmount(invoice.getCashCollected());
        payment.setTotalAppliedAmount(0);
        payment.setIsOpen_YN(true);
        payment.setOriginalArtransaction(-1L);
        payment.setOrigin(3);
        // The check number identifies the remittance; cash payments read "Settlement".
        payment.setRemitIdentification(invoice.getCheckNumber() == null ? "Settlement" : invoice.getCheckNumber());
        // Accept giro needs all four: the module, route number 1000, form layout BM and a route on
        // the control. Otherwise type 1 is a check and 0 is cash.
        if (hasBlueMartiniModule && routeControl != null && routeControl.getRoute() != null && routeControl.getRoute().getRouteNumber() == 1000
                && "BM".equals(invoice.getFormLayoutCode())) {
            // payment by accept giro
            payment.setPaymenttype(2);
            payment.setRemark(invoice.getAcceptGiroReference());
        } else {
            payment.setPaymenttype(invoice.getCheckNumber() == null ? 0 : 1);
            payment.setRemark("Payment by route");
        }
        long paymentID = pdARTransaction.create(payment);
        payment.setID(paymentID);
        // The shadow takes the payment's ID, which links it to the payment.
        arTransShadow.setID(paymentID);
        // Without an invoice debit the payment stays open with nothing applied.
        if (arTransIDForInvoiceD1 > 0) {
            List<ARTransaction> debits = new ArrayList<>();
            debits.add(new ARTransaction(arTransIDForInvoiceD1));
            // Applied with the payment's own date, so application and payment carry the same date.
            billingService.applyCash(debits, paymentID, 0, false, payment.getArtransactionDate(), ORIGIN_ROUTE_PAYMENT);
        }
    }
}
