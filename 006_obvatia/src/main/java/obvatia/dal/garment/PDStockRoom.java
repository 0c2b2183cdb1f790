package obvatia.dal.garment;

import obvatia.bl.garment.StockRoom;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDStockRoom extends PersistenceDelegate<StockRoom> {
}
