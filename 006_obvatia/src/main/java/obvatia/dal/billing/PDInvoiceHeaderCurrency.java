package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeaderCurrency;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceHeaderCurrency extends PersistenceDelegate<InvoiceHeaderCurrency> {
}
