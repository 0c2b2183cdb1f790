package obvatia.bl.billing;

public final class ProcessCreditCardTransactionsFactory {
}
