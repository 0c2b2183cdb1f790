package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineType;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceLineType extends PersistenceDelegate<InvoiceLineType> {
}
