package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceAppendix;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceAppendix extends PersistenceDelegate<InvoiceAppendix> {
}
