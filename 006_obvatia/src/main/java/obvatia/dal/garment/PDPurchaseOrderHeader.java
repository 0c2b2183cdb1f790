package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDPurchaseOrderHeader extends PersistenceDelegate<PurchaseOrderHeader> {
}
