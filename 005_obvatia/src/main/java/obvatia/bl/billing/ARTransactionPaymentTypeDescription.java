package obvatia.bl.billing;

public class ARTransactionPaymentTypeDescription {
    /**
     * Text for the payment type of a credit (payment) transaction: 0 cash, 1 check, 2 giro,
     * 8 credit card; other types show their number.
     */
    public static String getCreditDescription(int paymentType) {
        switch (paymentType) {
            case 0:
                return "Cash";
            case 1:
                return "Check";
            case 2:
                return "Giro";
            case 8:
                return "Credit card";
            default:
                // An unlisted type, for example 5, comes back as "5" and never as null.
                return String.valueOf(paymentType);
        }
    }

    /**
     * Only the static method is meant to be used.
     */
    private ARTransactionPaymentTypeDescription() {
    }
}
