package obvatia.dal.customer;

import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDFreeOfChargeAdjustment extends PersistenceDelegate<FreeOfChargeAdjustment> {
}
