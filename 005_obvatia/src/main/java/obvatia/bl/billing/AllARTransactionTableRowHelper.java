package obvatia.bl.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.session.IAppServerCache;
import obvatia.dto.billing.DTOInvoiceHeaderForCustomerFinancialDetails;
import obvatia.dto.customer.DTOCustomer;
import obvatia.util.ITableRowHelper;

import java.util.ArrayList;

/**
 * Turns an AR transaction, as loaded for the customer financial details, into one table row. The
 * column numbers below are the row's contract with the screen that shows it.
 */
public class AllARTransactionTableRowHelper implements ITableRowHelper {

    /**
     * Each index must equal the position of its add() in mapObjectToRow. A new column needs a new
     * index and an add() at the matching place.
     */
    public static final int IDX_ID = 0;
    public static final int IDX_DATE = 1;
    public static final int IDX_TYPE = 2;
    public static final int IDX_DEBITCREDIT = 3;
    public static final int IDX_INVOICENUMBER = 4;
    public static final int IDX_AMOUNT = 5;
    public static final int IDX_APPLIEDAMOUNT = 6;
    public static final int IDX_OPENAMOUNT = 7;
    public static final int IDX_CURRENCY = 8;
    public static final int IDX_BILLTONUMBER = 9;
    public static final int IDX_BILLTONAME = 10;
    public static final int IDX_DELTONUMBER = 11;
    public static final int IDX_DELTONAME = 12;
    public static final int IDX_DUEDATE = 13;
    public static final int IDX_REMITBATCH = 14;
    public static final int IDX_REMITIDENTIFICATION = 15;
    public static final int IDX_PAYMENTREFERENCE = 16;
    public static final int IDX_REMARK = 17;

    private final Language language;

    /**
     * The cache argument matches the constructors of the other row helpers; AR rows only need the
     * language their type descriptions are shown in.
     */
    public AllARTransactionTableRowHelper(IAppServerCache appServerCache, Language language) {
        this.language = language;
    }

    /**
     * obj must be an ARTransaction, or the cast throws ClassCastException. Missing links give null
     * cells, so every row still has 18 entries.
     */
    public ArrayList mapObjectToRow(Object obj) {
        ARTransaction ar = (ARTransaction) obj;
        ArrayList<Object> row = new ArrayList<Object>();
        row.add(ar.getID());
        row.add(ar.getArtransactionDate());
        row.add(getTypeDescription(ar.getARTransactionType()));
        row.add(ar.getDebitCredit());
        row.add(ar.getInvoiceNumber());
        row.add(ar.getAmount());
        row.add(ar.getTotalAppliedAmount());
        // The open amount is what is left of the transaction after everything applied to it.
        row.add(ar.getAmount() - ar.getTotalAppliedAmount());
        row.add(ar.getCurrency() == null ? null : ar.getCurrency().getCode());
        DTOCustomer billTo = ar.getDTOBillToCustomerLinK();
        row.add(billTo == null ? null : billTo.getNumber());
        row.add(billTo == null ? null : billTo.getName());
        DTOCustomer delTo = ar.getDTODelToCustomerLink();
        row.add(delTo == null ? null : delTo.getNumber());
        row.add(delTo == null ? null : delTo.getName());
        DTOInvoiceHeaderForCustomerFinancialDetails invoiceHeader = ar.getDTOInvoiceHeader();
        row.add(invoiceHeader == null ? null : invoiceHeader.getPaymentTermsDueDate());
        row.add(ar.getRemitBatch() == null ? null : ar.getRemitBatch().getBatchNumber());
        row.add(ar.getRemitIdentification());
        row.add(ar.getPaymentReference());
        row.add(ar.getRemark());
        return row;
    }

    /**
     * The type's description in the helper's language, else its first description.
     */
    private String getTypeDescription(ARTransactionType type) {
        // A missing type, or a type with no descriptions, gives a null cell. The empty check also
        // keeps get(0) below in range.
        if (type == null || type.getAllDescriptions() == null || type.getAllDescriptions().isEmpty()) {
            return null;
        }
        // With no language, or no description in that language, the first description is used.
        DescriptionObject description = language == null ? null : type.getDescription(language);
        if (description == null) {
            description = type.getAllDescriptions().get(0);
        }
        return description == null ? null : description.getDescription();
    }
}
