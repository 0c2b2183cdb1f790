package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDARTransactionType;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Data the settlement of invoices needs once per run: the turnover groups per invoice line type and per sub type
 * (repair, emblem), the check that the tax groups of the invoices' countries have turnover groups, and the AR
 * transaction types of the invoice debit (D1) and the payment credit (C5).
 */
@Service
@Scope("prototype")
public class SettlementUtilityBean implements MethodObject {

    /** size of the turnover group array per line type: line types are numbered below it */
    private static final int LINE_TYPES = 100;

    /** repair sub types are numbered 0..10 */
    private static final int REPAIR_SUBTYPES = 11;

    private static final long REPAIR_LINE_TYPE = 6L;

    private static final long EMBLEM_LINE_TYPE = 12L;

    private PDInvoiceLineType pdInvoiceLineType;

    private PDTaxGroup pdTaxGroup;

    private PDARTransactionType pdARTransactionType;

    private List<InvoiceLineType> invoiceLineTypes;

    private long arType1 = -1;

    private long arType5 = -1;

    public void setInvoiceLineTypes(List<InvoiceLineType> invoiceLineTypes) {
        this.invoiceLineTypes = invoiceLineTypes;
    }

    /**
     * With turnover groups in use and taxes per country (no US tax definition, no Vertex) every tax group of the
     * invoices' customers' countries must have a turnover group (or a not allocatable one).
     *
     * @throws ServerArchipelException naming the first tax group without turnover group
     */
    public void checkTurnOverGroups(boolean isUseTurnoverGroup, boolean hasVertexTax, boolean isTaxDefinitionUS, List<InvoiceHeader> invoiceHeaders,
            Session session) throws ServerArchipelException {
        // Nothing is checked when turnover groups are off, taxes come from Vertex or the US tax
        // definition, or there are no invoices.
        if (!isUseTurnoverGroup || hasVertexTax || isTaxDefinitionUS || invoiceHeaders == null) {
            return;
        }
        // The set makes each country's tax groups load once, however many invoices share it.
        // Customers without a country add nothing to check.
        Set<Long> countries = new HashSet<>();
        for (InvoiceHeader invoiceHeader : invoiceHeaders) {
            if (invoiceHeader.getCustomer() != null && invoiceHeader.getCustomer().getCountry() != null) {
                countries.add(invoiceHeader.getCustomer().getCountry().getID());
            }
        }
        for (Long countryID : countries) {
            for (TaxGroup taxGroup : pdTaxGroup.loadTaxGroupsForCountry(countryID)) {
                // Either turnover group is enough. The first tax group with neither stops the
                // check, and the remaining ones are not looked at.
                if (taxGroup.getTurnoverGroup() == null && taxGroup.getNotAllocatableTurnoverGroup() == null) {
                    String message = "Turnover group for tax group " + taxGroup.getCode() + " is not defined.";
                    throw new ServerArchipelException(message, message);
                }
            }
        }
    }

    /** @return per repair sub type its turnover group; null without variable services */
    public TurnoverGroup[] getTurnOverGroupsForRepair(boolean hasVariableServices) throws ServerArchipelException {
        if (!hasVariableServices) {
            return null;
        }
        // The array is indexed by repair sub type. Sub types outside 0..10 are dropped, and sub
        // types without a row stay null.
        TurnoverGroup[] turnoverGroups = new TurnoverGroup[REPAIR_SUBTYPES];
        for (InvoiceLineSubType subType : pdInvoiceLineType.getInvoiceLineSubtypePerType(REPAIR_LINE_TYPE)) {
            if (subType.getSubtype() >= 0 && subType.getSubtype() < REPAIR_SUBTYPES) {
                turnoverGroups[(int) subType.getSubtype()] = subType.getTurnoverGroup();
            }
        }
        return turnoverGroups;
    }

    /** @return per emblem sub type (Long) its turnover group */
    public HashMap<Long, TurnoverGroup> getTurnOverGroupsForEmblem() throws ServerArchipelException {
        HashMap<Long, TurnoverGroup> turnoverGroups = new HashMap<>();
        for (InvoiceLineSubType subType : pdInvoiceLineType.getInvoiceLineSubtypePerType(EMBLEM_LINE_TYPE)) {
            // For a sub type that appears twice, the later row wins.
            turnoverGroups.put(subType.getSubtype(), subType.getTurnoverGroup());
        }
        return turnoverGroups;
    }

    /** @return per invoice line type (index) its turnover group, from the line types set or else all line types */
    public TurnoverGroup[] getTurnOverGroups() throws ServerArchipelException {
        // Line types given through setInvoiceLineTypes win. Without them all line types are read
        // again on every call.
        List<InvoiceLineType> types = invoiceLineTypes != null ? invoiceLineTypes : new ArrayList<>(pdInvoiceLineType.getCollection(null));
        TurnoverGroup[] turnoverGroups = new TurnoverGroup[LINE_TYPES];
        for (InvoiceLineType type : types) {
            // The array index is the line type. Types outside 0..99 are left out.
            if (type.getType() >= 0 && type.getType() < LINE_TYPES) {
                turnoverGroups[type.getType()] = type.getTurnoverGroup();
            }
        }
        return turnoverGroups;
    }

    /** @return the ID of the AR transaction type of the invoice debit (D1) */
    public long getArType1() throws ServerArchipelException {
        // -1 marks "not read yet", so the ID is read once per bean and then kept. While the lookup
        // returns a negative value, it is read again on each call.
        if (arType1 < 0) {
            arType1 = pdARTransactionType.getARTransactionTypeID("D", 1);
        }
        return arType1;
    }

    /** @return the ID of the AR transaction type of the payment credit (C5) */
    public long getArType5() throws ServerArchipelException {
        if (arType5 < 0) {
            arType5 = pdARTransactionType.getARTransactionTypeID("C", 5);
        }
        return arType5;
    }
}
