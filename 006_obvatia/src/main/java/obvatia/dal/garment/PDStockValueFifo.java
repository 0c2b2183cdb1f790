package obvatia.dal.garment;

import obvatia.bl.garment.StockValueFifo;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDStockValueFifo extends PersistenceDelegate<StockValueFifo> {
}
