package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceJob;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceJob extends PersistenceDelegate<InvoiceJob> {
}
