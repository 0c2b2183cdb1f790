package obvatia.bl.applicationaccess;

public class ProcessCreateCreditCardTransactions {
}
