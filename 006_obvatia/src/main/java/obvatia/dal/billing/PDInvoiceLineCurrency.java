package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineCurrency;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceLineCurrency extends PersistenceDelegate<InvoiceLineCurrency> {
}
