package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.PersistenceDelegate;

public abstract class PDGenericInvoiceHeader extends PersistenceDelegate<InvoiceHeader> {
}
