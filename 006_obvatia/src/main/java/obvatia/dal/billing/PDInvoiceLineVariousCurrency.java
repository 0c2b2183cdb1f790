package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineVariousCurrency;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceLineVariousCurrency extends PersistenceDelegate<InvoiceLineVariousCurrency> {
}
