package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeaderReason;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceHeaderReason extends PersistenceDelegate<InvoiceHeaderReason> {
}
