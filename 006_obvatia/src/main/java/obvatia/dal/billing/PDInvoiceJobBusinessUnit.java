package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceJobBusinessUnit;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceJobBusinessUnit extends PersistenceDelegate<InvoiceJobBusinessUnit> {
}
