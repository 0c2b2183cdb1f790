package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineAdjust;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceLineAdjust extends PersistenceDelegate<InvoiceLineAdjust> {
}
