package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceFrequency extends PersistenceDelegate<InvoiceFrequency> {
}
