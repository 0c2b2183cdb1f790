package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientInvoiceCategoryCharge;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDClientInvoiceCategoryCharge extends PersistenceDelegate<ClientInvoiceCategoryCharge> {
}
