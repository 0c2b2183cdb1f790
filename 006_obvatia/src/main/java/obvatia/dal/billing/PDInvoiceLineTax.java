package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineTax;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceLineTax extends PersistenceDelegate<InvoiceLineTax> {
}
