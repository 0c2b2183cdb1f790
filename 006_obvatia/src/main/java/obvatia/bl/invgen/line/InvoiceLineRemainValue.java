/*
 * Builds invoice lines that charge the residual value of garments taken out of circulation. Both
 * the periodical and the direct entry points go through createRemainValueLines. That method keeps
 * the chargeable records, groups them by product and processing business unit, and writes one
 * various line per group. It then stamps each record with its own amount and hands the group to
 * the processed entities, so the records can be settled together with the invoice.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Remaining value lines (type 10): the residual value of the garments taken out of circulation that are still to be
 * charged (status 0 with a residual value), one line per product and processing business unit. The out of circulation
 * lines billed are kept as processed, to be marked invoiced with the invoice.
 */
@Service
@Scope("prototype")
public class InvoiceLineRemainValue extends AbstractInvoiceLineGenerator {

    /**
     * Line type number, passed to the superclass and used to look up the customer's special
     * charges for these lines.
     */
    private static final int LINE_TYPE = 10;

    /** residual value of a line without one */
    private static final double NO_RESIDUAL_VALUE = -999;

    protected InvoiceLineRemainValue() {
        super(LINE_TYPE, 0);
    }

    /**
     * Sets the generator and the entities first, because createRemainValueLines reads both fields.
     */
    public void doGeneratePeriodicalLines(AbstractCustomerInvoiceGenerator<?> cig, InvoiceHeader invoiceHeader) throws ServerArchipelException {
        setCustInvGen(cig);
        setInvoiceEntities(cig.getInvoiceEntities());
        doGeneratePeriodicalLines(invoiceHeader);
    }

    @Override
    public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        createRemainValueLines(invoiceHeader);
    }

    @Override
    public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        createRemainValueLines(invoiceHeader);
    }

    @SuppressWarnings("unchecked")
    private void createRemainValueLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // When the customer has no line of this type set up, nothing is billed and no record is
        // touched.
        if (!custInvGen.isInvoiceLineTypeDefined(LINE_TYPE)) {
            return;
        }
        List<OutOfCirculationHistory> lines = (List<OutOfCirculationHistory>) custInvGen.getInitialCollection(CustomerCollection.REMAINING_VALUE);
        if (lines == null || lines.isEmpty()) {
            return;
        }
        // Records with quantity 0 still pass the filter; they count as one item further down.
        List<OutOfCirculationHistory> toCharge = lines.stream()
                .filter(och -> och.getStatus() == OutOfCirculationHistory.STATUS_CHARGE && och.getResidualValue() != NO_RESIDUAL_VALUE && och.getResidualValue() > 0 && och.getProduct() != null)
                .collect(Collectors.toList());
        custInvGen.writeDebugMessage(2, "CREATE REMAINING VALUE LINES " + toCharge.size());
        ArrayList<?> specialCharges = (ArrayList<?>) invoiceEntities.getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer()).get(LINE_TYPE);
        HashMap<SpecialCharge, Double> custSpecChargeAmounts = (HashMap<SpecialCharge, Double>) invoiceEntities.getCustSpecChargeAmounts(invoiceHeader.getCustomer());
        // Key example: product 42 at unit 7 gives "42/7". A record without a processing unit gives
        // "42/0", so all such records of a product share one line.
        Map<String, List<OutOfCirculationHistory>> perProductAndBU = toCharge.stream().collect(Collectors.groupingBy(
                och -> och.getProduct().getID() + "/" + (och.getProcessBusinessUnit() == null ? 0 : och.getProcessBusinessUnit().getID())));
        for (List<OutOfCirculationHistory> group : perProductAndBU.values()) {
            OutOfCirculationHistory first = group.get(0);
            // Math.max counts a quantity of zero or below as 1. Example: quantities 0 and 3 with
            // residual values 5 and 2 give quantity 1 + 3 = 4 and amount 5·1 + 2·3 = 11.
            int quantity = group.stream().mapToInt(och -> Math.max(och.getQuantity(), 1)).sum();
            double amount = group.stream().mapToDouble(och -> och.getResidualValue() * Math.max(och.getQuantity(), 1)).sum();
            // A group without a processing unit is booked on the invoice's business unit.
            BusinessUnit processBU = first.getProcessBusinessUnit() != null ? first.getProcessBusinessUnit() : invoiceHeader.getInvoiceBusinessUnit();
            // The unit price is the group's mean value; in the example above it is 11 / 4 = 2.75.
            InvoiceLineVarious line = createVariousInvoiceLine(invoiceHeader, first.getProduct().getCode(), first.getProduct().getDescription(), amount, 0,
                    true, null, null, null, quantity == 0 ? 0 : amount / quantity, specialCharges, custSpecChargeAmounts, processBU.getID(), 0, 0);
            line.setBilledQty(quantity);
            line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
            line.setInvoiceLineSubType(0);
            for (OutOfCirculationHistory och : group) {
                // Uses the same per-record formula as the group sum, so the amounts of the records
                // add up to the line amount.
                och.setAmount(och.getResidualValue() * Math.max(och.getQuantity(), 1));
            }
            // Grouped records are collected here so that they can be marked invoiced with the
            // invoice.
            invoiceEntities.getProcessedInvoiceEntities().getRemainingValueLines().addAll(group);
        }
    }
}
