package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseOrderStockTransaction;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDPurchaseOrderStockTransaction extends PersistenceDelegate<PurchaseOrderStockTransaction> {
}
