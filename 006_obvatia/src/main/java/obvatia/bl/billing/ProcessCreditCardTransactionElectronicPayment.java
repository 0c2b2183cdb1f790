package obvatia.bl.billing;

import obvatia.bl.MethodObject;

public abstract class ProcessCreditCardTransactionElectronicPayment implements MethodObject {

    public enum Amount {
        CHARGE, TOTAL
    }
}
