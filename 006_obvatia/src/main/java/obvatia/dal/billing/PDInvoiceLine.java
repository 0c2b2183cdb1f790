package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLine;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> {
}
