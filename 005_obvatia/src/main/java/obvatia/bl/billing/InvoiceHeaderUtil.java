package obvatia.bl.billing;

public class InvoiceHeaderUtil {
    /**
     * Text for an invoice type: 1 invoice, 2 credit invoice; other types show their number.
     */
    public static String getInvoiceTypeDescription(int invoiceType) {
        // Any other value, including 0 and negatives, returns its digits, so the result is never
        // null.
        switch (invoiceType) {
            case 1:
                return "Invoice";
            case 2:
                return "Credit invoice";
            default:
                return String.valueOf(invoiceType);
        }
    }

    private InvoiceHeaderUtil() {
    }
}
