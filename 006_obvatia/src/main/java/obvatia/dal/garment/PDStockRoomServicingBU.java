package obvatia.dal.garment;

import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDStockRoomServicingBU extends PersistenceDelegate<StockRoomServicingBU> {
}
