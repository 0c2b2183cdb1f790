package obvatia.dal.billing;

import obvatia.bl.billing.NotChargedInvoiceLine;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDNotChargedInvoiceLine extends PersistenceDelegate<NotChargedInvoiceLine> {
}
