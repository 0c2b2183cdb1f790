package obvatia.dal.garment;

import obvatia.bl.garment.WorkOrderStockTransaction;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderStockTransaction extends PersistenceDelegate<WorkOrderStockTransaction> {
}
