package obvatia.dal.garment;

import obvatia.bl.garment.StockTransaction;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDStockTransaction extends PersistenceDelegate<StockTransaction> {
}
