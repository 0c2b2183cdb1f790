package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

/**
 * Chooses the gateway settling the credit card transactions from the system setting CREDITCARDGATEWAY: 0 USAePay
 * (eBizCharge), 1 Chase Orbital, any other value FreedomPay.
 */
public final class ProcessCreditCardTransactionsFactory {

    public static final int GATEWAY_USAEPAY = 0;

    public static final int GATEWAY_ORBITAL = 1;

    private ProcessCreditCardTransactionsFactory() {
    }

    /**
     * Orbital and USAePay are prototype beans, so each call returns a new instance with its own
     * state.
     */
    public static ProcessCreditCardTransactionElectronicPayment getProcessCreditCardTransaction() throws ServerArchipelException {
        int gateway = Main.getBean(SystemSettingsAndModulesMgr.class).getIntSettingValue("CREDITCARDGATEWAY");
        switch (gateway) {
        case GATEWAY_USAEPAY:
            return Main.getBean(ProcessCreditCardTransactionUSAEPay.class);
        case GATEWAY_ORBITAL:
            return Main.getBean(ProcessCreditCardTransactionOrbital.class);
        // Any value other than 0 or 1 falls back to FreedomPay.
        default:
            return Main.getBean(ProcessCreditCardTransactionFreedomPay.class);
        }
    }
}
